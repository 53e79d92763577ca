package com.ixnelix.tourweaver.layer;

import java.awt.Image;

public abstract class ImageLayer extends SceneNode2 implements Painter {
    int lastPercent = -1;

    double startX = 0, startY = 0, startZ = 0;
    double endX = 0, endY = 0, endZ = 0;

    Image image = null, firstImage = null, secondImage = null;

    Renderable prevNode = null, nextNode = null;

    Painter listener;

    @Override
    public void clear() {
        image = firstImage = secondImage = null;
    }

    public static boolean isReserved(String name) {
        if (name == null) {
            return false;
        }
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

    protected void drawSelf(SceneNode parent) {
        if (secondImage == null) {
            if ((nextNode instanceof HotspotRenderable)) {
                prepareImage(parent);
            }
            parent.getTransition().apply();
            setImages(firstImage, secondImage, parent.pollImage());
            addNode(parent);
        }
    }

    // Renders the start and end views once and keeps them as first and second image.
    protected void prepareImage(SceneNode parent) {
        if (firstImage == null && listener != null) {
            if (listener.rejects(prevNode)) {
                firstImage = listener.getImage();
            }
            if (firstImage == null && prevNode != null) {
                HotspotRenderable hr = (HotspotRenderable) prevNode;
                parent.setPosition(startX, startY, startZ);
                prevNode.addNode(parent);
                listener.bind(prevNode, parent);
                firstImage = parent.pollImage();
            } else if (prevNode == null) {
                parent.getTransition().begin();
                firstImage = parent.pollImage();
            }
        }
        if (secondImage == null) {
            HotspotRenderable hr = (HotspotRenderable) nextNode;
            parent.setPosition(endX, endY, endZ);
            nextNode.addNode(parent);
            listener.bind(nextNode, parent);
            secondImage = parent.pollImage();
        }
    }

    public abstract void setPercent(int paramInt);

    public abstract void setImages(Image paramImage1, Image paramImage2, Image paramImage3);

    public void setChild(Painter listener) {
        this.listener = listener;
    }

    public Image getImage() {
        return image;
    }

    public Painter getChild() {
        return listener;
    }

    public void bind(Renderable scene, SceneNode parent) {
        if ((secondImage != null) || (nextNode != null)) {
            drawSelf(parent);
            setPercent(parent.getPriority());
            parent.addImage(image);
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
        return new String(chars).intern();
    }
}
