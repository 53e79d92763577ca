package com.ixnelix.tourweaver.mapping;

/**
 * The map whose segments and points SegmentInterpolator and Endpoint describe; its width sets their
 * horizontal centre.
 */
class MapOverlay {
   int width;

   /**
    * Lets code in this package read the width.
    */
   static int getWidth(MapOverlay overlay) {
      return overlay.width;
   }
}
