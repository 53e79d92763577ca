/*
 * Reveals a second image over a first one as ten vertical strips, each widening from its centre,
 * drawn through the Graphics of a canvas image the caller supplies. setImages checks that all
 * three images have the same size, stores them and takes the canvas Graphics, so it must run
 * before setPercent. Each setPercent call repaints the base and then the strips, and repeated
 * percents are skipped. clear releases the Graphics.
 */
package com.ixnelix.tourweaver.layer;

import java.awt.Graphics;
import java.awt.Image;
import com.ixnelix.tourweaver.util.ImageUtil;

public class SlideLayer extends ImageLayer {
    private int width = 0, height = 0;
    private int tileWidth = 0;

    private Graphics graphics = null;

    @Override
    public void setImages(Image fImage, Image sImage, Image image) {
        // The second image and the canvas are required, and the first image may be null.
        if (sImage == null || image == null) {
            throw new NullPointerException(messages[0]);
        }
        firstImage = fImage;
        secondImage = sImage;
        this.image = image;
        int fWidth = 0, fHeight = 0;
        int sWidth = ImageUtil.widthOf(sImage);
        int sHeight = ImageUtil.heightOf(sImage);

        if (fImage != null) {
            fWidth = ImageUtil.widthOf(fImage);
            fHeight = ImageUtil.heightOf(fImage);
        } else {
            // A missing first image takes the second image's size, so only the second image and
            // the canvas are compared.
            fWidth = sWidth;
            fHeight = sHeight;
        }
        int iWidth = ImageUtil.widthOf(image);
        int iHeight = ImageUtil.heightOf(image);
        if ((fWidth != sWidth) || (fHeight != sHeight)
                || (fWidth != iWidth) || (fHeight != iHeight)) {
            throw new IllegalArgumentException(messages[1]);
        }
        width = fWidth;
        height = sHeight;
        // Uses integer division. With width 1005 the strips are 100 wide and cover 1000 columns,
        // and the last 5 columns keep the base image.
        tileWidth = (width / 10);
        graphics = image.getGraphics();
    }

    @Override
    public void clear() {
        image = secondImage = firstImage = null;
        if (graphics != null) {
            graphics.dispose();
        }
    }

    @Override
    public void setPercent(int percent) {
        // After clear, secondImage is null, so frames are skipped until setImages runs again.
        if (percent == lastPercent || graphics == null || secondImage == null) {
            return;
        }
        if (firstImage != null) {
            graphics.drawImage(firstImage, 0, 0, ImageUtil.OBSERVER);
        } else {
            // With no first image, the strips are drawn over a cleared canvas.
            graphics.clearRect(0, 0, width, height);
        }
        // With tileWidth 100 and percent 40, drawWidth is 40 and sourceX starts at 30.
        double drawWidth = ((double) tileWidth * percent / 100.0D);
        double leftX = 0.0D;
        double sourceX = ((tileWidth - drawWidth) / 2.0D);
        // Each of the ten vertical strips grows from its centre.
        for (int i = 0; i < 10; leftX += tileWidth) {
            // The four values after the image are the destination. The whole 100-column strip of
            // the second image, from leftX, is squeezed into columns 30..70 of the canvas, for
            // example.
            graphics.drawImage(secondImage, (int) sourceX, 0, (int) (sourceX + drawWidth), height, (int) leftX, 0, (int) (leftX + tileWidth), height, ImageUtil.OBSERVER);
            ++i;
            sourceX += tileWidth;
        }
        // Recorded so that an identical next percent returns early.
        lastPercent = percent;
    }

    public boolean accepts(Renderable node) {
        // Accepts only other SlideLayer instances.
        return (node instanceof SlideLayer);
    }
    
    /**
     * Holds the two exception messages for setImages, built once when the class loads.
     */
    private static String messages[];
    
    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        messages = strings;
    }

    // XORs each character with a five-step repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
