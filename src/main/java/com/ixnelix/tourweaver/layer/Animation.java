/*
 * Contract for a named, timed animation that can be chained through next, nested under a parent,
 * bound to a Renderable and SceneNode, and watched by AnimationListeners.
 */
package com.ixnelix.tourweaver.layer;

public interface Animation{
/**
 * State codes 1 to 4; AbstractAnimation keeps state in boolean flags instead of these values.
 */
int STATE_IDLE = 1,STATE_RUNNING = 2,STATE_PAUSED = 3,STATE_DONE = 4;  

void setName(String name);  
String getName();  

void start();  
void stop();  
void resume();  
void play();  
void reset();  
void setProgress(double progress);  

long getDuration();  
void setStartTime(long startTime);  
long getStartTime(); 
boolean isStopped();  
void setParent(Animation parent);  
Animation getParent();  

void setTarget(Renderable target);  
Renderable getTarget();
void setNode(SceneNode node);  
SceneNode getNode();  

void setRenderable(Renderable renderable);  
void addListener(AnimationListener listener);  
void removeListener(AnimationListener listener);  
Renderable getRenderable(); 
Animation getNext();  
void setNext(Animation next);  

boolean conflictsWith(Animation other);
void setDelay(long delay);
long getDelay();  
boolean canFollow(Animation other);

}
