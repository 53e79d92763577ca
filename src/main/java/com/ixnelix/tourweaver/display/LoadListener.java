package com.ixnelix.tourweaver.display;

import com.ixnelix.tourweaver.util.XmlParser;

/** Told by a PackSource of what it reads. */
public interface LoadListener {
   /** Scene data of a pack; mask says which kind (see PackReader's masks). */
   void sceneLoaded(byte[] data, int mask, int x, int y, int p4, int p5, int p6, int p7, int p8, int p9, int p10);

   /** One entry of a zip. */
   void entryLoaded(byte[] data, String name);

   /** The end of a zip. */
   void loadFinished();

   /** A configuration, read. */
   void configLoaded(XmlParser config);

   /** The whole bytes of a raw resource. */
   void dataLoaded(byte[] data);
}
