/*
 * Contract for painters that bind a renderable's nodes, supply an image, test renderables and link
 * to a child painter.
 */
package com.ixnelix.tourweaver.layer;

import java.awt.Image;

public interface Painter
{

    public abstract void bind(Renderable renderable, SceneNode node);

    public abstract Image getImage();

    public abstract boolean accepts(Renderable renderable);

    public abstract boolean rejects(Renderable renderable);

    public abstract void setChild(Painter painter);

    public abstract Painter getChild();

    public abstract void clear();
}
