/*
 * Lightweight AWT container that sits in a node tree and turns pointer input into local mouse
 * events, either straight from AWT or through dispatchMouse, which works from coordinates in the
 * parent's space and derives enter and exit events itself. A right-button press shows the attached
 * overlay at the pointer and a left press hides it. When an owner node is set, it stands in as the
 * parent, takes cursor changes and handles repaints; without one the panel paints and sets its
 * cursor itself. Most methods branch on the shared static NodeContainer.mode, and the mode 0 path
 * is the one described per method. Named attributes change bounds, name, colors and zoom, and
 * setHost registers the panel with a script host.
 */
package com.ixnelix.tourweaver.widget;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import com.ixnelix.tourweaver.ScriptHost;
import com.ixnelix.tourweaver.display.ComponentNode;
import com.ixnelix.tourweaver.util.ImageUtil;

/**
 * Acts as a leaf node: the child-management methods at the end keep nothing.
 */
public class InteractivePanel extends Container implements Interactive, ComponentNode, HoverTarget, ContextHost, PopupHost {

    /**
     * Set through the setters or through applyAttribute, which parses the text with
     * ImageUtil.parseColor.
     */
    Color highlight = null;
    /**
     * Popup that a right-button press shows in processMouseEvent; getOverlay and getMenu both
     * return this same object.
     */
    Overlay overlay = null;
    Listener listener = null;
    Color shade = null;
    /**
     * An attribute value that cannot be parsed falls back to 0, the default passed to
     * ImageUtil.parseInt.
     */
    int zoom = 0;
    ScriptHost host;

    /**
     * Start point and bounds from the previous dispatchMouse call, in the parent's coordinates;
     * savedBounds starts as an empty rectangle at the origin, so the initial start point (0,0)
     * counts as inside it on the first call.
     */
    int startX = 0;
    int startY = 0;
    /**
     * Latest raw values passed to dispatchMouse, recorded only in mode 0.
     */
    int lastX = 0;
    int lastY = 0;
    int lastModifiers = 0;
    int lastClickCount = 0;
    Rectangle savedBounds = new Rectangle();
    /**
     * When set, replaces the AWT parent in getParent and takes over refreshView and cursor
     * changes.
     */
    NodeContainer owner;
    public static boolean active;
    private static String[] attributeNames;
    static {
        // the attribute names are kept encoded and decoded once when the class is loaded
        String[] encoded = new String[] { "", "", "", "", "" };
        // Each character is XORed with one of five keys chosen by its position modulo 5, so the
        // keys repeat every five characters; results are interned.
        String[] v = new String[5];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 32;
                        break;
                    case 1:
                        key = 91;
                        break;
                    case 2:
                        key = 21;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 56;
                }

                chars[pos] = (char) (chars[pos] ^ key);
                ++pos;
            }
            v[n] = new String(chars).intern();
        }
        attributeNames = v;
    }

    /**
     * Enabling these masks makes AWT call the process methods below even when no listeners are
     * registered.
     */
    public InteractivePanel() {
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * In mode 0 a disabled panel ignores the event entirely; otherwise listeners get it first, and
     * then the overlay is updated.
     */
    public void processMouseEvent(MouseEvent e) {
        int mode = NodeContainer.mode;
        if (mode == 0) {
            if (!this.isEnabled()) {
                return;
            }
            super.processMouseEvent(e);
        }

        // In mode 0 only presses reach the overlay, and a press also takes keyboard focus; the
        // event's modifiers then replace the id for the button tests.
        if (this.overlay != null) {
            int id = e.getID();
            if (mode == 0) {
                switch (id) {
                    case MouseEvent.MOUSE_PRESSED:
                        this.requestFocus();
                        id = e.getModifiers();
                        break;
                    default:
                        return;
                }
            }

            int modifiers = id;
            // the left button hides the overlay, the right button shows it
            int pressed = modifiers & InputEvent.BUTTON1_MASK;
            if (mode == 0) {
                if (pressed != 0) {
                    this.overlay.setVisible(false);
                    return;
                }

                pressed = modifiers & InputEvent.BUTTON3_MASK;
            }

            if (pressed != 0) {
                this.overlay.showIn(this, e.getX(), e.getY());
            }

        }
    }

    /**
     * In mode 0 walks up through getParent, which prefers the owner, until it reaches a Panel, a
     * Window or null, and returns that; in other modes it returns this panel at once unless it is
     * itself a Panel.
     */
    protected Component findPanel() {
        int mode = NodeContainer.mode;
        Component component = this;

        while (!(component instanceof Panel)) {
            if (mode != 0) {
                return component;
            }

            if (component == null || component instanceof Window) {
                break;
            }

            component = component.getParent();
            if (mode != 0) {
                break;
            }
        }

        return component;
    }

    /**
     * Without an owner in mode 0 the cursor goes on this panel. Otherwise it climbs from the owner
     * and stops at the last component below a Panel or Window, or at the top of the chain; in
     * other modes it uses the owner's direct parent.
     */
    protected void applyCursor(Cursor cursor) {
        int mode = NodeContainer.mode;
        Component cp = this.owner;
        if (mode == 0) {
            if (cp == null) {
                this.setCursor(cursor);
                return;
            }

            cp = this.owner;
        }

        Component target;
        while (true) {
            Container parent = cp.getParent();
            if (parent != null) {
                if (mode != 0) {
                    target = parent;
                    break;
                }

                if (!(parent instanceof Panel)) {
                    if (parent instanceof Window) {
                        target = cp;
                        break;
                    }

                    cp = parent;
                    continue;
                }
            }

            target = cp;
            break;
        }

        target.setCursor(cursor);
    }

    /**
     * A disabled panel drops motion only in mode 0.
     */
    public void processMouseMotionEvent(MouseEvent e) {
        if (NodeContainer.mode != 0 || this.isEnabled()) {
            super.processMouseMotionEvent(e);
        }

    }

    public void processKeyEvent(KeyEvent e) {
        if (NodeContainer.mode != 0 || this.isEnabled()) {
            super.processKeyEvent(e);
        }

    }

    public void setHighlight(Color highlight) {
        this.highlight = highlight;
    }

    public void setShade(Color shade) {
        this.shade = shade;
    }

    public Color getHighlight() {
        return this.highlight;
    }

    /**
     * Delegates to the owner when there is one; otherwise it paints itself at once on a fresh
     * graphics context.
     */
    public void refreshView() {
        int mode = NodeContainer.mode;
        NodeContainer node = this.owner;
        if (mode == 0) {
            if (node == null) {
                Graphics g = null;

                // Any exception from painting is swallowed, and the finally block still disposes
                // the context if one was obtained.
                try {
                    this.paint(g = this.getGraphics());
                } catch (Exception ignored) {
                    return;
                } finally {
                    if (mode == 0) {
                        if (g != null) {
                            g.dispose();
                        }
                    } else {
                        g.dispose();
                    }

                }

                return;
            }

            node = this.owner;
        }

        node.refreshView();
    }

    /**
     * The owner node takes priority over the AWT parent in mode 0, so upward walks such as
     * findPanel pass through the node tree.
     */
    public Container getParent() {
        Container parent = this.owner;
        if (NodeContainer.mode == 0) {
            if (parent != null) {
                return this.owner;
            }

            parent = super.getParent();
        }

        return parent;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return this.listener;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public Overlay getOverlay() {
        return this.overlay;
    }

    public Overlay getMenu() {
        return this.overlay;
    }

    /**
     * In mode 0 the script is dropped when no host is set.
     */
    protected void sendScript(String script) {
        ScriptHost target = this.host;
        if (NodeContainer.mode == 0) {
            if (target == null) {
                return;
            }

            target = this.host;
        }

        target.inputScript(script);
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return this.zoom;
    }

    /**
     * In mode 0 the name is compared against the decoded names in the order 2, 1, 3, 4, 0, and the
     * first match applies: bounds from parseRectangle (skipped when it returns null), component
     * name, highlight, shade, or zoom. In other modes a match on index 2 sets the zoom.
     */
    public void applyAttribute(String name, String value) {
        int mode = NodeContainer.mode;
        boolean matches = name.equals(attributeNames[2]);
        if (mode == 0) {
            if (matches) {
                Rectangle rect = ImageUtil.parseRectangle(value);
                if (rect != null) {
                    this.setBounds(rect);
                }

                return;
            }

            matches = name.equals(attributeNames[1]);
        }

        if (mode == 0) {
            if (matches) {
                this.setName(value);
                return;
            }

            matches = name.equals(attributeNames[3]);
        }

        if (mode == 0) {
            if (matches) {
                this.highlight = ImageUtil.parseColor(value);
                return;
            }

            matches = name.equals(attributeNames[4]);
        }

        if (mode == 0) {
            if (matches) {
                this.shade = ImageUtil.parseColor(value);
                return;
            }

            matches = name.equals(attributeNames[0]);
        }

        if (matches) {
            this.zoom = ImageUtil.parseInt(value, 0);
        }
    }

    /**
     * Both arguments are ignored; this panel draws no background image.
     */
    public void setBackgroundImage(Image background, String path) {
    }

    /**
     * The host is stored even when null, but registration happens only for a non-null host.
     */
    public void setHost(ScriptHost host) {
        this.host = host;
        ScriptHost target = host;
        if (NodeContainer.mode == 0) {
            if (target == null) {
                return;
            }

            target = host;
        }

        target.registerComponent(this);
    }

    /**
     * Example with bounds and savedBounds (10,10,50,50) and start (20,20): a move to (100,100)
     * becomes MOUSE_EXITED and start becomes (100,100); a move to (110,110) is dropped; a move
     * back to (30,30) becomes MOUSE_ENTERED, delivered at local (20,20).
     */
    public void dispatchMouse(int id, int x, int y, int modifiers, int clickCount) {
        int mode = NodeContainer.mode;
        Rectangle bounds = this.getBounds();
        if (mode == 0) {
            // anything but a release decides whether the pointer entered or left the panel
            if (id != MouseEvent.MOUSE_RELEASED) {
                // A start outside the previous bounds means the pointer was outside; an inside
                // point becomes MOUSE_ENTERED, and an outside point is dropped unless it is a
                // drag.
                if (this.startX < this.savedBounds.x || this.startX > this.savedBounds.x + this.savedBounds.width || this.startY < this.savedBounds.y || this.startY > this.savedBounds.y + this.savedBounds.height) {
                    this.startX = x;
                    this.startY = y;
                    if (x >= bounds.x && x <= bounds.x + bounds.width && y >= bounds.y && y <= bounds.y + bounds.height) {
                        id = MouseEvent.MOUSE_ENTERED;
                    } else if (id != MouseEvent.MOUSE_DRAGGED) {
                        return;
                    }
                }

                // A start inside the previous bounds means the pointer was inside, so leaving the
                // current bounds becomes MOUSE_EXITED; these checks count the right and bottom
                // edges as inside.
                if (this.startX >= this.savedBounds.x && this.startX <= this.savedBounds.x + this.savedBounds.width && this.startY >= this.savedBounds.y && this.startY <= this.savedBounds.y + this.savedBounds.height) {
                    if (x < bounds.x || x > bounds.x + bounds.width || y < bounds.y || y > bounds.y + bounds.height) {
                        id = MouseEvent.MOUSE_EXITED;
                    }

                    this.startX = x;
                    this.startY = y;
                }
            }

            // These bounds serve as the previous bounds on the next call; an event dropped above
            // leaves them unchanged.
            this.savedBounds.setBounds(bounds);
            this.lastX = x;
            this.lastY = y;
            this.lastModifiers = modifiers;
            this.lastClickCount = clickCount;
        }

        // Subtracting the panel origin gives local coordinates, e.g. (30,30) with bounds at
        // (10,10) becomes (20,20).
        MouseEvent e = new MouseEvent(this, id, System.currentTimeMillis(), modifiers, x - bounds.x, y - bounds.y, clickCount, false);
        if (mode == 0) {
            if (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_DRAGGED) {
                this.processMouseMotionEvent(e);
            } else {
                this.processMouseEvent(e);
            }
        } else {
            // In other modes every event goes to processMouseMotionEvent, and all but moves also
            // go to processMouseEvent.
            if (e.getID() != MouseEvent.MOUSE_MOVED) {
                this.processMouseEvent(e);
            }
            this.processMouseMotionEvent(e);
        }

    }

    public void setOwner(NodeContainer node) {
        this.owner = node;
    }

    /**
     * Children are not stored: adding and removing do nothing, findChild always returns null and
     * children returns null.
     */
    public void addChild(ComponentNode node) {
    }

    public void removeChild(ComponentNode node) {
    }

    public ComponentNode findChild(String name) {
        return null;
    }

    public Enumeration children() {
        return null;
    }

    public void clearState() {
    }
}
