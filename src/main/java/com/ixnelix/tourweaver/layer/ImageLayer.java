/*
 * Base for transition layers that sit between a previous and a next Renderable. It renders a start
 * view and an end view once, as firstImage and secondImage, and leaves the mixing of each frame to
 * subclasses through setImages and setPercent. bind is the entry point. When a next node or a
 * captured second image exists, drawSelf captures the images, setPercent is then driven by the
 * node's priority, and the result is added to the node. isReserved compares a name against four
 * static strings built at class load.
 */
package com.ixnelix.tourweaver.layer;

import java.awt.Image;

public abstract class ImageLayer extends SceneNode2 implements Painter {
    /**
     * Starts at -1 so that the first real percent never matches it. SlideLayer uses it to skip
     * repeated frames.
     */
    int lastPercent = -1;

    double startX = 0, startY = 0, startZ = 0;
    double endX = 0, endY = 0, endZ = 0;

    Image image = null, firstImage = null, secondImage = null;

    Renderable prevNode = null, nextNode = null;

    Painter child;

    @Override
    public void clear() {
        image = firstImage = secondImage = null;
    }

    public static boolean isReserved(String name) {
        if (name == null) {
            return false;
        }
        // Only null returns false without comparing.
        return (name.equals(nameA) || name.equals(nameB) || name.equals(nameC) || name.equals(nameD));
    }

    public boolean rejects(Renderable node) {
        return (node == this);
    }

    public void setStart(double x, double y, double z) {
        startX = x;
        startY = y;
        startZ = z;
    }

    public void setEnd(double x, double y, double z) {
        endX = x;
        endY = y;
        endZ = z;
    }

    public Renderable getPrevNode() {
        return prevNode;
    }

    public Renderable getNextNode() {
        return nextNode;
    }

    public void setPrevNode(Renderable node) {
        prevNode = node;
    }

    public void setNextNode(Renderable node) {
        nextNode = node;
    }

    protected void drawSelf(SceneNode node) {
        // Work happens only while secondImage is null, so the captured views are reused until
        // clear resets them.
        if (secondImage == null) {
            // The start and end views are rendered only when the next node is a HotspotRenderable,
            // because prepareImage casts it to that type.
            if ((nextNode instanceof HotspotRenderable)) {
                prepareImage(node);
            }
            node.getTransition().apply();
            // The node's polled image is passed as the canvas the subclass draws into.
            setImages(firstImage, secondImage, node.pollImage());
            addNode(node);
        }
    }

    // Renders the start and end views once and keeps them as first and second image.
    protected void prepareImage(SceneNode node) {
        if (firstImage == null && child != null) {
            // If the child rejects the previous node, the child's current image is reused as the
            // start frame instead of being rendered again.
            if (child.rejects(prevNode)) {
                firstImage = child.getImage();
            }
            if (firstImage == null && prevNode != null) {
                HotspotRenderable hr = (HotspotRenderable) prevNode;
                // Renders the previous node at the start position, with the child bound so its
                // output is part of the snapshot.
                node.setPosition(startX, startY, startZ);
                prevNode.addNode(node);
                child.bind(prevNode, node);
                firstImage = node.pollImage();
            } else if (prevNode == null) {
                // With no previous node, the start frame is whatever the transition shows once it
                // begins.
                node.getTransition().begin();
                firstImage = node.pollImage();
            }
        }
        if (secondImage == null) {
            HotspotRenderable hr = (HotspotRenderable) nextNode;
            // The end frame is rendered the same way, from the next node at the end position.
            node.setPosition(endX, endY, endZ);
            nextNode.addNode(node);
            child.bind(nextNode, node);
            secondImage = node.pollImage();
        }
    }

    public abstract void setPercent(int percent);

    public abstract void setImages(Image first, Image second, Image canvas);

    public void setChild(Painter child) {
        this.child = child;
    }

    public Image getImage() {
        return image;
    }

    public Painter getChild() {
        return child;
    }

    public void bind(Renderable scene, SceneNode node) {
        // When both are null the call does nothing, so no image is added to the node.
        if ((secondImage != null) || (nextNode != null)) {
            drawSelf(node);
            // The node's priority is used directly as the percent value for the frame.
            setPercent(node.getPriority());
            node.addImage(image);
        }
    }

    public static final String nameA;

    public static final String nameC;

    public static final String nameD;

    public static final String nameB;

    static {
        nameA = decode("");
        nameC = decode("");
        nameD = decode("");
        nameB = decode("");
    }

    // XORs each character with a five-step repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the index modulo 5, so positions i and i+5 share a key. XOR with
            // the same key undoes itself.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal names share a single instance.
        return new String(chars).intern();
    }
}
