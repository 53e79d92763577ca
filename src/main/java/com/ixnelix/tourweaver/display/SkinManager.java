/*
 * Connects skin loading to the program's listeners: a ResourceLoader fetches resources, and the
 * manager turns their results into session state, images, objects and scene updates for each
 * registered Listener. initSession() builds a SkinSession from parsed XML, lets every listener
 * read the configuration, then commits it. Image bytes are decoded through the AWT Toolkit and
 * either stored in the session's image store or handed to listeners. Scene updates are routed to
 * one of four listener overloads by which field of the mask is set.
 */
package com.ixnelix.tourweaver.display;

import com.ixnelix.tourweaver.CommunicationAction;
import com.ixnelix.tourweaver.Listener;
import com.ixnelix.tourweaver.Skin;
import com.ixnelix.tourweaver.util.ImageUtil;
import com.ixnelix.tourweaver.util.XmlParser;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

public class SkinManager implements Skin {
   ResourceLoader loader;
   Vector listeners;
   SkinSession session;
   /**
    * Empty by default; setPath must be called before initSession for the session to receive a
    * different path.
    */
   String path = "";
   Vector actions = new Vector();
   private static String errorMessage;

   // Decodes the obfuscated message printed when a listener update fails.
   static {
      char[] cs = "".toCharArray();

      for(int i = 0; i < cs.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 113;
            break;
         case 1:
            key = 37;
            break;
         case 2:
            key = 8;
            break;
         case 3:
            key = 110;
            break;
         default:
            key = 70;
         }

         cs[i] = (char)(cs[i] ^ key);
      }

      errorMessage = (new String(cs)).intern();
   }

   /**
    * The loader is given this manager so its results can come back through the notify and add
    * methods.
    */
   public SkinManager() {
      this.loader = new ResourceLoader(this);
      this.listeners = new Vector();
   }

   public void addListener(Listener listener) {
      this.listeners.addElement(listener);
   }

   /**
    * Disposes the loader and session and clears the listener list; the manager cannot be used
    * afterwards because these fields become null.
    */
   public void dispose() {
      this.loader.dispose();
      this.loader = null;
      if (PackReader.interruptFlag == 0) {
         if (this.session != null) {
            this.session.dispose();
            this.session = null;
         }

         this.listeners.removeAllElements();
      }

      this.listeners = null;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public SkinSession getSession() {
      return this.session;
   }

   public void flush() {
      this.loader.flush();
   }

   public void putObject(Object object, int type) {
      this.loader.putObject(object, type);
   }

   public void removeObject(Object object, int type) {
      this.loader.removeObject(object, type);
   }

   /**
    * Every listener gets the new session through updateConfig before commitSession runs, so
    * listeners can adjust it before it is committed.
    */
   public void initSession(XmlParser data) {
      boolean interrupted = PackReader.interruptFlag != 0;
      this.session = new SkinSession(data, this);
      this.session.setPath(this.path);

      try {
         int i = 0;

         while(i < this.listeners.size()) {
            ((Listener)this.listeners.elementAt(i)).updateConfig(this.session);
            ++i;
            if (interrupted) {
               return;
            }
         }
      } catch (NullPointerException e) {
         // A NullPointerException from any listener prints the message and trace and returns
         // without committing the session.
         System.out.println(errorMessage);
         e.printStackTrace();
         return;
      }

      this.commitSession();
   }

   public void commitSession() {
      this.session.commit();
   }

   /**
    * Needs initSession to have run, since the image goes into the current session's store under a
    * key made from the name.
    */
   public void addImage(byte[] data, String name) {
      Image image = Toolkit.getDefaultToolkit().createImage(data);
      // Toolkit.createImage returns before the image data is fully loaded, so the image is passed
      // to ImageUtil.waitForImage before it is stored.
      ImageUtil.waitForImage(image);
      this.session.getImageStore().addImage(image, ImageUtil.toKey(name));
   }

   public void notifyObject(Object target, String path) {
      boolean interrupted = PackReader.interruptFlag != 0;
      int i = 0;

      while(i < this.listeners.size()) {
         ((Listener)this.listeners.elementAt(i)).updateObject(target, path);
         ++i;
         if (interrupted) {
            break;
         }
      }

   }

   /**
    * Decodes the bytes once and passes the same Image object to every listener under the given
    * path.
    */
   public void notifyImage(byte[] data, String path) {
      boolean interrupted = PackReader.interruptFlag != 0;
      Image image = Toolkit.getDefaultToolkit().createImage(data);
      ImageUtil.waitForImage(image);
      int i = 0;

      while(i < this.listeners.size()) {
         ((Listener)this.listeners.elementAt(i)).updateObject(image, path);
         ++i;
         if (interrupted) {
            break;
         }
      }
   }

   public void addAction(CommunicationAction action) {
      this.actions.addElement(action);
   }

   /**
    * Tells each registered CommunicationAction, in insertion order, that the skin has finished
    * loading.
    */
   public void fireSkinLoaded() {
      boolean interrupted = PackReader.interruptFlag != 0;
      Enumeration e = this.actions.elements();

      while(e.hasMoreElements()) {
         ((CommunicationAction)e.nextElement()).skinLoaded();
         if (interrupted) {
            break;
         }
      }

   }

   public void loadSkin(String path) {
      this.loader.load(path);
   }

   /**
    * The first matching field wins, in the order tile, header, image, size; a mask of 0x1010 sets
    * bits in both the tile and header fields, so only the tile overload is called. A mask with
    * bits only in the lowest nibble matches none and sends nothing.
    */
   public void notifySceneUpdate(String identifier, byte[] sceneData, int mask, int x, int y, int param4, int param5, int param6, int param7, int param8, int param9, int param10) {
      boolean interrupted = PackReader.interruptFlag != 0;
      int i = 0;

      while(i < this.listeners.size()) {
         Listener l = (Listener)this.listeners.elementAt(i);
         // The mask selects which kind of scene update is delivered.
         if ((mask & PackReader.tileMask) != 0) {
            l.updateScene(sceneData, x, y, param7, param8, identifier);
         } else if ((mask & PackReader.headerMask) != 0) {
            // Note the argument order here: param10 is passed before param9.
            l.updateScene(param7, param8, param10, param9, identifier);
         } else if ((mask & PackReader.imageMask) != 0) {
            l.updateScene(sceneData, identifier, param7, param8);
         } else if ((mask & PackReader.sizeMask) != 0) {
            l.updateScene(param4, param5, param6, identifier);
         }

         ++i;
         if (interrupted) {
            break;
         }
      }

   }
}
