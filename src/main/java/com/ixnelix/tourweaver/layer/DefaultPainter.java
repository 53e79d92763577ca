package com.ixnelix.tourweaver.layer;

import com.ixnelix.tourweaver.mapping.RenderBase;
import java.awt.Image;

/**
 * Paints a panorama for a view node: the node's yaw, pitch and fov (degrees) as far as the
 * panorama accepts them, at full quality when the node is still (zOrder 1).
 */
public class DefaultPainter implements Painter
{
    protected Renderable last;
    protected Image image;
    protected Painter child;

    public void bind(Renderable renderable, SceneNode node)
    {
        HotspotRenderable scene = (HotspotRenderable)renderable;
        RenderBase renderer = scene.getRenderer();
        // The node holds degrees, the renderer radians; the angles are read back so the node keeps
        // what the renderer took, not what was asked.
        renderer.setFov(Math.toRadians(node.getZ()));
        renderer.setPitch(Math.toRadians(node.getY()));
        renderer.setYaw(Math.toRadians(node.getX()));
        node.setPosition(Math.toDegrees(renderer.getYaw()), Math.toDegrees(renderer.getPitch()), Math.toDegrees(renderer.getFov()));
        renderer.setLod(node.getZOrder());
        image = scene.render();
        node.addImage(image);
        last = renderable;
    }

    public Image getImage()
    {
        return image;
    }

    public boolean accepts(Renderable renderable)
    {
        return renderable instanceof HotspotRenderable;
    }

    public boolean rejects(Renderable renderable)
    {
        // Rejects only the renderable bound last; clear lifts that.
        return renderable == last;
    }

    public void setChild(Painter painter)
    {
        child = painter;
    }

    public Painter getChild()
    {
        return child;
    }

    public void clear()
    {
        image = null;
        last = null;
    }
}
