/*
 * Shows a delayed tooltip for hover targets and opens or closes context overlays on mouse presses.
 * Mouse handlers on the AWT event thread record the pointer position, the entry time and the
 * hovering flag. A thread started by the constructor polls these values every 100 ms, places the
 * shared TooltipPanel in the top-level container and hides it after showDuration. prepareTooltip
 * has to run before a tooltip can show, because it fills in listener, tooltipSize, root and the
 * origin offsets that positioning relies on.
 */
package com.ixnelix.tourweaver.widget;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class TooltipController implements MouseListener, MouseMotionListener, Runnable {
   private Container root;
   private InteractivePanel panel;
   /**
    * Started by the constructor; run keeps looping only while this field is non-null.
    */
   private Thread thread = new Thread(this);
   int mouseX = 0;
   int mouseY = 0;
   int showDelay = 500;
   int showDuration = 4000;
   long enterTime = 0L;
   int offsetX = 0;
   int offsetY = 16;
   TooltipPanel tooltip = new TooltipPanel();
   Dimension tooltipSize;
   Listener listener;
   int originX;
   int originY;
   boolean hovering = false;
   boolean showing = false;
   boolean enabled = true;
   int menuX = 0;
   int menuY = 0;
   Component hoverSource = null;
   Container menuHost;

   public void stop() {
      // The interrupt wakes the sleep, and clearing the field is what ends the loop, because the
      // catch clears the interrupt status and carries on unless ViewController.flag is set.
      this.thread.interrupt();
      this.thread = null;
   }

   public TooltipController() {
      this.thread.setPriority(Thread.NORM_PRIORITY);
      this.thread.start();
   }

   synchronized void refresh() {
   }

   public void run() {
      while(this.thread != null) {
         boolean isInterrupted = Thread.currentThread().isInterrupted();
         if (isInterrupted) {
            return;
         }

         try {
            // A null listener, as prepareTooltip leaves it when the panel has none, keeps the
            // tooltip from showing.
            if (this.hovering && this.listener != null) {
               // Show the tooltip once the delay has passed, for at most showDuration milliseconds.
               if (System.currentTimeMillis() - this.enterTime >= this.showDelay && System.currentTimeMillis() - this.enterTime <= this.showDelay + this.showDuration && !this.showing) {
                  this.tooltip.setContent(this.listener);
                  int bx = 0;
                  int by = 0;
                  int rw = this.root.getBounds().width;
                  int rh = this.root.getBounds().height;
                  // Leave room for the dialog's title bar.
                  if (this.root instanceof Dialog) {
                     rh -= 30;
                  }

                  // Flips to the left side on overflow: with root width 400, mouseX 350, offsetX 0
                  // and tooltip width 100, 450 > 400, so bx = 350 - 100 = 250.
                  if (this.mouseX + this.offsetX + this.tooltipSize.width <= rw) {
                     bx = this.mouseX + this.offsetX;
                  } else {
                     bx = this.mouseX - this.tooltipSize.width;
                  }

                  // The same test runs vertically, putting the tooltip 16 pixels below the pointer
                  // or, if that would pass rh, ending it at the pointer.
                  if (this.mouseY + this.offsetY + this.tooltipSize.height <= rh) {
                     by = this.mouseY + this.offsetY;
                  } else {
                     by = this.mouseY - this.tooltipSize.height;
                  }

                  this.tooltip.setBounds(bx, by, this.tooltipSize.width, this.tooltipSize.height);
                  this.tooltip.repaint();
                  this.tooltip.setVisible(true);
                  this.showing = true;
               }

               // With the defaults the tooltip disappears 4500 ms after entry; clearing hovering
               // stops it from coming back until mouseEntered or mouseMoved onto a new source sets
               // the flag again.
               if (System.currentTimeMillis() - this.enterTime - this.showDelay >= this.showDuration && this.showing) {
                  this.tooltip.setVisible(false);
                  this.showing = false;
                  this.hovering = false;
               }
            }

            Thread.sleep(100L);
         } catch (InterruptedException e) {
            if (ViewController.flag != 0) {
               return;
            }
         }
      }

   }

   public void attach(Interactive interactive) {
      // ImageContainer components never get these listeners, and removing before adding stops a
      // repeated attach from registering the controller twice.
      if (interactive instanceof Component && !(interactive instanceof ImageContainer)) {
         Component component = (Component)interactive;
         component.removeMouseListener(this);
         component.addMouseListener(this);
         component.removeMouseMotionListener(this);
         component.addMouseMotionListener(this);
      }
   }

   private void prepareTooltip(MouseEvent event) {
      // Only InteractivePanel sources set up a tooltip; for any other source, the previous
      // listener, size and root stay in place.
      if (event.getSource() instanceof InteractivePanel) {
         this.originX = 0;
         this.originY = 0;
         this.panel = (InteractivePanel)event.getSource();
         this.listener = this.panel.getListener();
         if (this.listener == null) {
            return;
         }

         this.tooltipSize = this.listener.getPreferredSize();
         this.root = this.panel;

         // Walk up to the top-level container, summing the offsets of the containers passed.
         while(this.root != null && !(this.root instanceof Frame) && !(this.root instanceof Applet) && !(this.root instanceof Dialog)) {
            // The panel's own position is counted, so event coordinates plus the origin land in
            // the root's space. A Frame, Applet or Dialog ends the walk before its offset is
            // added, while an Overlay or other Window ends it after.
            this.originX += this.root.getBounds().x;
            this.originY += this.root.getBounds().y;
            if (this.root instanceof Overlay) {
               this.hovering = false;
               break;
            }

            if (this.root instanceof Window) {
               break;
            }

            this.root = this.root.getParent();
         }

         if (this.root == null) {
            return;
         }

         // Inserts the shared tooltip as the root's first child, which AWT paints above its
         // siblings, and skips the insert when it is already first.
         if (this.root.getComponent(0) != this.tooltip) {
            this.root.add(this.tooltip, 0);
         }

      }
   }

   private Overlay findOverlay(MouseEvent event) {
      // Walks up from the source to the nearest ContextHost, SubmenuHost or PopupHost, adding the
      // x/y of each component passed so that menuX/menuY end in the host's coordinates; a press at
      // (5,5) on a child placed at (20,30) in the host gives (25,35). If no host is found, it
      // returns null and menuHost stays null.
      Component source = (Component)event.getSource();
      this.menuHost = null;
      this.menuX = event.getX();
      this.menuY = event.getY();
      for(Component component = source; component != null; component = component.getParent()) {
         if (component instanceof ContextHost) {
            this.menuHost = (Container)component;
            return ((ContextHost)component).getOverlay();
         }

         if (component instanceof SubmenuHost) {
            this.menuHost = (Container)component;
            return ((SubmenuHost)component).getOverlay();
         }

         if (component instanceof PopupHost) {
            this.menuHost = (Container)component;
            return ((PopupHost)component).getOverlay();
         }

         this.menuX += component.getBounds().x;
         this.menuY += component.getBounds().y;
      }

      return null;
   }

   public synchronized void mouseEntered(MouseEvent event) {
      this.hoverSource = (Component)event.getSource();
      // A source that is not a HoverTarget still becomes hoverSource, so mouseMoved treats later
      // moves on it as the same source.
      if (!(this.hoverSource instanceof HoverTarget)) {
         return;
      }

      this.enterTime = System.currentTimeMillis();
      this.prepareTooltip(event);
      this.mouseX = this.originX + event.getX();
      this.mouseY = this.originY + event.getY();
      this.hovering = true;
   }

   public synchronized void mouseExited(MouseEvent event) {
      this.tooltip.setVisible(false);
      this.showing = false;
      this.hovering = false;
   }

   /**
    * Every press hides the tooltip; a press on a LabelButton stops there and never reaches the
    * overlay handling.
    */
   public void mousePressed(MouseEvent event) {
      this.tooltip.setVisible(false);
      this.showing = false;
      this.hovering = false;
      if (event.getSource() instanceof LabelButton) {
         return;
      }

      Overlay overlay = this.findOverlay(event);
      if (this.menuHost != null && overlay != null) {
         int modifiers = event.getModifiers();
         // The left button alone closes the overlay; the other buttons reopen it at the pressed point.
         if (modifiers == 26 || modifiers == InputEvent.BUTTON2_MASK) {
            overlay.hide();
            overlay.showIn(this.menuHost, this.menuX, this.menuY);
            overlay.repaint();
         } else if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
            overlay.hide();
         } else if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
            overlay.hide();
            overlay.showIn(this.menuHost, this.menuX, this.menuY);
            overlay.repaint();
         }

         // The host is repainted whichever branch ran, including when no button bit matched.
         this.menuHost.repaint();
      }

   }

   public void mouseReleased(MouseEvent event) {
      this.tooltip.setVisible(false);
      this.showing = false;
      this.hovering = false;
   }

   public void mouseClicked(MouseEvent event) {
   }

   public void mouseMoved(MouseEvent event) {
      // Moves on the current source only update the pointer position; moving onto a new
      // HoverTarget restarts the delay and resets showing, as mouseEntered does.
      if (event.getSource() == this.hoverSource) {
         this.mouseX = this.originX + event.getX();
         this.mouseY = this.originY + event.getY();
      } else {
         this.hoverSource = (Component)event.getSource();
         if (this.hoverSource instanceof HoverTarget) {
            this.enterTime = System.currentTimeMillis();
            this.prepareTooltip(event);
            this.mouseX = this.originX + event.getX();
            this.mouseY = this.originY + event.getY();
            this.showing = false;
            this.hovering = true;
         }

      }
   }

   public void mouseDragged(MouseEvent event) {
   }

   public void dispose() {
      this.thread.interrupt();
      this.thread = null;
   }
}
