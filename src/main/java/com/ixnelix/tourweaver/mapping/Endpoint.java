/*
 * Mutable x/y point owned by a MapOverlay, flagged valid when created.
 */
package com.ixnelix.tourweaver.mapping;

class Endpoint {
   double x;
   double y;
   boolean valid;
   final MapOverlay owner;

   Endpoint(MapOverlay owner) {
      this.owner = owner;
      this.valid = true;
   }
}
