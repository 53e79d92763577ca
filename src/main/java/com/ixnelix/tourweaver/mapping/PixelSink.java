/*
 * Contract for a pixel target with a size, scaled size, margins, mode, label, source object and
 * readiness flag; transform maps one int pixel array to a returned array.
 */
package com.ixnelix.tourweaver.mapping;

public interface PixelSink {
   void setLabel(String label);
   String getLabel();

   void setMarginY(int marginY);
   int getWidth();

   void setMode(int mode);
   int getMode();

   void setWidth(int width);
   void setHeight(int height);

   void setScaledWidth(int scaledWidth);
   void setScaledHeight(int scaledHeight);

   void setMarginX(int marginX);

   void setSource(Object source);
   Object getSource();

   int getHeight();

   int getMarginX();

   int getMarginY();

   boolean isReady();

   int[] transform(int[] pixels);
}
