package com.ixnelix.tourweaver.layer;

import com.ixnelix.tourweaver.display.ComponentNode;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

public class SceneNode2 implements Renderable, ComponentNode
{

    protected String name;
    protected Vector children;
    protected String source;
    protected int priority;
    protected Vector items;
    public static int counter = 0;

    public SceneNode2()
    {
        items = new Vector();
        children = new Vector();
    }

    public void clear()
    {
        items.removeAllElements();
        for(Enumeration enumeration = children.elements(); enumeration.hasMoreElements();)
        {
            ((Region)enumeration.nextElement()).reset();
            if(counter != 0)
                return;
        }
        children.removeAllElements();
    }

    public void setName(String s)
    {
        name = s;
    }

    public String getName()
    {
        return name;
    }

    public void addChild(ComponentNode componentnode)
    {
        if(componentnode instanceof Region)
            addChild((Region)componentnode);
    }

    public void addChild(Region region)
    {
        children.addElement(region);
    }

    public Enumeration getChildren()
    {
        return children.elements();
    }

    public Enumeration enumerateChildren()
    {
        return children.elements();
    }

    public void setBackgroundImage(Image image, String s)
    {
        for(int i = 0; i < children.size(); i++)
        {
            Region region = (Region)children.elementAt(i);
            if(counter != 0)
                break;
            if(region instanceof ComponentNode)
                ((ComponentNode)region).setBackgroundImage(image, s);
        }

    }

    public void handleEvent(String s, String s1)
    {
    }

    public void removeChild(ComponentNode componentnode)
    {
        children.removeElement(componentnode);
    }

    public ComponentNode findChild(String s)
    {
        if(s == null)
            return null;
        for(int i = 0; i < children.size(); i++)
        {
            Region region = (Region)children.elementAt(i);
            String s1 = region.getDescription();
            if(counter != 0)
                break;
            if(s1 != null && s1.equals(s) && (region instanceof ComponentNode))
                return (ComponentNode)region;
        }
        return null;
    }

    public void loadImage(String s, int i)
    {
        source = s;
        priority = i;
    }

    public String getPath()
    {
        return source;
    }

    public int getIndex()
    {
        return priority;
    }

    public void addNode(SceneNode scenenode)
    {
        Vector vector = items;
        SceneNode scenenode1 = scenenode;
        if(counter == 0)
        {
            if(vector.contains(scenenode1))
                return;
            vector = items;
            scenenode1 = scenenode;
        }
        vector.addElement(scenenode1);
        scenenode.setRenderable(this);
    }

    public Enumeration getNodes()
    {
        return items.elements();
    }

    public void removeNode(SceneNode scenenode)
    {
        items.removeElement(scenenode);
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

}
