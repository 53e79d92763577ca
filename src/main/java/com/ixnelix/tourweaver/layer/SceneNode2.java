/*
 * Acts both as a renderable, holding scene nodes in items, and as a component node, holding Region
 * children. The static counter is read across the package to choose between branches, and here a
 * nonzero value cuts loops short. Nodes added through addNode get this object as their renderable.
 * clear resets each region and then empties both lists.
 */
package com.ixnelix.tourweaver.layer;

import com.ixnelix.tourweaver.display.ComponentNode;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

public class SceneNode2 implements Renderable, ComponentNode
{

    protected String name;
    /**
     * Region children; getChildren and enumerateChildren both enumerate this same list.
     */
    protected Vector children;
    protected String path;
    protected int index;
    protected Vector items;
    /**
     * Shared by all instances and read by Glide, TimedTransition and HotspotRegistry to choose
     * between code paths.
     */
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
            // With counter nonzero, clear returns after resetting the first region, so children is
            // not emptied.
            if(counter != 0)
                return;
        }
        children.removeAllElements();
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void addChild(ComponentNode node)
    {
        // Nodes that are not Regions are ignored.
        if(node instanceof Region)
            addChild((Region)node);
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

    public void setBackgroundImage(Image image, String key)
    {
        for(int i = 0; i < children.size(); i++)
        {
            Region region = (Region)children.elementAt(i);
            // The check comes before forwarding, so with a nonzero counter no region receives the
            // image.
            if(counter != 0)
                break;
            if(region instanceof ComponentNode)
                ((ComponentNode)region).setBackgroundImage(image, key);
        }

    }

    public void handleEvent(String name, String value)
    {
    }

    public void removeChild(ComponentNode node)
    {
        children.removeElement(node);
    }

    public ComponentNode findChild(String name)
    {
        // Returns the first region whose description equals name and that is also a component
        // node; a null name or no match gives null.
        if(name == null)
            return null;
        for(int i = 0; i < children.size(); i++)
        {
            Region region = (Region)children.elementAt(i);
            String description = region.getDescription();
            if(counter != 0)
                break;
            if(description != null && description.equals(name) && (region instanceof ComponentNode))
                return (ComponentNode)region;
        }
        return null;
    }

    public void loadImage(String path, int index)
    {
        this.path = path;
        this.index = index;
    }

    public String getPath()
    {
        return path;
    }

    public int getIndex()
    {
        return index;
    }

    public void addNode(SceneNode node)
    {
        Vector nodes = items;
        SceneNode added = node;
        if(counter == 0)
        {
            // Duplicates are skipped only when counter is zero; each node that is added is pointed
            // back at this renderable.
            if(nodes.contains(added))
                return;
            nodes = items;
            added = node;
        }
        nodes.addElement(added);
        node.setRenderable(this);
    }

    public Enumeration getNodes()
    {
        return items.elements();
    }

    public void removeNode(SceneNode node)
    {
        items.removeElement(node);
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

}
