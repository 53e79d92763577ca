/*
 * Contract for a named, indexed area that can be attached to and detached from a Renderable,
 * positioned, bounded by a rectangle or any Shape, offset, and reset.
 */
package com.ixnelix.tourweaver.layer;

import java.awt.Rectangle;
import java.awt.Shape;

public interface Region  {

  boolean isVisible();
  String getName();
  int getIndex();

  void attachTo(Renderable renderable);
  void detachFrom(Renderable renderable);
  void setName(String name);

  String getDescription();
  void setPosition(int x, int y);
  int getX();  
  int getY();
  
  void setBounds(int x, int y, int width, int height);
  void setBoundsRect(Rectangle rectangle);
  Rectangle getBounds();
  void setShape(Shape shape);
  Shape getShape();
  void setOffset(double dx, double dy);
  void reset();
}
