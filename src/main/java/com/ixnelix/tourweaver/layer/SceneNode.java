/*
 * Positioned scene node holding coordinates, bounds, queued images, regions and mutually linked
 * neighbours. setPosition and translate move the node, then recompute progress as maxWidth minus x
 * and copy z into lastZ, while setOffset rewrites x from maxWidth without that recompute.
 * updateChildren pushes position and dirty to linked nodes, and propagateOffsets pushes offset,
 * maxWidth and lastZ. Binding a renderable unhooks the node from the previous one and may mark it
 * dirty.
 */
package com.ixnelix.tourweaver.layer;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Enumeration;
import java.util.Vector;

public class SceneNode{
	/**
	 * Both stay -1 until setOrigin is called.
	 */
	int originX = -1, originY = -1;
  	double offset = 0.0D;
  	double progress = 0.0D;  
  
	double x;
  	double y;
  	double z; 
  	double lastZ;
  	double maxWidth;
  
	String name = ""; 
  	Rectangle bounds = new Rectangle();
  	Shape shape; 
  	
  	Vector<Image> images = new Vector(); 
  	Vector<Region> regions = new Vector();
    Vector<SceneNode> children = new Vector();
    
  	Renderable renderable;
  	Transition transition;
  
  	/**
  	 * A new node starts hidden, disabled, clean, with zOrder 1 and no bounds set.
  	 */
  	boolean visible = false;
  	boolean enabled;
  	boolean dirty;
    boolean boundsSet;
    
  	int zOrder = 1;
  	int priority = 0;
    int depth;
    
	public SceneNode() {
	  this.enabled = false;
	  this.dirty = false;
	  this.maxWidth = 0.0D;
	  this.boundsSet = false;
  	}
  
	public void setEnabled(boolean flag) {
	  this.enabled = flag; 
	}
  
	public boolean isEnabled() { 
		return this.enabled; 
	}
  
	public void setZOrder(int zOrder) { 
		this.zOrder = zOrder; 
	}
	  
	public int getZOrder() { 
		return this.zOrder; 
	}
  
	public void setPosition(double x, double y, double z) {
	  this.x = x;
	  this.y = y;
	  this.z = z; 
	  recalculate();
  	}
  
	public void updateChildren() {
	    Enumeration<SceneNode> it = getChildren();
	  while (it.hasMoreElements()) {
	     SceneNode child = it.nextElement();
	     child.setPosition(this.x, this.y, this.z);
	     // addChild links both ways, so this list also holds nodes that added this one, and they
	     // get the position too.
	     child.dirty = this.dirty;
	  }
	}
  
	public void setDepth(int depth) {
	  this.depth = depth;
	}
  
	public int getDepth() {
	  return this.depth;
	}

	public void propagateOffsets() { 
	    Enumeration<SceneNode> itc = getChildren();
	  while (itc.hasMoreElements()) {  
	     SceneNode child = itc.nextElement();
	     // setOffset runs before setMaxWidth, so the child's x uses its old maxWidth: child
	     // maxWidth 50 with parent offset 10 and maxWidth 100 gives child x 40, then maxWidth 100.
	     child.setOffset(this.offset);
	     child.setMaxWidth(this.maxWidth);
	     child.setLastZ(this.lastZ);
	  }
	}
	  
	public void translate(double dx, double dy, double dz) {
	  this.x += dx; 
	  this.y += dy;  
	  this.z += dz;
	  recalculate();
	}
  
	public double getProgress() {
	  return this.progress;
	}
  
	private void recalculate() {
	  // With maxWidth 100 and x 30, progress becomes 70.
	  this.progress = (this.maxWidth - this.x);
	  this.lastZ = this.z;
	}
  
	public double getX() {
	  return this.x;
	}
  
	public double getY() {
	  return this.y; 
	}
	  
	public double getZ() {
	  return this.z;
	}
	  
	public void setTransition(Transition t) {
	  this.transition = t;
	}
	  
	public Transition getTransition() {
	  return this.transition;
	}
	  
	public void setRenderable(Renderable r) {
	  // Binding the same renderable again returns early, so priority and dirty are kept.
	  if (this.renderable == r) return;
	  if (this.renderable != null) {
	    // Only unhooks from the old renderable; addNode is not called on the new one here.
	    this.renderable.removeNode(this);
	  }
	  this.renderable = r;
	  this.priority = 0;
	
	  if ((r instanceof HotspotRenderable)) {
	    // For a HotspotRenderable, dirty is rebuilt from needsRedraw; other renderables leave
	    // dirty as it was.
	    this.dirty = false;
	    if (((HotspotRenderable)r).needsRedraw()) {
	      this.dirty = true;
	    }
	  }
	}

	public boolean isDirty() {
	  return this.dirty;
	}

	public Renderable getRenderable() {
	  return this.renderable;
	}
  
	public void setVisible(boolean flag) {
	  this.visible = flag; 
	}
  
	public boolean isVisible() {
	  return this.visible;
	}
  
	public Renderable getOwner() {
	  return this.renderable; 
	}
  
	public int getImageCount() { 
	  return this.images.size();
	}
	  
	public void clearImages() {
	  this.images.removeAllElements();
	}
  
	public void addImage(Image image) { 
	  this.images.addElement(image);
	}
	
	public Image pollImage() {
	  // Images come out first in, first out; an empty queue returns null.
	  if (this.images.isEmpty()) return null; 
	  Image image = this.images.elementAt(0);

	  this.images.removeElementAt(0);

	  return image;
	}
	  
	public void addRegion(Region region) {
	  this.regions.addElement(region);
	}
  
	public void setRegions(Vector hotRegions){
	  // Keeps the caller's Vector itself, so later changes on either side are shared.
	  this.regions = hotRegions;
	}
	  
	public Vector getRegions(){
	  return this.regions;
	}
 
	// links both nodes to each other; the contains check ends the mutual call
	public void addChild(SceneNode child){  

	  if (this.children.contains(child)) return;
	  // The child copies this node's dirty flag before the reverse addChild call, so both end with
	  // the same value.
	  child.dirty = this.dirty;
	  this.children.addElement(child);
	  child.addChild(this);
	}
  
	public Enumeration getChildren(){
	  return this.children.elements();
	}
  
	public void setShape(Shape shape){
	  this.shape = shape;
	  // Replaces bounds with the shape's bounding box; a null shape throws NullPointerException,
	  // and boundsSet is left as it was.
	  this.bounds = shape.getBounds();
	}
	  
	public Rectangle getBounds(){
	  return this.bounds;
	}
	  
	public String getName(){ 
	  return this.name;
	}
	  
	public Shape getShape(){
	  return this.shape;
	}  
	  
	public void setOrigin(int x, int y){
	  this.originX = x;
	  this.originY = y;
	}
	public int getOriginX(){
	  return this.originX;
	}
	  
	public int getOriginY(){
	  return this.originY;
	}
	  
	public void setBounds(int x, int y, int width, int height){
	  // Changes the Rectangle that getBounds returns, so earlier holders see the update;
	  // setBoundsRect and setShape leave boundsSet alone.
	  this.bounds.setBounds(x, y, width, height);
	  this.boundsSet = true;
	}
	  
	public void setBoundsRect(Rectangle r){
	  this.bounds.setBounds(r);
	}
	  
	public void setName(String name){
	  this.name = name;
	}
  
	public void addOffset(double offset){
	  // Only adds to offset; x stays where it is until setOffset is called.
	  this.offset += offset;
	}
	  
	public void setOffset(double offset){
	  this.offset = offset;
	  // With maxWidth 100 and offset 25, x becomes 75; progress keeps its last computed value.
	  this.x = (this.maxWidth - this.offset);
	}
	  
	public double getOffset(){
	  return this.offset;
	}
	
	public void setPriority(int p){
	  this.priority = p;
	}
	  
	public int getPriority(){
	  return this.priority;
	}
	  
	public void setLastZ(double z){
	  this.lastZ = z;
	}
	
	public double getLastZ(){
	  return this.lastZ;
	}
	
	public void setMaxWidth(double maxWidth){
	  this.maxWidth = maxWidth;
	}
	  
	public double getMaxWidth(){
	  return this.maxWidth;
	}
	  
	public boolean isBoundsSet(){
	  return this.boundsSet;
	}
	  
	public void setBoundsSet(boolean flag){
	  this.boundsSet = flag;
	}
  
}
