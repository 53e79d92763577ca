/*
 * Holds two separate stored sizes, a width and height pair and a Dimension, each returned as
 * stored. setScale has no effect.
 */
package com.ixnelix.tourweaver.widget;

import java.awt.Dimension;

public class SizeInfo extends NodeContainer
{
  /**
   * getStoredSize hands out this same object, so callers share it.
   */
  Dimension size = new Dimension();
  int width = 0;
  int height = 0;

  public SizeInfo()
  {
  }

  public void setDimensions(int width, int height)
  {
    this.width = width;

    this.height = height;
  }

  public int getStoredWidth()
  {
    return width;
  }

  public int getStoredHeight()
  {
    return height;
  }

  public void setScale(double scaleX, double scaleY)
  {
  }

  public void setStoredSize(int width, int height)
  {
    size.setSize(width, height);
  }

  public Dimension getStoredSize()
  {
    return size;
  }
}
