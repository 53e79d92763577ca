/*
 * Contract for displayable content loaded by path and index that keeps a set of SceneNodes; the
 * TYPE constants tell image, video and panel kinds apart.
 */
package com.ixnelix.tourweaver.layer;

import java.util.Enumeration;

  public interface Renderable {

    final int TYPE_IMAGE = 1;     
    final int TYPE_VIDEO = 2;  
    final int TYPE_PANEL = 3;      

    void loadImage(String path, int index);
    String getPath();
    int getIndex();
    
    void setName(String name);
    String getName();
    
    void clear();
    void addNode(SceneNode node);
    Enumeration getNodes();
    void removeNode(SceneNode node);
    boolean isEmpty();  
  }
