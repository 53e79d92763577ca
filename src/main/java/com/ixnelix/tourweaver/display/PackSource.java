package com.ixnelix.tourweaver.display;

import java.io.IOException;

/** A reader of a resource stream that tells its LoadListeners what it reads. */
public interface PackSource {
   void addListener(LoadListener listener);

   /**
    * Called after every read, including a failed one.
    */
   void close() throws IOException;
}
