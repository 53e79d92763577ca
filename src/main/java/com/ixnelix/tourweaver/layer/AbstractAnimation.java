/*
 * Base Animation that stores links, timing values and listeners and gives no-op defaults for
 * reset, start and setProgress. Two flags hold state: isStopped reports only running, while active
 * is cleared by stop and set again by resume or play. play turns both flags on and hands this
 * animation's node to its parent, if one is set. Listener notifications run under the instance
 * lock and each passes this animation as the source.
 */
package com.ixnelix.tourweaver.layer;

import java.util.Enumeration;
import java.util.Vector;

public  class AbstractAnimation implements Animation{
	
  protected Animation parent;  
  protected Renderable target; 
  protected String name;    
  protected long startTime = 0; 
  protected long duration = 0;  

  /**
   * Both flags start true, so a new animation does not count as stopped until stop() is called.
   */
  protected boolean running = true;  
  protected boolean active = true;  

  protected Renderable renderable;  
  protected SceneNode node;  
  protected Animation next;   

  protected long delay = 0;    
  protected Vector listeners = new Vector(); 

  public AbstractAnimation(){}

  	@Override
    public void setParent(Animation parent){
	  this.parent = parent; 
   } 
      
  @Override
    public void setTarget(Renderable target){
      this.target = target; 
  } 
      
  @Override
  public void setNode(SceneNode node){
      this.node = node;   
  }
      
  @Override
  public Animation getParent(){   
      return this.parent; 
  }
  
  @Override
  public Renderable getTarget(){      
     return this.target;    
  }
      
  @Override
  public String getName(){  
      return this.name;          
  }
     
  @Override
  public long getStartTime(){    
      return this.startTime;       
  }  
  
  @Override
  public void reset(){} 
      
  @Override
  public void start(){}
  
  @Override
  public boolean isStopped(){ 
      // Reads only running, so after stop() then resume() this still returns true; only play()
      // turns running back on.
      return !this.running; 
  }  
      
  @Override
  public void setProgress(double progress){}   
        
  @Override
  public void resume(){
      this.active = true; 
  }  
     
  @Override
  public void stop(){  
      this.running = false;  
      this.active = false;   
  }  
  
  @Override
  public SceneNode getNode(){  
      return this.node;  
  }  
      
  @Override
  public void setName(String name){
      this.name = name; 
  }
  
  @Override
  public void setStartTime(long startTime){  
      this.startTime = startTime;    
  }
  
  @Override
  public void play(){
      this.running = true;    
      this.active = true; 
      // Without a parent the flags are still set; the node is only pushed upward when a parent
      // exists.
      if (this.parent == null)return;   
      this.parent.setNode(this.node);    
  }  
  
  @Override
  public void setRenderable(Renderable renderable){
      this.renderable = renderable; 
  }     
     
  @Override
  public Renderable getRenderable(){
      return this.renderable;  
  } 
  
  @Override
  public long getDuration(){
     // duration is never assigned in this class, so this returns 0 unless a subclass sets the
     // protected field.
     return this.duration;  
  }
      
  @Override
  public void setNext(Animation next){
      this.next = next;  
  }
      
  @Override
  public Animation getNext(){   
      return this.next;     
  }   
      
  @Override
  public void setDelay(long delay){
      this.delay = delay;    
  }
  
  @Override
  public long getDelay(){ 
      return this.delay; 
  }
      
  @Override
  public boolean conflictsWith(Animation other){
      // This and canFollow return false for any argument, null included.
      return false;   
  }
      
  @Override
  public boolean canFollow(Animation other){ 
	     return false;        
  }
      
  @Override
  public synchronized void addListener(AnimationListener listener){
      // A listener already present by equals is skipped, so it gets each event once.
      if (this.listeners.contains(listener)) return; 
      this.listeners.addElement(listener);    
  }
      
  @Override
  public synchronized void removeListener(AnimationListener listener){
      this.listeners.removeElement(listener); 
  }   
  
  /**
   * Holds the same lock as addListener and removeListener, so those calls from other threads wait
   * until the loop ends; every listener gets this animation as the source.
   */
  protected synchronized void fireRenderableUpdate(Renderable renderable, int type){
	      Enumeration e = this.listeners.elements();       
	      while (e.hasMoreElements()) {  
	    	  AnimationListener listener = (AnimationListener)e.nextElement();   
	    	  listener.updateRenderable(this, renderable, type);   
	      }  
  }   
      
  protected synchronized void fireAnimationUpdate(Animation animation, int type){
      Enumeration e = this.listeners.elements(); 
      while (e.hasMoreElements()) {  
    	  AnimationListener listener = (AnimationListener)e.nextElement();   
    	  listener.updateAnimation(this, animation, type); 
      }
  }    
      
  protected synchronized void fireProgressUpdate(double progress){
      Enumeration e = this.listeners.elements();  
      while (e.hasMoreElements()) {               
    	  AnimationListener listener = (AnimationListener)e.nextElement();   
    	  listener.updateProgress(this, progress);
      }   
  }    
      
  /**
   * Passes only the reason; unlike the other notifications, listeners are not told which animation
   * paused.
   */
  protected synchronized void firePause(String reason){
      Enumeration e = this.listeners.elements();       
      while (e.hasMoreElements()) {
    	  AnimationListener listener = (AnimationListener)e.nextElement(); 
    	  listener.pause(reason);
      }
  }  
}
