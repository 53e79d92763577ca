/*
 * Holds one line segment and, for a row y, finds the segment's x on that row, shifted by half the
 * owner's width and capped at width - 1. setSegment stores the endpoints and slope, while setRange
 * separately sets the y band that evaluate accepts, so both must be called before evaluate.
 * mapIndex switches between two stored indices.
 */
package com.ixnelix.tourweaver.mapping;

class SegmentInterpolator {
   int index;
   double slope;
   boolean vertical;
   double verticalX;
   double x1;
   double y1;
   double x2;
   double y2;
   int startIndex;
   int endIndex;
   double maxY;
   double minY;
   double centerOffset;
   int maxX;
   final MapOverlay owner;

   /**
    * centerOffset and maxX are read once from the owner's width here, so later width changes do
    * not reach them.
    */
   SegmentInterpolator(MapOverlay owner) {
      this.owner = owner;
      this.centerOffset = MapOverlay.getWidth(this.owner) * 0.5D;
      this.maxX = MapOverlay.getWidth(this.owner) - 1;
      this.setSegment(1.0D, -1.0D, 0.0D, 565.0D);
   }

   SegmentInterpolator(MapOverlay owner, int index) {
      this.owner = owner;
      this.centerOffset = MapOverlay.getWidth(this.owner) * 0.5D;
      this.maxX = MapOverlay.getWidth(this.owner) - 1;
      this.index = index;
      this.setSegment(1.0D, -1.0D, 0.0D, 565.0D);
   }

   void setIndex(int index) {
      this.index = index;
   }

   void setSegment(double x1, double y1, double x2, double y2) {
      this.vertical = false;
      if (x1 == x2) {
         this.vertical = true;
         this.verticalX = x1;
      } else {
         this.slope = (y2 - y1) / (x2 - x1);
      }

      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
   }

   /**
    * When first exceeds second and RenderBase.flag is zero, first becomes maxY; in every other
    * case maxY takes second and minY takes first.
    */
   void setRange(double first, double second) {
      if (first > second) {
         this.maxY = first;
         this.minY = second;
         if (RenderBase.flag == 0) {
            return;
         }
      }

      this.maxY = second;
      this.minY = first;
   }

   void setIndexRange(int startIndex, int endIndex) {
      this.startIndex = startIndex;
      this.endIndex = endIndex;
   }

   /**
    * Returns the opposite end: startIndex maps to endIndex, and any other value, whether it
    * matches endIndex or not, maps to startIndex.
    */
   int mapIndex(int index) {
      if (index == this.startIndex) {
         return this.endIndex;
      }

      return this.startIndex;
   }

   // Returns the x position of the segment on the given row, clamped to maxX,
   // or -1.47483648E8 when the row lies outside the segment.
   double evaluate(int y) {
      if (this.vertical) {
         if (y <= this.maxY && y >= this.minY) {
            double x = this.verticalX + this.centerOffset;
            return x > this.maxX ? this.maxX : x;
         }

         return -1.47483648E8D;
      }

      if (this.slope != 0.0D && y <= this.maxY && y >= this.minY) {
         // Inverts y = y2 + slope * (x - x2): for the segment (0,0)-(10,20), slope 2 and y 10 give
         // x = 10 - 10 / 2 = 5, plus centerOffset. Horizontal segments fall through to the
         // sentinel.
         double x = this.x2 - (this.y2 - y) / this.slope + this.centerOffset;
         return x > this.maxX ? this.maxX : x;
      }

      return -1.47483648E8D;
   }
}
