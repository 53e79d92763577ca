/*
 * A vertical popup menu that stacks LabelButton items at one shared width and opens nested
 * MenuPanels as submenus. Items enter through insertItem, which records submenus by their trigger
 * button, widens maxWidth, then calls updateMenuSize to set the inherited size and doLayout to
 * stack the items. To open, showIn or showPopup places the menu inside a lazily built PopupPanel
 * added at the front of a container. Hovering an item closes the open submenu and may open
 * another; releasing the mouse closes the whole menu. Most steps run only while NodeContainer.flag
 * is zero.
 */
package com.ixnelix.tourweaver.widget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

/**
 * Serves as the mouse listener for every non-separator item it holds.
 */
public class MenuPanel extends LabelButton
    implements MouseListener, Overlay
{
    /**
     * Button that stands for this menu inside a parent menu, and the anchor showPopup places the
     * menu against.
     */
    private LabelButton trigger;
    /**
     * Submenu most recently opened by hovering. It is hidden on the next hover, in setBounds and
     * in hide.
     */
    private MenuPanel openSubmenu;
    /**
     * Maps each trigger button to its MenuPanel. insertItem fills it and mouseEntered reads it.
     */
    private Hashtable submenus = new Hashtable();
    /**
     * Widest item or requested minimum so far. No shown method ever lowers it, including
     * removeChild.
     */
    private int maxWidth = 0;
    int marginX = 2;
    int marginY = 2;
    /**
     * Built on first show and reused after that, with this menu placed at its origin.
     */
    Panel popupPanel = null;

    public MenuPanel(String label)
    {
        setLayout(null);
        marginX = 2;
        marginY = 2;

        trigger = new LabelButton(label, true);
    }

    public LabelButton getTrigger()
    {
        return trigger;
    }

    // Opens this submenu beside its trigger, moving it left or up when it would leave the container.
    private void showPopup()
    {
        // The comments below follow the branch taken when NodeContainer.flag is zero.
        int flag = NodeContainer.flag;

        // Coordinates start from the location of the trigger's grandparent inside the container
        // used below.
        Point r = trigger.getParent().getParent().getLocation();

        // The menu starts at the trigger's right edge: origin x 100, trigger at x 5 and 80 wide
        // gives 185.
        int x = r.x + trigger.getLocation().x + trigger.getPreferredSize().width;
        int y = r.y + trigger.getLocation().y;

        Container container = trigger.getParent().getParent().getParent();
        Dimension size = container.getSize();

        int compare1 = x + this.size.width;
        int compare2 = size.width;

        if(flag == 0)
        {
          // If the menu would pass the right edge, it flips to the trigger's left. With a 250-wide
          // container and a 100-wide menu, 285 > 250, so x = 185 - 180 = 5.
          if(compare1 > compare2)
            x = x - (this.size.width + trigger.getPreferredSize().width);

          compare1 = y + this.size.height;
          compare2 = size.height;
        }


        if(flag == 0)
        {
          if(compare1 > compare2)
          {
            compare1 = y;
            compare2 = this.size.height;

            // Bottom overflow lines up the menu's bottom with the trigger's bottom: y 200, menu
            // 150, trigger 20 gives 70.
            y = compare1 - compare2 + trigger.getPreferredSize().height;
          }
        }
        else
          y = compare1 + compare2;

        Panel temp = this.popupPanel;

        if(flag == 0 && temp == null)
        {
          popupPanel = new PopupPanel();

          popupPanel.setLayout(null);

          popupPanel.add(this, 0);
        }

        // Index 0 puts the panel at the front of the container's z-order, so it draws over its
        // siblings.
        if(flag == 0)
            container.add(this.popupPanel, 0);

        if(flag == 0)
        {
            // The menu sits at 0,0 in its popup panel, so the panel's bounds carry the on-screen
            // position.
            setBounds(0, 0, this.size.width, this.size.height);

            temp = popupPanel;
        }

        temp.setBounds(x, y, this.size.width, this.size.height);

        MenuPanel menu = this;

        // An empty menu is positioned but not made visible.
        if(flag == 0 && menu.getComponentCount() == 0)
                return;

        menu.popupPanel.setVisible(true);
    }

    /**
     * Only the first case-insensitive match is removed, and size and layout are not recomputed.
     */
    public void removeItemByName(String str)
    {
        LabelButton item = findItem(str);
        if(item != null)
            remove(item);
    }

    /**
     * Compares lower-cased commands and returns the first equal one. Items with a null command are
     * skipped; no match returns null. Every child must be a LabelButton, and str must be non-null.
     */
    public LabelButton findItem(String str)
    {
        int flag = NodeContainer.flag;

        String compareString = str.toLowerCase();

        for(int j = 0; flag == 0 && j < getComponentCount(); j++)
        {
            LabelButton l = (LabelButton)getComponent(j);

            if(flag == 0 && (l.getCommand() != null))
            {
                String s = l.getCommand();

                String compareString2 = s.toLowerCase();

                if(flag == 0 && compareString2.equals(compareString))
                    return l;
            }
        }

        return null;
    }

    /**
     * pos is a component index in this panel. A new item can only widen the menu, never narrow it.
     */
    public void insertItem(LabelButton newItem, int pos)
    {
        int flag = NodeContainer.flag;
        int flag2 = (newItem instanceof MenuPanel) ? 1 : 0;

        LabelButton button = newItem;

        if(flag == 0)
        {
            // A submenu is represented in this menu by its trigger button
            if(flag2 != 0)
            {
                button = ((MenuPanel)newItem).getTrigger();

                submenus.put(button, newItem);
            }

            // flag2 is reused and now marks separators, which get no listener.
            flag2 = (newItem instanceof Separator) ? 1 : 0;
        }

        if(flag == 0)
        {
            if(flag2 == 0)
                button.addMouseListener(this);

            add(button, pos);

            // flag2 now holds the old maxWidth: a 110-wide button against 90 raises maxWidth to
            // 110.
            flag2 = maxWidth;
        }

        if(flag2 < button.getPreferredSize().width)
          maxWidth = button.getPreferredSize().width;

        updateMenuSize();

        doLayout();
    }

    /**
     * A w no larger than maxWidth returns before any layout. A larger w raises maxWidth and
     * resizes the menu.
     */
    public void ensureMinWidth(int w)
    {
      int flag = NodeContainer.flag;

      if(flag == 0)
      {
        if(maxWidth >= w)
          return;

        maxWidth = w;

        updateMenuSize();
      }

      doLayout();
    }

    public void addChild(LabelButton newItem)
    {
        insertItem(newItem, getComponentCount());
    }

    /**
     * Height shrinks to fit the remaining items, but the width stays at maxWidth.
     */
    public void removeChild(LabelButton l)
    {
        remove(l);

        updateMenuSize();

        doLayout();
    }

    /**
     * Any hover closes the open submenu. Non-sticky items stop there; sticky ones open the submenu
     * mapped to them.
     */
    public void mouseEntered(MouseEvent e)
    {
        int flag = NodeContainer.flag;

        MenuPanel p = openSubmenu;

        if(flag == 0 && (p != null))
          openSubmenu.hide();

        LabelButton button = (LabelButton)e.getSource();

        if(flag == 0)
        {
            if(button.isSticky() == false)
                return;

            p = (MenuPanel)submenus.get(button);

            openSubmenu = p;
        }

        openSubmenu.showPopup();
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    // Closes the whole menu through whichever kind of host contains it.
    public void mouseReleased(MouseEvent e)
    {
        // Each host cast is tried in turn on the grandparent, and a ClassCastException falls
        // through to the next. If the last cast fails, its exception propagates.
        try
        {
            ((ToolbarHost)getParent().getParent()).getMenu().hide();
        }
        catch(ClassCastException exc1)
        {
            try
            {
                 ((SubmenuHost)getParent().getParent()).getMenu().hide();
            }
            catch(ClassCastException exc2)
            {
                 ((PopupHost)getParent().getParent()).getMenu().hide();
            }
        }
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * The size is maxWidth plus both side margins by the sum of item heights plus both vertical
     * margins. Three 20-high items with maxWidth 100 and margins 2 give 104 by 64.
     */
    private void updateMenuSize()
    {
      int flag = NodeContainer.flag;

      int h = 0;

      int count = getComponentCount();

      for(int i = 0; flag == 0 && i < count; i++)
      {
        LabelButton curr = (LabelButton)getComponent(i);

        Dimension d = curr.getPreferredSize();

        d.width = maxWidth;

        h += d.height;
      }

      h += 2 * marginY;

      size.setSize(maxWidth + 2 * marginX, h);
    }

    @Override
    public void doLayout()
    {
        // Items are stacked from marginY down, each at marginX with its preferred height, and
        // share width size.width - marginX.
        int flag = NodeContainer.flag;
        int yOffset = marginY;

        int numItems = getComponentCount();

        for(int j = 0; flag == 0 && j < numItems; j++)
        {
            LabelButton item = (LabelButton)getComponent(j);

            item.setBounds(marginX, yOffset, (size.width - marginX), item.getPreferredSize().height);

            yOffset = yOffset + item.getPreferredSize().height;
        }

        super.doLayout();
    }

    @Override
    public void handleMouse(MouseEvent e)
    {
    }

    /**
     * Draws a two-pixel bevel: normal then light lines on the top and left, mid then shadow lines
     * on the bottom and right.
     */
    @Override
    public void paintBackground(Graphics g)
    {
        g.setColor(normalColor);
        g.drawLine(0, 0, size.width, 0);
        g.drawLine(0, 0, 0, size.height);

        g.setColor(lightColor);
        g.drawLine(0, 1, size.width, 1);
        g.drawLine(1, 0, 1, size.height);

        g.setColor(midColor);
        g.drawLine(0, size.height - 2, size.width, size.height - 2);
        g.drawLine(size.width - 2, size.height, size.width - 2, 0);

        g.setColor(shadowColor);
        g.drawLine(0, size.height - 1, size.width, size.height - 1);
        g.drawLine(size.width - 1, size.height, size.width - 1, 0);
    }

    /**
     * Left empty so the menu shows no label of its own, only the bevel and its items.
     */
    @Override
    public void paintLabel(Graphics g)
    {
    }

    /**
     * Any move or resize first closes the open submenu, which was placed relative to the old
     * bounds.
     */
    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        int flag = NodeContainer.flag;
        MenuPanel p = openSubmenu;

        if(flag == 0 && p != null)
          openSubmenu.hide();

        super.setBounds(x, y, width, height);
    }

    /**
     * Hides this popup panel, then recurses into openSubmenu, so the whole chain of open submenus
     * closes. The recursion ends at the first menu with no open submenu.
     */
    @Override
    public void hide()
    {
        int flag = NodeContainer.flag;

        MenuPanel p = this;

        if(flag == 0)
        {
           if(p.popupPanel != null)
              popupPanel.setVisible(false);

           p = openSubmenu;
        }

        if(flag == 0)
        {
           if(p == null)
              return;

           p = openSubmenu;
        }

        p.hide();
    }

    /**
     * Places the menu at x, y and shifts it left or up by its own size when it would reach the
     * container's edge. For example, x 250, width 100 and container 300 give x 150.
     */
    public void showIn(Container container, int x, int y)
    {
        int flag = NodeContainer.flag;

        Dimension size = container.getSize();

        int compare1 = x + this.size.width;
        int compare2 = size.width;

        if(flag == 0)
        {
            if(compare1 >= compare2)
                x -= this.size.width;

            compare1 = y + this.size.height;
            compare2 = size.height;
        }

        if(flag == 0)
        {
            if(compare1 >= compare2)
                y = y - this.size.height;
        }
        else
            y = compare1 - compare2;

        Panel temp = this.popupPanel;

        if(flag == 0 && temp == null)
        {
            popupPanel = new PopupPanel();
            popupPanel.setLayout(null);
            popupPanel.add(this);
        }

        if(flag == 0)
          setBounds(0, 0, this.size.width, this.size.height);

        if(flag == 0)
            container.add(popupPanel, 0);

        if(flag == 0)
        {
            popupPanel.setBounds(x, y, this.size.width, this.size.height);

            temp = popupPanel;
        }

        // Unlike showPopup, an empty menu is shown here too.
        temp.setVisible(true);
    }
}
