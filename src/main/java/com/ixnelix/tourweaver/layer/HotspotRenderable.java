package com.ixnelix.tourweaver.layer;

import com.ixnelix.tourweaver.mapping.PanoramaRenderer;
import com.ixnelix.tourweaver.mapping.PanoramaRenderer2;
import com.ixnelix.tourweaver.mapping.RenderBase;
import com.ixnelix.tourweaver.util.PixelImageProducer;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * One panorama: a 2:1 image is a sphere (PanoramaRenderer2), any other a cylinder
 * (PanoramaRenderer). It renders into a back buffer of the view's size, shown as one image.
 */
public class HotspotRenderable extends SceneNode2
{
    protected RenderBase renderer;
    protected int[] backBuffer;
    protected PixelImageProducer producer;
    protected Image image;
    protected PixelTexture[] tiles;
    protected int tileColumns;
    protected int tileWidth;
    protected int tileHeight;
    /** Tiles that have not come yet. */
    protected int missing;
    protected boolean changed = true;

    /** A panorama of the image's pixels, row by row. */
    public HotspotRenderable(int[] pixels, int width, int height, int viewWidth, int viewHeight)
    {
        this(width, height, false, viewWidth, viewHeight);
        // Pixels are read row by row, width times height of them.
        renderer.writeRows(pixels, 0, 0, width, height);
        renderer.resize(viewWidth, viewHeight, backBuffer, null);
    }

    /**
     * A tiled panorama whose tiles come by setTile: square tiles of a sphere, full-height strips
     * of a cylinder. Until a tile comes its part is black, and until all have come it renders at
     * the quick quality.
     */
    public HotspotRenderable(int width, int height, int tileSize, int viewWidth, int viewHeight)
    {
        this(width, height, true, viewWidth, viewHeight);
        // A size that is not a multiple of tileSize drops the remainder: 4096 by 2048 at 512 gives
        // 8 by 4 = 32 tiles; a 4096 by 1000 cylinder gives 8 strips.
        tileColumns = width / tileSize;
        tileWidth = tileSize;
        tileHeight = renderer instanceof PanoramaRenderer2 ? tileSize : height;
        tiles = new PixelTexture[tileColumns * (height / tileHeight)];
        missing = tiles.length;
        for(int i = 0; i < tiles.length; i++)
        {
            // Each tile starts empty at its size, until setTile gives its bytes.
            tiles[i] = new PixelTexture(null, PixelTexture.MODE_BYTES, "");
            tiles[i].setWidth(tileWidth);
            tiles[i].setHeight(tileHeight);
        }
        // the one-in-eight preview that the renderer reads where no tile is ready
        renderer.writeRows(new int[(width / 8) * (height / 8)], 0, 0, width, height);
        renderer.setTiles(tiles, tileColumns);
        renderer.resize(viewWidth, viewHeight, backBuffer, null);
    }

    private HotspotRenderable(int width, int height, boolean tiled, int viewWidth, int viewHeight)
    {
        double top;
        // Only exactly 2:1 is a sphere: 4000 by 2000 is one, 4000 by 1999 is a cylinder.
        if(width == 2 * height)
        {
            renderer = new PanoramaRenderer2();
            top = Math.PI / 2;
        } else
        {
            renderer = new PanoramaRenderer();
            // the image's top edge, seen from the axis of a cylinder one turn around
            top = Math.atan(Math.PI * height / width);
        }
        // For 4000 by 1000, top = atan(pi / 4), about 0.67 rad or 38 degrees; pitch runs from top
        // down to -top.
        renderer.updateView(width, height, top, -top, 2 * Math.PI, 0, Math.PI, 0, 2 * Math.PI, top, Math.PI / 2, 0, 0, tiled, 0, 0, null);
        backBuffer = new int[viewWidth * viewHeight];
        producer = new PixelImageProducer(new Dimension(viewWidth, viewHeight), backBuffer);
        image = Toolkit.getDefaultToolkit().createImage(producer);
    }

    public RenderBase getRenderer()
    {
        return renderer;
    }

    /** The tile at pixel x, y of the panorama, as image bytes; decoded when first drawn. */
    public void setTile(int x, int y, byte[] data)
    {
        // x and y are pixels: with 512-pixel tiles in 8 columns, x 1024, y 512 is tile 10.
        PixelTexture tile = tiles[(y / tileHeight) * tileColumns + x / tileWidth];
        // Counts down only for a tile that is not yet ready.
        if(!tile.isReady())
            missing--;
        tile.setSource(data);
        changed = true;
    }

    public boolean needsRedraw()
    {
        return changed;
    }

    /** Renders the renderer's view into the back buffer and returns the image that shows it. */
    public Image render()
    {
        // the full quality keeps a tile as it was first drawn, so a tile that has not come would stay black
        if(missing > 0)
            renderer.setLod(0);
        renderer.render(true);
        // Tells the image's consumers the buffer has changed, so the same Image shows the new
        // frame.
        producer.notifyConsumer();
        changed = false;
        return image;
    }
}
