/*
 * Holds a layered list of child panels: it orders them by layer as they are added, paints them
 * from the back of the list to the front, and routes mouse events to them front first. It keeps
 * two lists. children holds only InteractivePanel instances, in paint and hit order, while items
 * holds every node passed to addChild and is what children() and setBackgroundImage walk. Press,
 * drag and release are linked through the pressed field, so drags keep going to the panel that
 * took the press until a release clears it.
 */
package com.ixnelix.tourweaver.widget;

import com.ixnelix.tourweaver.display.ComponentNode;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

public class NodeContainer extends InteractivePanel {
    /**
     * Panels in order; index 0 is hit-tested first and painted last, so it appears on top.
     */
    Vector children = new Vector();
    /**
     * Panel that received the last press inside this container; drags are forwarded to it.
     */
    InteractivePanel pressed = null;
    static int mode = 0;
    /**
     * Every node added through addChild, panels included.
     */
    Vector items = new Vector();
    public void addPanel(InteractivePanel panel) {
        // The current child count is passed as the layer, not the panel's own zoom.
        this.insertSorted(panel, this.children.size());
    }

    public Enumeration panels() {
        return this.children.elements();
    }

    // Moves the panel into this container, placed after the last child whose layer is not below the given one
    public void insertSorted(InteractivePanel panel, int layer) {
        // Removing it first keeps the panel from appearing twice when it is reinserted.
        if (this.children.contains(panel)) {
            this.children.removeElement(panel);
        }

        if (panel.getParent() instanceof NodeContainer) {
            ((NodeContainer)panel.getParent()).removePanel(panel);
        }

        boolean inserted = false;
        // Scans from the end: with child zooms 5, 3, 1 and layer 2, the scan skips 1, stops at 3
        // and inserts at index 2, giving 5, 3, new, 1. If no child reaches the layer, including
        // when the list is empty, the panel goes to index 0.
        for(int index = this.children.size() - 1; index >= 0; --index) {
            InteractivePanel other = (InteractivePanel)this.children.elementAt(index);
            if (other.getZoom() >= layer) {
                this.children.insertElementAt(panel, index + 1);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            this.children.insertElementAt(panel, 0);
        }

        // The panel takes this container's host and records this container as its owner.
        panel.setHost(this.host);
        panel.setOwner(this);
    }

    public void removePanel(InteractivePanel panel) {
        this.children.removeElement(panel);
    }

    public void removeEach(Enumeration elements) {
        while(elements.hasMoreElements()) {
            InteractivePanel panel = (InteractivePanel)elements.nextElement();
            this.removePanel(panel);
        }

    }

    public void clearChildren() {
        // Only the panel list is cleared; items keeps its entries.
        this.children.removeAllElements();
    }

    public int childCount() {
        return this.children.size();
    }

    // Drags go to the pressed child; other events go to the first child under the pointer
    protected boolean dispatchToChildren(MouseEvent event, Vector panels) {
        if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
            // A drag that began outside every child returns false, so this container handles it
            // itself.
            if (this.pressed == null) {
                return false;
            }

            this.pressed.dispatchMouse(event.getID(), event.getX(), event.getY(), event.getModifiers(), event.getClickCount());
            return true;
        }

        if (event.getID() == MouseEvent.MOUSE_RELEASED) {
            // Cleared before the search, so the release goes to the child under the pointer, which
            // may not be the one that was pressed.
            this.pressed = null;
        }

        // Event coordinates are passed unchanged and tested against each child's bounds in this
        // container's coordinates.
        for(int index = 0; index <= panels.size() - 1; ++index) {
            InteractivePanel panel = (InteractivePanel)panels.elementAt(index);
            switch(event.getID()) {
                case MouseEvent.MOUSE_CLICKED:
                case MouseEvent.MOUSE_RELEASED:
                    if (panel.getBounds().contains(event.getX(), event.getY())) {
                        panel.dispatchMouse(event.getID(), event.getX(), event.getY(), event.getModifiers(), event.getClickCount());
                        return true;
                    }
                    break;
                case MouseEvent.MOUSE_PRESSED:
                    if (panel.getBounds().contains(event.getX(), event.getY())) {
                        this.pressed = panel;
                        panel.dispatchMouse(event.getID(), event.getX(), event.getY(), event.getModifiers(), event.getClickCount());
                        return true;
                    }
                    break;
                default:
                    // Other event types, such as enter, exit and move, go to every child and end
                    // by returning false, so this container handles them as well.
                    panel.dispatchMouse(event.getID(), event.getX(), event.getY(), event.getModifiers(), event.getClickCount());
                    break;
            }
        }

        return false;
    }

    @Override
    public void processMouseEvent(MouseEvent event) {
        // The superclass sees the event only when no child took it.
        if (!this.dispatchToChildren(event, this.children)) {
            super.processMouseEvent(event);
        }

    }

    @Override
    public void processMouseMotionEvent(MouseEvent event) {
        if (!this.dispatchToChildren(event, this.children)) {
            super.processMouseMotionEvent(event);
        }

    }

    public synchronized void paintChildren(Graphics g) {
        if (this.children.size() == 0) {
            return;
        }

        // Painted from the last index down to 0, so earlier children are drawn over later ones.
        for(int index = this.children.size() - 1; index >= 0; --index) {
            InteractivePanel panel = (InteractivePanel)this.children.elementAt(index);
            if (!panel.isVisible()) {
                continue;
            }

            Rectangle bounds = panel.getBounds();
            Graphics clip = null;
            try {
                // Each child paints into a copy translated and clipped to its bounds, and the copy
                // is disposed in finally even if paint throws.
                clip = g.create(bounds.x, bounds.y, bounds.width, bounds.height);
                if (clip != null) {
                    panel.paint(clip);
                }
            } finally {
                if (clip != null) {
                    clip.dispose();
                }
            }
        }

    }

    @Override
    public void paint(Graphics g) {
        // Children are painted before the superclass paint runs.
        this.paintChildren(g);
        super.paint(g);
    }

    @Override
    public void addChild(ComponentNode node) {
        if (node instanceof InteractivePanel) {
            InteractivePanel panel = (InteractivePanel)node;
            // A panel is layered by its own zoom.
            this.insertSorted(panel, panel.getZoom());
        }

        this.items.addElement(node);
    }

    @Override
    public void removeChild(ComponentNode node) {
        if (node instanceof InteractivePanel) {
            this.removePanel((InteractivePanel)node);
        }

        this.items.removeElement(node);
    }

    @Override
    public ComponentNode findChild(String name) {
        return null;
    }

    @Override
    public Enumeration children() {
        return this.items.elements();
    }

    @Override
    public void setBackgroundImage(Image image, String key) {
        // Walks items, so every node, not only panels, receives the image.
        Enumeration elements = this.children();

        while(elements.hasMoreElements()) {
            ComponentNode node = (ComponentNode)elements.nextElement();
            node.setBackgroundImage(image, key);
        }

    }

    @Override
    public void clearState() {
        // Only panels in the children list are cleared; nodes held only in items are left as they
        // are.
        Enumeration elements = this.children.elements();

        while(elements.hasMoreElements()) {
            InteractivePanel panel = (InteractivePanel)elements.nextElement();
            panel.clearState();
        }

    }

    public static int flag;
}
