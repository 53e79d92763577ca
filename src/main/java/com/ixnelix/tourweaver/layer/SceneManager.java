package com.ixnelix.tourweaver.layer;

import java.util.Enumeration;
import java.util.Vector;

public class SceneManager
{
    Vector renderables;
    Vector nodes;
    AnimationListener renderer;
    HotspotRegistry retireQueue;

    public SceneManager()
    {
        renderables = new Vector();
        nodes = new Vector();
        retireQueue = new HotspotRegistry();
    }

    public void setRenderer(AnimationListener animationlistener)
    {
        renderer = animationlistener;
    }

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

    public boolean containsNode(Animation animation2)
    {
        return nodes.contains(animation2);
    }

    public Animation findNode(String s)
    {
        if(s == null)
            return null;
        for(int i = 0; i < nodes.size(); i++)
        {
            Animation animation = (Animation)nodes.elementAt(i);
            String s1 = animation.getName();
            if(s1 != null && s1.equals(s))
                return animation;
        }

        return null;
    }

    public void releaseNodes()
    {
        for(Enumeration enumeration = nodes.elements(); enumeration.hasMoreElements();)
        {
            Animation animation = (Animation)enumeration.nextElement();
            if(!(animation instanceof TimedTransition))
                animation.resume();
        }

    }

    public void addNode(Animation animation)
    {
        if(animation == null)
            return;
        animation.start();
        animation.stop();
        if(nodes.contains(animation))
            return;
        for(Enumeration enumeration = ((Vector)nodes.clone()).elements(); enumeration.hasMoreElements();)
        {
            Animation animation1 = (Animation)enumeration.nextElement();
            if(animation.canFollow(animation1))
            {
                animation1.resume();
                nodes.removeElement(animation1);
            }
        }

        nodes.addElement(animation);
    }

    public void updateNodes()
    {
        for(Enumeration enumeration = ((Vector)nodes.clone()).elements(); enumeration.hasMoreElements();)
        {
            Animation animation = (Animation)enumeration.nextElement();
            if(!animation.isStopped())
            {
                nodes.removeElement(animation);
                // hand the final state on to the chained animation, if any
                if(animation.getParent() != null)
                {
                    animation.getParent().setNode(animation.getNode());
                    addNode(animation.getParent());
                    animation.getParent().stop();
                    continue;
                }
                if(animation.getTarget() == null)
                    continue;
                Renderable targetRenderable = animation.getTarget();
                targetRenderable.addNode(animation.getNode());
                if(renderer != null)
                {
                    int i = targetRenderable instanceof HotspotRenderable ? 1 : 2;
                    renderer.updateRenderable(null, targetRenderable, i);
                }
                continue;
            }
            animation.reset();
        }

    }

    public boolean containsRenderable(Renderable renderable)
    {
        return renderables.contains(renderable);
    }

    public void addRenderable(Renderable renderable)
    {
        if(containsRenderable(renderable))
            return;
        else
            renderables.addElement(renderable);
    }

    public void removeRenderable(Renderable renderable)
    {
        renderables.removeElement(renderable);
    }

    public Renderable findRenderable(String s)
    {
        for(Enumeration enumeration = renderables.elements(); enumeration.hasMoreElements();)
        {
            Renderable renderable = (Renderable)enumeration.nextElement();
            String s1 = renderable.getName();
            if(s1 != null && s1.equals(s))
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
        System.currentTimeMillis();
        int i = 0;
        while(i < vector.size())
        {
            Renderable renderable = (Renderable)vector.elementAt(i);
            if(!renderable.isEmpty())
            {
                retireRenderable(renderable);
            } else
            {
                if(renderable instanceof ImageLayer)
                    renderable.clear();
                renderables.removeElementAt(i--);
            }
            i++;
        }
    }

    public void retireRenderable(Renderable renderable)
    {
        retireQueue.attachAll(renderable);
    }
}
