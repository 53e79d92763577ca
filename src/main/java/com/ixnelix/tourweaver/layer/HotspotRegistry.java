package com.ixnelix.tourweaver.layer;

import java.util.Enumeration;
import java.util.Hashtable;

public class HotspotRegistry
{

    Hashtable nodesByName;

    public HotspotRegistry()
    {
        nodesByName = new Hashtable();
    }

    public void attachAll(Renderable renderable)
    {
        for(Enumeration enumeration = renderable.getNodes(); enumeration.hasMoreElements();)
        {
            SceneNode scenenode = (SceneNode)enumeration.nextElement();
            attach(renderable, scenenode);
            scenenode.getTransition().refresh();
            if(SceneNode2.counter != 0)
                break;
        }
    }

    public void attach(Renderable renderable, SceneNode scenenode)
    {
        String s = scenenode.getTransition().getName();
        Painter painter = (Painter)nodesByName.get(s);
        if(SceneNode2.counter == 0)
            if(painter != null)
            {
                if(SceneNode2.counter != 0 || !painter.accepts(renderable))
                    painter = findOrCreate(renderable, s);
            } else
            {
                painter = findOrCreate(renderable, s);
            }
        painter.bind(renderable, scenenode);
    }

    private void addDefault(Painter painter)
    {
        if(SceneNode2.counter == 0 && !(painter instanceof ImageLayer))
            return;
        painter.setChild(new DefaultPainter());
    }

    public Painter findOrCreate(Renderable renderable, String s)
    {
        Painter painter = null;
        boolean flag = renderable instanceof HotspotRenderable;
        if(SceneNode2.counter == 0)
        {
            if(flag)
            {
                painter = (Painter)nodesByName.get(s);
                if(painter == null)
                {
                    painter = new DefaultPainter();
                    nodesByName.put(s, painter);
                }
                return painter;
            }
            flag = renderable instanceof ImageLayer;
        }
        if(flag)
        {
            ImageLayer imagelayer = (ImageLayer)renderable;
            painter = (Painter)renderable;
            painter.setChild(findOrCreate(imagelayer.getNextNode(), s));
        }
        return painter;
    }
}
