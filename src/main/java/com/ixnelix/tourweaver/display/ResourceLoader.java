/*
 * Reads queued paths one at a time and relays what their readers report back to a SkinManager.
 * load and putObject add a path with its reader type, and flush opens each one relative to the
 * manager's path. ZIP, XML and image paths go to a ZipPackReader; any other type goes to a
 * PackReader. Each reader calls this object back as its LoadListener, and those callbacks are
 * forwarded to the manager. Skin images that arrive before the configuration has built a session
 * are held in early and handed over after configLoaded.
 */
package com.ixnelix.tourweaver.display;

import com.ixnelix.tourweaver.util.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Reads resources for a SkinManager and hands on what its readers find. A path is read with the
 * reader its type names: a ZipPackReader mode, or any other number for a PackReader.
 */
public class ResourceLoader implements LoadListener {
   SkinManager manager;
   /**
    * Parallel to paths: index i of each describes the same entry, so every add and remove must
    * change both.
    */
   Vector paths = new Vector();
   Vector types = new Vector();
   /** Skin images read before the configuration: name, then bytes. */
   Vector early = new Vector();
   /**
    * Set once a path's stream opens, so that sceneLoaded and dataLoaded can tell the manager which
    * path their data came from.
    */
   String current;

   public ResourceLoader(SkinManager manager) {
      this.manager = manager;
   }

   /** The reader a path's ending picks. */
   private static int typeOf(String path) {
      String name = path.toLowerCase();
      if (name.endsWith(".zip")) {
         return ZipPackReader.MODE_ZIP;
      }
      if (name.endsWith(".xml")) {
         return ZipPackReader.MODE_SINGLE;
      }
      if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
         return ZipPackReader.MODE_RAW;
      }
      // Any other ending gets -1; flush reads a path with a PackReader whenever its type is none
      // of the three ZipPackReader modes.
      return -1;
   }

   public synchronized void putObject(Object path, int type) {
      this.paths.addElement(path);
      this.types.addElement(new Integer(type));
   }

   public synchronized void removeObject(Object path, int type) {
      // Removes every matching pair, not just the first, and walks backwards so each removal
      // leaves the indices still to visit in place.
      for (int i = this.paths.size() - 1; i >= 0; --i) {
         if (this.paths.elementAt(i).equals(path) && ((Integer)this.types.elementAt(i)).intValue() == type) {
            this.paths.removeElementAt(i);
            this.types.removeElementAt(i);
         }
      }
   }

   public void load(String path) {
      this.putObject(path, typeOf(path));
      this.flush();
   }

   /** Reads every queued path, in order. */
   public void flush() {
      while (true) {
         String path;
         int type;
         // The lock is held only while taking the head entry, so putObject can queue more paths
         // during a read, and this same loop will read them.
         synchronized (this) {
            if (this.paths.isEmpty()) {
               return;
            }
            path = this.paths.elementAt(0).toString();
            type = ((Integer)this.types.elementAt(0)).intValue();
            this.paths.removeElementAt(0);
            this.types.removeElementAt(0);
         }

         PackSource source = null;
         try {
            InputStream in = new URL(new URL(this.manager.path), path).openStream();
            this.current = path;
            if (type == ZipPackReader.MODE_ZIP || type == ZipPackReader.MODE_SINGLE || type == ZipPackReader.MODE_RAW) {
               ZipPackReader reader = new ZipPackReader(in, type);
               source = reader;
               reader.addListener(this);
               reader.load();
               // A lone XML file has no end-of-zip event, so the end of the skin is signalled here
               // after its configuration is read.
               if (type == ZipPackReader.MODE_SINGLE) {
                  this.loadFinished();
               }
            } else {
               PackReader reader = new PackReader(in);
               source = reader;
               reader.addListener(this);
               reader.readEntries();
            }
         } catch (IOException e) {
            // A failed path is only reported; the loop goes on to the next queued path.
            e.printStackTrace();
         } finally {
            try {
               if (source != null) {
                  source.close();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }

   public synchronized void dispose() {
      this.paths.removeAllElements();
      this.types.removeAllElements();
      this.early.removeAllElements();
   }

   public void sceneLoaded(byte[] data, int mask, int x, int y, int p4, int p5, int p6, int p7, int p8, int p9, int p10) {
      this.manager.notifySceneUpdate(this.current, data, mask, x, y, p4, p5, p6, p7, p8, p9, p10);
   }

   /** A zip entry: the configuration if it is XML, else a skin image. */
   public void entryLoaded(byte[] data, String name) {
      if (name.toLowerCase().endsWith(".xml")) {
         ZipPackReader config = new ZipPackReader(new ByteArrayInputStream(data), ZipPackReader.MODE_SINGLE);
         config.addListener(this);
         try {
            config.load();
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if (this.manager.getSession() == null) {
         // Until a session exists there is nowhere to put an image, so its name and bytes are kept
         // as a pair for configLoaded.
         this.early.addElement(name);
         this.early.addElement(data);
      } else {
         this.manager.addImage(data, name);
      }
   }

   public void loadFinished() {
      this.manager.fireSkinLoaded();
   }

   public void configLoaded(XmlParser config) {
      this.manager.initSession(config);
      // Replays the name/bytes pairs in arrival order; the i + 1 bound skips a trailing half pair.
      for (int i = 0; i + 1 < this.early.size(); i += 2) {
         this.manager.addImage((byte[])this.early.elementAt(i + 1), (String)this.early.elementAt(i));
      }
      this.early.removeAllElements();
   }

   public void dataLoaded(byte[] data) {
      this.manager.notifyImage(data, this.current);
   }
}
