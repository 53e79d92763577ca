/*
 * Draws a three-part background behind its child panels: a left and a right image at their natural
 * widths, and a center image stretched across the gap between them. Attribute names held in
 * strings[1] to strings[3] set the keys that decide which image goes in which slot.
 * setBackgroundImage fills a slot when the incoming key matches, caches the image size and
 * repaints, then passes the image on to the children. Child panels whose trimmed name equals
 * strings[4] are pinned near the right edge, both when they are added and every time this
 * container is resized.
 */
package com.ixnelix.tourweaver.widget;

import com.ixnelix.tourweaver.display.ComponentNode;
import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

public class ImageContainer extends NodeContainer {
    /**
     * Keys compared with the key passed to setBackgroundImage; each starts empty and is replaced
     * through applyAttribute.
     */
    String leftKey;
    String centerKey;
    String rightKey;
    /**
     * Images for the three slots; a slot that is still null is skipped when painting.
     */
    Image leftImage;
    Image centerImage;
    Image rightImage;
    /**
     * Sizes cached when each image is assigned, so paint does not query the images again;
     * centerHeight is the height the center image is drawn at.
     */
    int leftWidth;
    int centerWidth;
    int rightWidth;
    int centerHeight;

    public ImageContainer() {
        this.leftKey = "";
        this.centerKey = "";
        this.rightKey = "";
        this.leftWidth = 0;
        this.centerWidth = 0;
        this.rightWidth = 0;
        this.centerHeight = 0;
        // Without this mask processKeyEvent would not receive key events, since no key listener is
        // registered here.
        this.enableEvents(AWTEvent.KEY_EVENT_MASK);
    }

    @Override
    public void processKeyEvent(KeyEvent event) {
        // Prints strings[0] followed by the event to standard output and does nothing else with
        // the key.
        System.out.println(strings[0] + event);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // The new size is applied first because alignRight reads this container's width from
        // getBounds.
        super.setBounds(x, y, width, height);
        Enumeration elements = this.panels();

        while(elements.hasMoreElements()) {
            InteractivePanel panel = (InteractivePanel)elements.nextElement();
            // The name is trimmed before comparing, so surrounding spaces still match; unnamed
            // panels are skipped.
            if (panel.getName() != null && panel.getName().trim().equals(strings[4])) {
                this.alignRight(panel);
            }
        }

    }

    private void alignRight(InteractivePanel panel) {
        Rectangle bounds = this.getBounds();
        Rectangle panelBounds = panel.getBounds();
        // Keeps the panel's y, width and height and moves its right edge 8 pixels in from this
        // container's right edge: with a container 300 wide and a panel 60 wide, x becomes 300 -
        // 60 - 8 = 232. A panel wider than the container gets a negative x.
        panel.setBounds(bounds.width - panelBounds.width - 8, panelBounds.y, panelBounds.width, panelBounds.height);
    }

    @Override
    public void addChild(ComponentNode node) {
        // The superclass registers the node before alignment, so the node is already in panels()
        // when it is positioned.
        super.addChild(node);
        if (!(node instanceof InteractivePanel)) {
            return;
        }

        String name = node.getName();
        if (name == null) {
            return;
        }

        if (name.trim().equals(strings[4])) {
            this.alignRight((InteractivePanel)node);
        }
    }

    @Override
    public void applyAttribute(String name, String value) {
        // The superclass handles the attribute first. The checks below only record it as a slot
        // key, and at most one slot takes it because each match returns.
        super.applyAttribute(name, value);
        if (name.equals(strings[2])) {
            this.leftKey = value;
            return;
        }

        if (name.equals(strings[1])) {
            this.centerKey = value;
            return;
        }

        if (name.equals(strings[3])) {
            this.rightKey = value;
        }

    }

    @Override
    public void setBackgroundImage(Image image, String key) {
        // The three checks are independent, so if two slot keys are equal the same image fills
        // both slots.
        if (key.equals(this.leftKey)) {
            this.leftImage = image;
            // Width and height are read with this component as the image observer.
            this.leftWidth = image.getWidth(this);
            this.refreshView();
        }

        if (key.equals(this.centerKey)) {
            this.centerImage = image;
            this.centerWidth = image.getWidth(this);
            this.centerHeight = image.getHeight(this);
            this.refreshView();
        }

        if (key.equals(this.rightKey)) {
            this.rightImage = image;
            this.rightWidth = image.getWidth(this);
            this.refreshView();
        }

        // Runs whether or not a slot matched, so the children receive every image too.
        super.setBackgroundImage(image, key);
    }

    @Override
    public void refreshView() {
        this.repaint();
    }

    @Override
    public void paint(Graphics g) {
        Rectangle bounds = this.getBounds();
        if (this.leftImage != null) {
            g.drawImage(this.leftImage, 0, 0, this);
        }

        if (this.centerImage != null) {
            // The center fills whatever the side images leave. With bounds 200 wide, leftWidth 20
            // and rightWidth 30, it is drawn 150 wide starting at x 20, and the right image starts
            // at x 170. If the sides are wider than the container, the width is clamped to 0 so no
            // negative size reaches drawImage.
            int stretchWidth = bounds.width - this.leftWidth - this.rightWidth;
            if (stretchWidth < 0) {
                stretchWidth = 0;
            }

            g.drawImage(this.centerImage, this.leftWidth, 0, stretchWidth, this.centerHeight, this);
        }

        if (this.rightImage != null) {
            g.drawImage(this.rightImage, bounds.width - this.rightWidth, 0, this);
        }

        // Runs last so the child panels appear over the background images.
        super.paint(g);
    }

    /**
     * Text values filled in by the static block: strings[0] prefixes logged key events, strings[1]
     * to strings[3] are the attribute names for the center, left and right keys, and strings[4] is
     * the child name that gets right-aligned.
     */
    private static String[] strings;

    static {
        // Each of the five entries is built the same way: the characters of a literal are XORed in
        // place with a key that cycles through five values by index modulo 5, and the result is
        // interned.
        String[] decoded = new String[5];
        char[] chars = "".toCharArray();
        int index = 0;
        while(index < chars.length) {
            char key;
            switch(index % 5) {
                case 0:
                    key = 'Z';
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 'B';
                    break;
                case 3:
                    key = 'K';
                    break;
                default:
                    key = '+';
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        decoded[0] = (new String(chars)).intern();

        chars = "".toCharArray();
        index = 0;
        while(index < chars.length) {
            char key;
            switch(index % 5) {
                case 0:
                    key = 'Z';
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 'B';
                    break;
                case 3:
                    key = 'K';
                    break;
                default:
                    key = '+';
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        decoded[1] = (new String(chars)).intern();

        chars = "".toCharArray();
        index = 0;
        while(index < chars.length) {
            char key;
            switch(index % 5) {
                case 0:
                    key = 'Z';
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 'B';
                    break;
                case 3:
                    key = 'K';
                    break;
                default:
                    key = '+';
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        decoded[2] = (new String(chars)).intern();

        chars = "".toCharArray();
        index = 0;
        while(index < chars.length) {
            char key;
            switch(index % 5) {
                case 0:
                    key = 'Z';
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 'B';
                    break;
                case 3:
                    key = 'K';
                    break;
                default:
                    key = '+';
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        decoded[3] = (new String(chars)).intern();

        chars = "".toCharArray();
        index = 0;
        while(index < chars.length) {
            char key;
            switch(index % 5) {
                case 0:
                    key = 'Z';
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 'B';
                    break;
                case 3:
                    key = 'K';
                    break;
                default:
                    key = '+';
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        decoded[4] = (new String(chars)).intern();

        // The shared array is assigned only after all five entries are built.
        strings = decoded;
    }
}
