/*
 * Keeps the scene's renderables and its animations in two Vectors, and moves each animation's node
 * onto the right renderable. addAnimation calls start and then stop on a new animation, and evicts
 * existing animations that it canFollow. updateAnimations then takes each animation whose
 * isStopped is false out of the list. Its node goes either to its parent animation, which is
 * re-added in its place, or to its target renderable, and the listener is told. flushRetired walks
 * the renderables, painting non-empty ones through the HotspotRegistry and dropping empty ones,
 * clearing ImageLayer instances first.
 */
package com.ixnelix.tourweaver.layer;

import java.util.Enumeration;
import java.util.Vector;

public class SceneManager
{
    /**
     * Insertion-ordered and kept free of duplicates by addRenderable; flushRetired removes entries
     * whose isEmpty is true.
     */
    Vector renderables;
    /**
     * addAnimation keeps this list free of duplicates, and updateAnimations removes entries as it
     * consumes them.
     */
    Vector animations;
    AnimationListener listener;
    HotspotRegistry painters;

    public SceneManager()
    {
        renderables = new Vector();
        animations = new Vector();
        painters = new HotspotRegistry();
    }

    public void setListener(AnimationListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the first HotspotRenderable in insertion order, or null if there is none; any later
     * hotspots are never reached.
     */
    public HotspotRenderable findHotspot()
    {
        for(Enumeration enumeration = renderables.elements(); enumeration.hasMoreElements();)
        {
            Object obj = enumeration.nextElement();
            if(obj instanceof HotspotRenderable)
                return (HotspotRenderable)obj;
        }

        return null;
    }

    public boolean containsAnimation(Animation animation)
    {
        return animations.contains(animation);
    }

    public Animation findAnimation(String name)
    {
        if(name == null)
            return null;
        for(int i = 0; i < animations.size(); i++)
        {
            Animation animation = (Animation)animations.elementAt(i);
            String animationName = animation.getName();
            if(animationName != null && animationName.equals(name))
                return animation;
        }

        return null;
    }

    /**
     * Resumes every animation except TimedTransition instances, and leaves all of them in the
     * list.
     */
    public void releaseAnimations()
    {
        for(Enumeration enumeration = animations.elements(); enumeration.hasMoreElements();)
        {
            Animation animation = (Animation)enumeration.nextElement();
            if(!(animation instanceof TimedTransition))
                animation.resume();
        }

    }

    public void addAnimation(Animation animation)
    {
        if(animation == null)
            return;
        // start and stop run before the duplicate check, so re-adding an animation already present
        // still gets both calls but is not stored twice.
        animation.start();
        animation.stop();
        if(animations.contains(animation))
            return;
        // Iterates a copy because the loop removes from animations; each existing animation the
        // new one canFollow is resumed and dropped, so the newcomer replaces it.
        for(Enumeration enumeration = ((Vector)animations.clone()).elements(); enumeration.hasMoreElements();)
        {
            Animation other = (Animation)enumeration.nextElement();
            if(animation.canFollow(other))
            {
                other.resume();
                animations.removeElement(other);
            }
        }

        animations.addElement(animation);
    }

    public void updateAnimations()
    {
        // Iterates a copy because removeElement and the nested addAnimation both change animations
        // during the loop.
        for(Enumeration enumeration = ((Vector)animations.clone()).elements(); enumeration.hasMoreElements();)
        {
            Animation animation = (Animation)enumeration.nextElement();
            if(!animation.isStopped())
            {
                animations.removeElement(animation);
                // hand the final state on to the chained animation, if any
                if(animation.getParent() != null)
                {
                    // The parent inherits this animation's node and is re-added through
                    // addAnimation, which calls start and stop and evicts what the parent
                    // canFollow; stop is then called once more.
                    animation.getParent().setNode(animation.getNode());
                    addAnimation(animation.getParent());
                    animation.getParent().stop();
                    continue;
                }
                if(animation.getTarget() == null)
                    continue;
                Renderable targetRenderable = animation.getTarget();
                targetRenderable.addNode(animation.getNode());
                if(listener != null)
                {
                    // Type 1 marks a hotspot renderable and 2 any other; the first argument is
                    // always null here.
                    int type = targetRenderable instanceof HotspotRenderable ? 1 : 2;
                    listener.updateRenderable(null, targetRenderable, type);
                }
                continue;
            }
            // Animations whose isStopped is true are reset and stay in the list for the next
            // update.
            animation.reset();
        }

    }

    public boolean containsRenderable(Renderable renderable)
    {
        return renderables.contains(renderable);
    }

    public void addRenderable(Renderable renderable)
    {
        // The duplicate test uses Vector.contains, so it compares with equals.
        if(containsRenderable(renderable))
            return;
        else
            renderables.addElement(renderable);
    }

    public void removeRenderable(Renderable renderable)
    {
        renderables.removeElement(renderable);
    }

    public Renderable findRenderable(String name)
    {
        for(Enumeration enumeration = renderables.elements(); enumeration.hasMoreElements();)
        {
            Renderable renderable = (Renderable)enumeration.nextElement();
            String renderableName = renderable.getName();
            // A null name never matches, because equals(null) is false, so the method returns
            // null.
            if(renderableName != null && renderableName.equals(name))
                return renderable;
        }

        return null;
    }

    public void flushRetired()
    {
        processRenderables(renderables);
    }

    private void processRenderables(Vector vector)
    {
        // After a removal, i-- and then i++ leave the index on the element that slid down; with
        // three entries and entry 1 empty, i goes 1, 0, 1, so the former entry 2 is checked next.
        int i = 0;
        while(i < vector.size())
        {
            Renderable renderable = (Renderable)vector.elementAt(i);
            if(!renderable.isEmpty())
            {
                paintRenderable(renderable);
            } else
            {
                if(renderable instanceof ImageLayer)
                    renderable.clear();
                renderables.removeElementAt(i--);
            }
            i++;
        }
    }

    public void paintRenderable(Renderable renderable)
    {
        // Painting is delegated entirely to painters.attachAll.
        painters.attachAll(renderable);
    }
}
