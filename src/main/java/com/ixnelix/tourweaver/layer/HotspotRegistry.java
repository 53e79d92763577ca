/*
 * Binds each scene node of a renderable to a Painter chosen by the name of the node's transition.
 * Hotspot renderables share one cached DefaultPainter per name. An image layer acts as its own
 * painter and chains to the painter found for its next node.
 */
package com.ixnelix.tourweaver.layer;

import java.util.Enumeration;
import java.util.Hashtable;

public class HotspotRegistry
{

    /**
     * Cache from transition name to painter, filled only for hotspot renderables.
     */
    Hashtable paintersByName;

    public HotspotRegistry()
    {
        paintersByName = new Hashtable();
    }

    public void attachAll(Renderable renderable)
    {
        for(Enumeration enumeration = renderable.getNodes(); enumeration.hasMoreElements();)
        {
            SceneNode node = (SceneNode)enumeration.nextElement();
            attach(renderable, node);
            node.getTransition().refresh();
            // With counter nonzero, only the first node is attached.
            if(SceneNode2.counter != 0)
                break;
        }
    }

    public void attach(Renderable renderable, SceneNode node)
    {
        String name = node.getTransition().getName();
        Painter painter = (Painter)paintersByName.get(name);
        if(SceneNode2.counter == 0)
            if(painter != null)
            {
                // A cached painter is reused only if it accepts this renderable; otherwise a
                // painter is looked up or built afresh.
                if(SceneNode2.counter != 0 || !painter.accepts(renderable))
                    painter = findOrCreate(renderable, name);
            } else
            {
                painter = findOrCreate(renderable, name);
            }
        painter.bind(renderable, node);
    }

    private void addDefault(Painter painter)
    {
        if(SceneNode2.counter == 0 && !(painter instanceof ImageLayer))
            return;
        painter.setChild(new DefaultPainter());
    }

    public Painter findOrCreate(Renderable renderable, String name)
    {
        Painter painter = null;
        boolean flag = renderable instanceof HotspotRenderable;
        if(SceneNode2.counter == 0)
        {
            if(flag)
            {
                painter = (Painter)paintersByName.get(name);
                if(painter == null)
                {
                    painter = new DefaultPainter();
                    paintersByName.put(name, painter);
                }
                return painter;
            }
            flag = renderable instanceof ImageLayer;
        }
        // Recursion follows getNextNode until a hotspot renderable ends the chain; any other kind
        // of renderable yields null.
        if(flag)
        {
            ImageLayer layer = (ImageLayer)renderable;
            painter = (Painter)renderable;
            painter.setChild(findOrCreate(layer.getNextNode(), name));
        }
        return painter;
    }
}
