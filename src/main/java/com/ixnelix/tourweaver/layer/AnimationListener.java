/*
 * Callbacks an animation sends to observers; each carries the sending animation except pause.
 */
package com.ixnelix.tourweaver.layer;

public interface AnimationListener {

void updateRenderable(Animation source, Renderable renderable, int type);
void updateAnimation(Animation source, Animation animation, int type);
void updateProgress(Animation source, double progress);
void pause(String reason);

}
