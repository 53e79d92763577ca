package com.ixnelix.tourweaver.widget;

import java.awt.Dimension;

public class SizeInfo extends NodeContainer
{
  /**
   * Kept apart from width and height; setDimensions does not change it.
   */
  Dimension size = new Dimension();
  int width = 0;
  int height = 0;

  public SizeInfo()
  {
  }

  public void setDimensions(int a, int b)
  {
    width = a;

    height = b;
  }

  public int getStoredWidth()
  {
    return width;
  }

  public int getStoredHeight()
  {
    return height;
  }

  /**
   * Accepts a scale but ignores it; the stored values remain unchanged.
   */
  public void setScale(double d1, double d2)
  {
  }

  public void setStoredSize(int a, int b)
  {
    size.setSize(a, b);
  }

  public Dimension getStoredSize()
  {
    return size;
  }
}
