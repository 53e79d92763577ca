package com.ixnelix.tourweaver.layer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/** The component that shows a view node: the newest image painted for it. */
public class Transition extends Component
{
    protected SceneNode node;
    protected Image image;
    protected long lastRefresh;
    protected double framesPerSecond;

    public Transition(SceneNode node, int width, int height)
    {
        this.node = node;
        node.setTransition(this);
        setName(node.getName());
        setSize(width, height);
    }

    /** Shows the newest of the node's images. */
    public void refresh()
    {
        Image newest = null;
        // Drains the queue, keeping only the newest image and dropping the older ones.
        for(Image next = node.pollImage(); next != null; next = node.pollImage())
            newest = next;
        if(newest == null)
            return;
        image = newest;
        long now = System.currentTimeMillis();
        // No rate from the first refresh or from two in the same millisecond; refreshes 40 ms
        // apart give 25.
        if(lastRefresh != 0 && now > lastRefresh)
            framesPerSecond = 1000D / (now - lastRefresh);
        lastRefresh = now;
        repaint();
    }

    /** Frames shown a second. */
    public double getLevel()
    {
        return framesPerSecond;
    }

    /** Gives the node a blank image of the view's size to draw on. */
    public void apply()
    {
        node.addImage(new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB));
    }

    /** Gives the node the image now shown. */
    public void begin()
    {
        if(image != null)
            node.addImage(image);
    }

    @Override
    public void paint(Graphics g)
    {
        if(image != null)
            g.drawImage(image, 0, 0, this);
    }
}
