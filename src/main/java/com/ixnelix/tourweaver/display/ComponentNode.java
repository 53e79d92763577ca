package com.ixnelix.tourweaver.display;

import java.awt.Image;

/** A node of the skin's tree, given the images of the skin by key. */
public interface ComponentNode {
   String getName();

   /**
    * Takes a skin image with the key it is stored under.
    */
   void setBackgroundImage(Image image, String key);
}
