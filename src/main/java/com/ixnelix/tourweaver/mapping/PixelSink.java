package com.ixnelix.tourweaver.mapping;

/**
 * Describes a pixel source by geometry and stride, and maps an int pixel array through transform.
 */
public interface PixelSink {
   void setLabel(String label);
   String getLabel();

   void setCount(int count);
   int getCount();

   void setMode(int mode);
   int getSize();

   void setWidth(int width);
   void setHeight(int height);

   void setDepth(int depth);
   void setStride(int stride);

   void setOffset(int offset);

   void setTarget(Object target);
   Object getTarget();

   int getIndex();

   int getOffset();

   int getStride();

   boolean isReady();

   int[] transform(int[] pixels);
}
