/*
 * Reads an input stream in one of three modes and reports the results to registered LoadListeners.
 * In zip mode each file entry's bytes go to entryLoaded with the entry name, followed by one
 * loadFinished call; single mode parses the whole stream as XML for configLoaded; raw mode passes
 * all bytes to dataLoaded. load() picks the reader by mode and closes the input afterwards, so
 * each stream is read once and a new one needs open().
 */
package com.ixnelix.tourweaver.display;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.ixnelix.tourweaver.util.XmlParser;

public class ZipPackReader implements PackSource {
   public static final int MODE_ZIP = 0;
   public static final int MODE_SINGLE = 1;
   public static final int MODE_RAW = 2;
   InputStream input;
   Vector listeners = new Vector();
   /**
    * Defaults to MODE_ZIP; a value matching none of the three constants makes load() read nothing
    * and only close the input.
    */
   int mode = 0;

   public ZipPackReader(InputStream is, int mode) {
      this.open(is);
      this.mode = mode;
   }

   /**
    * A listener already in the list is not added twice.
    */
   public synchronized void addListener(LoadListener listener) {
      Vector list = this.listeners;
      if (PackReader.interruptFlag == 0) {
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

   synchronized void notifyData(byte[] data, String name) {
      int index = 0;
      boolean interrupted = PackReader.interruptFlag != 0;

      while(index < this.listeners.size()) {
         LoadListener l = (LoadListener)this.listeners.elementAt(index);
         l.entryLoaded(data, name);
         ++index;
         if (interrupted) {
            break;
         }
      }

   }

   synchronized void notifyComplete() {
      int index = 0;
      boolean interrupted = PackReader.interruptFlag != 0;

      while(index < this.listeners.size()) {
         LoadListener l = (LoadListener)this.listeners.elementAt(index);
         l.loadFinished();
         ++index;
         if (interrupted) {
            break;
         }
      }

   }

   synchronized void notifyReady(XmlParser data) {
      int index = 0;
      boolean interrupted = PackReader.interruptFlag != 0;

      while(index < this.listeners.size()) {
         LoadListener l = (LoadListener)this.listeners.elementAt(index);
         l.configLoaded(data);
         ++index;
         if (interrupted) {
            break;
         }
      }

   }

   synchronized void notifyBytes(byte[] data) {
      int index = 0;
      boolean interrupted = PackReader.interruptFlag != 0;

      while(index < this.listeners.size()) {
         LoadListener l = (LoadListener)this.listeners.elementAt(index);
         l.dataLoaded(data);
         ++index;
         if (interrupted) {
            break;
         }
      }

   }

   /**
    * Closes the input after reading, even in modes that read nothing.
    */
   public void load() throws IOException {
      if (this.mode == MODE_ZIP) {
         this.readZip();
      } else if (this.mode == MODE_SINGLE) {
         this.readSingle();
      } else if (this.mode == MODE_RAW) {
         this.readRaw();
      }

      this.input.close();
   }

   public void open(InputStream is) {
      this.input = new BufferedInputStream(is);
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   /**
    * Does nothing if there is no input stream.
    */
   public void close() throws IOException {
      InputStream in = this.input;
      if (PackReader.interruptFlag == 0) {
         if (in == null) {
            return;
         }

         in = this.input;
      }

      in.close();
   }

   /**
    * Directory entries are skipped; each file entry is read fully and delivered as its own array
    * before the next entry is opened.
    */
   private void readZip() throws IOException {
      int size = 0;
      ZipInputStream is = new ZipInputStream(this.input);
      ZipEntry entry = null;

      while(true) {
         int total = 0;
         int recv = 0;
         entry = is.getNextEntry();
         if (entry == null) {
            break;
         }

         if (entry.isDirectory()) {
            continue;
         }

         // ZipEntry.getSize returns -1 when the size is not stored in the local header, which
         // sends the entry to the growing-buffer branch below.
         size = (int)entry.getSize();
         byte[] bytes = new byte[size > 0 ? size : 10240];
         if (size > 0) {
            // Size is known: fill the buffer directly.
            while(total < size) {
               recv = is.read(bytes, total, size - total);
               if (recv == -1) {
                  break;
               }

               total += recv;
            }
         } else {
            // Size is unknown: read in chunks, growing the buffer, then trim it.
            while((recv = is.read(bytes, total, 10240)) != -1) {
               total += recv;
               // The buffer is kept at least 10240 bytes longer than total so the next read of
               // 10240 bytes always fits; with a 10240-byte start and a first read of 4000, it
               // grows to 14240.
               if (total + 10240 > bytes.length) {
                  byte[] b1 = new byte[total + 10240];
                  System.arraycopy(bytes, 0, b1, 0, total);
                  bytes = b1;
               }
            }

            // Trims the spare space so listeners get an array whose length equals the entry's byte
            // count.
            if (total < bytes.length) {
               byte[] tmp = new byte[total];
               System.arraycopy(bytes, 0, tmp, 0, total);
               bytes = tmp;
            }
         }

         this.notifyData(bytes, entry.getName());
      }

      this.notifyComplete();
   }

   private void readSingle() throws IOException {
      XmlParser config = new XmlParser();
      config.parse(this.input);
      this.notifyReady(config);
   }

   /**
    * Starts with 102400 bytes and grows the same way as the zip branch: once total reaches 92161,
    * 92161 + 10240 exceeds 102400 and the buffer becomes 102401 bytes.
    */
   private void readRaw() throws IOException {
      byte[] b = new byte[102400];
      int total = 0;

      int len;
      while((len = this.input.read(b, total, 10240)) != -1) {
         total += len;
         if (total + 10240 > b.length) {
            byte[] bb = new byte[total + 10240];
            System.arraycopy(b, 0, bb, 0, total);
            b = bb;
         }
      }

      // Arrays.copyOf trims the result to exactly total bytes; an empty stream gives a zero-length
      // array.
      this.notifyBytes(Arrays.copyOf(b, total));
   }
}
