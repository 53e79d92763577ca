package com.ixnelix.tourweaver.layer;

import java.util.Enumeration;
import java.util.Vector;

public  class AbstractAnimation implements Animation{
	
  protected Animation parent;  
  protected Renderable target; 
  protected String name;    
  protected long startTime = 0; 
  protected long duration = 0;  

  protected boolean running = true;  
  protected boolean active = true;  

  protected Renderable renderable;  
  protected SceneNode node;  
  protected Animation next;   

  protected long delay = 0;    
  protected Vector listeners = new Vector(); 

  public AbstractAnimation(){}

  	@Override
    public void setParent(Animation a){
	  this.parent = a; 
   } 
      
  @Override
    public void setTarget(Renderable target){
      this.target = target; 
  } 
      
  @Override
  public void setNode(SceneNode p){
      this.node = p;   
  }
      
  @Override
  public Animation getParent(){   
      Animation p = this.parent;         
      return p; 
  }
  
  @Override
  public Renderable getTarget(){      
	 Renderable t = this.target;           
     return t;    
  }
      
  @Override
  public String getName(){  
      String n = this.name;             
      return n;          
  }
     
  @Override
  public long getStartTime(){    
      long s = this.startTime;              
      return s;       
  }  
  
  @Override
  public void reset(){} 
      
  @Override
  public void start(){}
  
  @Override
  public boolean isStopped(){ 
      boolean s = this.running; 
      return !s; 
  }  
      
  @Override
  public void setProgress(double d){}   
        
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
      SceneNode n = this.node;   
      return n;  
  }  
      
  @Override
  public void setName(String n){
      this.name = n; 
  }
  
  @Override
  public void setStartTime(long l){  
      this.startTime = l;    
  }
  
  @Override
  public void play(){
      this.running = true;    
      this.active = true; 
      if (this.parent == null)return;   
      this.parent.setNode(this.node);    
  }  
  
  @Override
  public void setRenderable(Renderable r){
      this.renderable = r; 
  }     
     
  @Override
  public Renderable getRenderable(){
      Renderable r = this.renderable;         
      return r;  
  } 
  
  @Override
  public long getDuration(){
     long d = this.duration;  
     return d;  
  }
      
  @Override
  public void setNext(Animation n){
      this.next = n;  
  }
      
  @Override
  public Animation getNext(){   
      Animation n = this.next;   
      return n;     
  }   
      
  @Override
  public void setDelay(long l){
      this.delay = l;    
  }
  
  @Override
  public long getDelay(){ 
      long l = this.delay; 
      return l; 
  }
      
  @Override
  public boolean conflictsWith(Animation a){
      return false;   
  }
      
  @Override
  public boolean canFollow(Animation a){ 
	     return false;        
  }
      
  @Override
  public synchronized void addListener(AnimationListener l){
      if (this.listeners.contains(l)) return; 
      this.listeners.addElement(l);    
  }
      
  @Override
  public synchronized void removeListener(AnimationListener l){
      this.listeners.removeElement(l); 
  }   
  
  protected synchronized void fireRenderableUpdate(Renderable r, int a){
	      Enumeration e = this.listeners.elements();       
	      while (e.hasMoreElements()) {  
	    	  AnimationListener l = (AnimationListener)e.nextElement();   
	    	  l.updateRenderable(this, r, a);   
	      }  
  }   
      
  protected synchronized void fireAnimationUpdate(Animation a, int type){
      Enumeration e = this.listeners.elements(); 
      while (e.hasMoreElements()) {  
    	  AnimationListener al = (AnimationListener)e.nextElement();   
    	  al.updateAnimation(this, a, type); 
      }
  }    
      
  protected synchronized void fireProgressUpdate(double p){
      Enumeration e = this.listeners.elements();  
      while (e.hasMoreElements()) {               
    	  AnimationListener al = (AnimationListener)e.nextElement();   
    	  al.updateProgress(this, p);
      }   
  }    
      
  protected synchronized void firePause(String re){
      Enumeration e = this.listeners.elements();       
      while (e.hasMoreElements()) {
    	  AnimationListener al = (AnimationListener)e.nextElement(); 
    	  al.pause(re);
      }
  }  
}
