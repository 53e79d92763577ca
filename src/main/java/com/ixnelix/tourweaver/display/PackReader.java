/*
 * Reads a stream of tagged chunks into two numbered tables, pages and images, and forwards scene
 * data to registered listeners. The constructor and open() set up the stream; readEntries() (or
 * reload()) then clears earlier entries, parses every chunk and closes the stream. Each chunk
 * starts with a 4-byte tag that is decoded by ChunkNode and filed under its tag plus a 1-based
 * counter. The count fields track how many keys each table holds, so reset() can remove exactly
 * those keys. dispose() flushes both tables and drops them, after which the reader must not be
 * reused.
 */
package com.ixnelix.tourweaver.display;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.ixnelix.tourweaver.util.ImageUtil;

public class PackReader implements PackSource {
   /**
    * The five masks cover successive 4-bit fields of a scene mask: 15 is 0xF, 240 is 0xF0, 3840 is
    * 0xF00, 61440 is 0xF000 and 983040 is 0xF0000.
    */
   public static int nibble0Mask = 15;
   public static int headerMask = 240;
   public static int imageMask = 3840;
   public static int tileMask = 61440;
   public static int sizeMask = 983040;
   public static int kindOne = 1;
   public static int kindTwo = 2;
   public static int kindThree = 3;
   public static int flagOne = 1;
   public static int flagTwo = 2;
   Vector listeners = new Vector();
   byte[] buffer;
   BufferedInputStream stream;
   ChunkNode cache;
   private byte[] header;
   int offset;
   Hashtable images;
   Hashtable pages;
   int pageCount;
   int imageCount;
   public static int interruptFlag;

   public PackReader(InputStream is) {
      // The tables and counters must exist before open() runs, because open() calls reset(), which
      // reads pageCount and removes keys from pages.
      this.header = new byte[4];
      this.offset = 0;
      this.images = new Hashtable();
      this.pages = new Hashtable();
      this.pageCount = 0;
      this.imageCount = 0;
      this.open(is);
   }

   public void open(InputStream is) {
      this.reset();
      this.stream = new BufferedInputStream(is);
   }

   /**
    * Does nothing if no stream was ever opened.
    */
   public void close() throws IOException {
      BufferedInputStream in = this.stream;
      if (interruptFlag == 0) {
         if (in == null) {
            return;
         }

         in = this.stream;
      }

      in.close();
   }

   /**
    * Reads the current stream a second time only if open() gave it a new one first, since
    * readEntries() closes the stream and a closed BufferedInputStream throws IOException on read.
    */
   public void reload() throws IOException {
      this.readEntries();
   }

   /**
    * Adding a listener that is already registered has no effect, so each listener is called once
    * per event.
    */
   public synchronized void addListener(LoadListener listener) {
      Vector list = this.listeners;
      if (interruptFlag == 0) {
         if (list.contains(listener)) {
            return;
         }

         list = this.listeners;
      }

      list.addElement(listener);
   }

   public synchronized void removeListener(LoadListener listener) {
      this.listeners.removeElement(listener);
   }

   /**
    * Loops until ChunkNode.readFully returns 0 for a header read; the offset is moved past the 4
    * tag bytes before the node reads its own body from the same stream.
    */
   private void parseEntries(InputStream data) throws IOException {
      boolean interrupted = interruptFlag != 0;

      while(ChunkNode.readFully(data, this.header) != 0) {
         String tag = new String(this.header);
         this.advance(4);
         ChunkNode node = new ChunkNode(this.header);
         node.setReader(this);
         node.read(data);
         boolean matches = tag.equals(ChunkNode.tagPage);
         if (!interrupted) {
            if (matches) {
               // The key is the tag plus the next count, so after two pages the third chunk is
               // stored as the page tag followed by "3"; putPage then raises the count to 3.
               this.putPage(node, ChunkNode.tagPage + (new Integer(this.getPageCount() + 1)).toString());
            }

            matches = tag.equals(ChunkNode.tagLink);
         }

         if (matches) {
            this.putImage(node, ChunkNode.tagLink + (new Integer(this.getImageCount() + 1)).toString());
         }

         if (interrupted) {
            break;
         }
      }
   }

   /**
    * Clears the previous entries first so the numbered keys restart at 1 rather than being
    * appended after old ones.
    */
   public void readEntries() throws IOException {
      this.reset();
      this.parseEntries(this.stream);
      this.stream.close();
   }

   /**
    * Passes every argument unchanged to each listener in registration order, holding the lock so
    * the list cannot change mid-loop.
    */
   synchronized void notifyScene(byte[] data, int mask, int x, int y, int p4, int p5, int p6, int p7, int p8, int p9, int p10) {
      int index = 0;
      boolean interrupted = interruptFlag != 0;

      while(index < this.listeners.size()) {
         LoadListener l = (LoadListener)this.listeners.elementAt(index);
         l.sceneLoaded(data, mask, x, y, p4, p5, p6, p7, p8, p9, p10);
         ++index;
         if (interrupted) {
            break;
         }
      }

   }

   public void advance(int n) {
      this.offset += n;
   }

   public int getOffset() {
      return this.offset;
   }

   /**
    * Removes only the keys made by parseEntries, tag plus 1 to count, then zeroes the counters so
    * the next entries start at 1 again.
    */
   public void reset() {
      boolean interrupted = interruptFlag != 0;
      this.offset = 0;
      // Entry keys are numbered from 1.
      int i = 1;

      while(i <= this.pageCount) {
         this.pages.remove(ChunkNode.tagPage + (new Integer(i)).toString());
         ++i;
         if (interrupted) {
            break;
         }
      }

      i = 1;

      while(i <= this.imageCount) {
         this.images.remove(ChunkNode.tagLink + (new Integer(i)).toString());
         ++i;
         if (interrupted) {
            return;
         }
      }

      this.pageCount = 0;
      this.imageCount = 0;
   }

   /**
    * Releases the cached node and flushes the images held in both tables before dropping them;
    * later calls to putPage or putImage would find no table.
    */
   public void dispose() {
      if (interruptFlag == 0) {
         if (this.cache != null) {
            this.cache.release();
         }

         ImageUtil.flushImages(this.images);
         ImageUtil.flushImages(this.pages);
         this.images = null;
      }

      this.pages = null;
   }

   public void putPage(ChunkNode page, String name) {
      this.pages.put(name, page);
      ++this.pageCount;
   }

   public void putImage(ChunkNode image, String name) {
      this.images.put(name, image);
      ++this.imageCount;
   }

   public int getPageCount() {
      return this.pageCount;
   }

   public int getImageCount() {
      return this.imageCount;
   }
}
