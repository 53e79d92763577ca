package com.ixnelix.tourweaver.widget;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public class LabelButton extends NodeContainer implements Listener {
  /**
   * Label text drawn on the button
   */
  protected String label = null;

  /**
   * Font for text on button
   */
  protected Font font;

  /**
   * FontMetrics for determining size of button
   */
  protected FontMetrics fontMetrics;

  /**
   * If true, an arrow is drawn and pressing never toggles the check
   */
  private boolean sticky = false;

  /**
   * If true, item will be displayed with a check
   */
  private boolean checked = false;

  /**
   * If true, pressing the button toggles the check
   */
  private boolean toggleable = false;

  /**
   * Background while the mouse is over the button
   */
  static Color highlightColor = new Color(187, 174, 244);

  /**
   * Color for background
   */
  static Color normalColor = new Color(205, 205, 205);

  static Color shadowColor = new Color(100, 100, 100);

  static Color lightColor = new Color(235, 235, 235);

  static Color midColor = new Color(150, 150, 150);

  /**
   * Space around the label
   */
  Insets padding = new Insets(1, 1, 1, 1);

  /**
   * Command sent when the button is pressed
   */
  private String command = null;

  /**
   * Current size of button as determined by font and label
   */
  Dimension size = new Dimension(1, 1);

  /**
   * Create a button with an empty label
   */
  public LabelButton() {
    this("", false);
  }

  /**
   * Create a button with the given label
   */
  public LabelButton(String label) {
    this(label, false);
  }

  /**
   * @param label - Label text of the button
   * @param sticky - Whether the button shows an arrow
   */
  public LabelButton(String label, boolean sticky) {
    if (label == null)
      label = "";

    this.sticky = sticky;

    this.label = label;

    padding.right = 20;
    padding.left = 15;
    padding.top = 5;
    padding.bottom = 5;

    setBackground(normalColor);

    font = new Font(fontName, Font.PLAIN, 12);
    fontMetrics = getFontMetrics(font);
    updateSize();

    enableEvents(MouseEvent.MOUSE_EVENT_MASK);
  }

  /**
   * Recompute the size from padding, label, and font
   */
  private void updateSize() {
    size.setSize(padding.left + padding.right + fontMetrics.stringWidth(label),
      padding.top + padding.bottom + fontMetrics.getHeight());
  }

  /**
   * Set button to toggleable or not
   *
   * @see #toggleable
   */
  public void setToggleable(boolean value) {
    toggleable = value;
  }

  /**
   * Set checked state for item
   *
   * @see #checked
   */
  public void setChecked(boolean value) {
    checked = value;
  }

  /**
   * Let the children handle the event, then update the button state
   */
  @Override
  public void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
    handleMouse(e);
  }

  /**
   * Return the command sent when the button is pressed
   */
  public String getCommand() {
    return command;
  }

  /**
   * Update the highlight and send the command on mouse events
   */
  protected void handleMouse(MouseEvent e) {
    if (!isEnabled()) return;

    if (e.getID() == MouseEvent.MOUSE_ENTERED) {
      // Enter => highlighted
      setBackground(highlightColor);

    } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
      if (!sticky) {
        if (toggleable)
          checked = !checked;
        sendScript(command);
      } else
        sendScript(command);

      fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));

    } else if (e.getID() == MouseEvent.MOUSE_EXITED) {
      // Exit => normal
      setBackground(normalColor);
    }

    repaint();
  }

  /**
   * Set command to send to applet when pressed
   */
  public void setCommand(String command) {
    this.command = command;
  }

  /**
   * Return whether the button shows an arrow
   */
  public boolean isSticky() {
    return sticky;
  }

  /**
   * Paint background, label and children
   */
  @Override
  public void paint(Graphics g) {
    paintBackground(g);
    paintLabel(g);
    super.paint(g);
  }

  public void paintBackground(Graphics g) {
  }

  /**
   * Paint background fill, label, check and arrow
   */
  public void paintLabel(Graphics g) {
    g.setColor(getBackground());
    g.fillRect(0, 0, size.width, size.height);

    g.setColor(getForeground());
    g.setFont(font);
    int y = size.height - fontMetrics.getDescent() - padding.bottom;
    g.drawString(label, padding.left, y);

    // Draw check if checked
    if (checked) {
      int xStart = padding.left - 10;
      g.setColor(Color.black);
      g.drawLine(xStart - 3, y - 4, xStart, y - 1);
      g.drawLine(xStart - 3, y - 5, xStart, y - 2);
      g.drawLine(xStart, y - 1, xStart + 3, y - 8);
      g.drawLine(xStart, y - 2, xStart + 3, y - 9);
    }

    // Draw arrow if sticky
    if (!sticky) return;
    int xStart = size.width - padding.right;
    int[] xPoints = new int[3];
    xPoints[0] = xStart + 10;
    xPoints[1] = xStart + 10;
    xPoints[2] = xStart + 15;
    int[] yPoints = new int[3];
    yPoints[0] = y;
    yPoints[1] = y - 10;
    yPoints[2] = y - 5;
    g.setColor(Color.black);
    g.fillPolygon(xPoints, yPoints, 3);
  }

  static private String fontName;

  static {
    char[] chars = "".toCharArray();
    int index = 0;
    while (index < chars.length) {
      char key;
      switch (index % 5) {
        case 0:
          key = 'y';
          break;
        case 1:
          key = 'R';
          break;
        case 2:
          key = 'p';
          break;
        case 3:
          key = '~';
          break;
        default:
          key = '<';
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    fontName = new String(chars).intern();
  }

  /**
   * Return dimensions of button calculated from label and border
   */
  @Override
  public Dimension getPreferredSize() {
    return size;
  }


  /*
   * Action event code
   */
  ActionListener actionListener;

  public synchronized void addActionListener(ActionListener l) {
    actionListener = AWTEventMulticaster.add(actionListener, l);
  }

  public synchronized void removeActionListener(ActionListener l) {
    actionListener = AWTEventMulticaster.remove(actionListener, l);
  }

  public synchronized void fireActionPerformed(ActionEvent e) {
    if (actionListener == null)
      return;
    actionListener.actionPerformed(e);
  }

  /**
   * Update the button's label and resize
   */
  public void setLabel(String label) {
    this.label = label;
    updateSize();
    // Let a containing menu panel widen to fit the button
    Container parent;
    if ((parent = getParent()) != null) {
      if (parent instanceof MenuPanel) {
        ((MenuPanel) parent).ensureMinWidth(size.width);
      }
    }

    repaint();
  }
}
