package com.ixnelix.tourweaver.display;

import com.ixnelix.tourweaver.ScriptHost;
import com.ixnelix.tourweaver.util.ImageUtil;
import com.ixnelix.tourweaver.util.TreeNode;
import com.ixnelix.tourweaver.util.XmlParser;
import com.ixnelix.tourweaver.widget.InteractivePanel;
import com.ixnelix.tourweaver.widget.LabelButton;
import com.ixnelix.tourweaver.widget.MenuPanel;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One skin: the widget tree that its configuration describes, and the skin's images by key.
 * An element named after a widget class is that widget; a leaf inside it sets the widget's
 * public setter of that name, or else is handed to applyAttribute.
 */
public class SkinSession {
   XmlParser config;
   SkinManager manager;
   String path;
   ScriptHost host;
   InteractivePanel root;
   /**
    * Every image given so far, by key, kept for a root built later.
    */
   Hashtable images = new Hashtable();

   public SkinSession(XmlParser config, SkinManager manager) {
      this.config = config;
      this.manager = manager;
   }

   public void setPath(String path) {
      this.path = path;
   }

   /** The host of every widget; set before commit builds the tree. */
   public void setHost(ScriptHost host) {
      this.host = host;
   }

   public InteractivePanel getRoot() {
      return this.root;
   }

   /** Builds the widget tree and hands it the images that came before it. */
   public void commit() {
      TreeNode top = this.config.getRoot();
      Object widget = top == null ? null : this.build(top);
      // A root that is not a widget leaves root null, and the images stay stored.
      if (!(widget instanceof InteractivePanel)) {
         return;
      }

      this.root = (InteractivePanel)widget;
      // Images from before the tree; Hashtable gives them in no fixed order.
      Enumeration keys = this.images.keys();
      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         this.root.setBackgroundImage((Image)this.images.get(key), key);
      }
   }

   public SkinSession getImageStore() {
      return this;
   }

   public void addImage(Image image, String key) {
      this.images.put(key, image);
      // After commit, an image goes straight to the tree.
      if (this.root != null) {
         this.root.setBackgroundImage(image, key);
      }
   }

   public void dispose() {
      ImageUtil.flushImages(this.images);
      this.root = null;
      this.config = null;
   }

   /** The widget an element names, built with its leaves and children; null for a leaf. */
   private InteractivePanel build(TreeNode node) {
      InteractivePanel widget;
      try {
         // The element name is a class in the widget package: MenuPanel means
         // com.ixnelix.tourweaver.widget.MenuPanel. A name that finds no widget makes the element
         // a leaf.
         Class type = Class.forName(InteractivePanel.class.getPackage().getName() + "." + node.getName());
         if (!InteractivePanel.class.isAssignableFrom(type)) {
            return null;
         }
         // A MenuPanel takes the element's label when made; any other widget needs a public
         // no-argument constructor.
         widget = type == MenuPanel.class ? new MenuPanel(node.getLabel()) : (InteractivePanel)type.newInstance();
      } catch (Exception e) {
         return null;
      }

      // Every widget in the tree gets the host, so it must be set before commit.
      widget.setHost(this.host);
      Vector children = node.getChildren();
      for (int i = 0; i < children.size(); i++) {
         TreeNode child = (TreeNode)children.elementAt(i);
         InteractivePanel part = this.build(child);
         // Inside a MenuPanel every child widget must be a LabelButton or the cast fails; a
         // MenuPanel inside any other widget becomes its overlay, not a child.
         if (part == null) {
            // A missing label is passed as the empty string.
            this.set(widget, child.getName(), child.getLabel() == null ? "" : child.getLabel());
         } else if (widget instanceof MenuPanel) {
            ((MenuPanel)widget).addChild((LabelButton)part);
         } else if (part instanceof MenuPanel) {
            widget.setOverlay((MenuPanel)part);
         } else {
            widget.addChild(part);
         }
      }
      return widget;
   }

   /** Calls the widget's setter of that name with the value as its parameter's type. */
   private void set(InteractivePanel widget, String name, String value) {
      // Upper-cases the first letter: "bounds" gives setBounds, and an empty name gives "set".
      String setter = "set" + name.substring(0, Math.min(1, name.length())).toUpperCase() + name.substring(Math.min(1, name.length()));
      Method[] methods = widget.getClass().getMethods();
      for (int i = 0; i < methods.length; i++) {
         Class[] types = methods[i].getParameterTypes();
         if (!methods[i].getName().equals(setter) || types.length != 1) {
            continue;
         }

         // An int goes through ImageUtil.parseInt with 0; a Listener parameter gets a new
         // LabelButton of the value; a boolean is true only for "true". A null argument moves on
         // to the next method.
         Object argument = null;
         if (types[0] == String.class) {
            argument = value;
         } else if (types[0] == com.ixnelix.tourweaver.widget.Listener.class) {
            argument = new LabelButton(value);
         } else if (types[0] == int.class) {
            argument = new Integer(ImageUtil.parseInt(value, 0));
         } else if (types[0] == boolean.class) {
            argument = Boolean.valueOf(value.trim());
         } else if (types[0] == Rectangle.class) {
            argument = ImageUtil.parseRectangle(value);
         } else if (types[0] == Color.class) {
            argument = ImageUtil.parseColor(value);
         }
         if (argument == null) {
            continue;
         }

         // A failed call is printed and ends here; applyAttribute is not tried.
         try {
            methods[i].invoke(widget, new Object[] { argument });
         } catch (Exception e) {
            e.printStackTrace();
         }
         return;
      }
      // No one-argument setter took the value.
      widget.applyAttribute(name, value);
   }
}
