/*
 * Wraps an int array with a position that stays -1 until setIndex is called; transform returns
 * whatever a PixelSink makes of the array.
 */
package com.ixnelix.tourweaver.mapping;

public class IntArrayCursor {
   private int[] data = null;
   private int index = -1;

   IntArrayCursor(int[] data) {
      this.data = data;
   }

   void setIndex(int index) {
      this.index = index;
   }

   int[] transform(PixelSink sink) {
      return sink.transform(this.data);
   }

   int getIndex() {
      return this.index;
   }
}
