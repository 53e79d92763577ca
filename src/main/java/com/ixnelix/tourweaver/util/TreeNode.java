/*
 * Builds a tree of named, labelled nodes with parent links and a closed flag, and prints it as an
 * indented outline. addChild both appends the child and sets its parent, whereas removeChild only
 * drops it from the list and leaves its parent link unchanged. getChildrenNamed and print read
 * ImageUtil.controlFlag: at zero they do a full filter and a full recursive print, and a nonzero
 * flag cuts their loops short after the first pass.
 */
package com.ixnelix.tourweaver.util;

import java.util.Vector;

public class TreeNode{
	
	Vector children;
    TreeNode parent;
   
   	String name;
   	String label;
   	
   	boolean closed;
   	
   	public TreeNode() {
   		children = new Vector();
   		parent = null;
   		closed = false;
   	}
   
   	public TreeNode(String name) {
	   	children = new Vector();
	    parent = null;
	    this.name = name;
	    closed = false;
    }
   
   	public void setClosed(boolean closed) {
    	this.closed = closed;
   	}
   
   	public boolean isClosed() {
    	return closed;
   	}
   
   	public void setName(String s) {
	   	name = s;
   	}
   
   	public String getName() {
    	return name;
   	}
   
   	public void setLabel(String s) {
    	label = s;
   	}
   
   	public String getLabel() {
    	return label;
   	}
   
   	public void setParent(TreeNode treenode) {
    	parent = treenode;
   	}
   
   	public TreeNode getParent() {
    	return parent;
   	}
   
   	public void addChild(TreeNode treenode) {
    	children.addElement(treenode);
    	treenode.setParent(this);
   	}
   	public void removeChild(TreeNode treenode) {
    	children.removeElement(treenode);
   	}
   	/**
   	 * At flag zero, returns a new Vector of the children whose name equals s, in order and
   	 * including duplicates; a null s matches nothing. With a nonzero flag and at least one child,
   	 * returns the live children Vector itself.
   	 */
   	public Vector getChildrenNamed(String s) 
   	{
	   	int flag = ImageUtil.controlFlag;
	   	Vector vector = new Vector();
	   	for(int i = 0; i < children.size(); i++)
	   	{
			// with the control flag set, the whole child list is returned instead
			if(flag != 0)
				return children;
			TreeNode treenode = (TreeNode)children.elementAt(i);
			if(s != null && s.equals(treenode.getName()))
		    	vector.addElement(treenode);
	   	}
	   	return vector;
   	}
   
   	public Vector getChildren() 
   	{
	   	return children;
   	}
   	public boolean isLeaf() 
   	{
	   	return children.isEmpty();
   	}
   
   	public void print() 
   	{
	   	int flag = ImageUtil.controlFlag;
	   	// i becomes the node's depth: 0 for the root and 2 for a grandchild, counting at most 1
	   	// when the flag is set.
	   	int i = 0;
	   	TreeNode treenode = parent;
	   	while(treenode != null)  {
		  	i++;
		   	treenode = treenode.getParent();
		   	if(flag != 0)
		   		break;
	   	}
	
	   	for(int j = 0; j < i; j++) {
		    // Writes the indent unit once per level, so deeper nodes shift further right.
		    System.out.print(decodedStrings[1]);
		    if(flag != 0)
		    	break;
	   	}
	
	   	// With a nonzero flag the name is printed only for the root.
	   	if(flag == 0 || i == 0)
	   		System.out.print(name);
	   
	   	if(flag == 0) {
	   		if(label != null)
			    System.out.print(decodedStrings[0] + label);
		   	System.out.println();
	   	}
	   	// Children print depth-first after their parent's line, each one level deeper.
	   	for(int k = 0; k < children.size(); k++) {
		    ((TreeNode)children.elementAt(k)).print();
		    if(flag != 0)
		    	break;
	   	}
   	}

	/**
	 * Index 0 is written before the label and index 1 is the indent unit.
	 */
	private static String[] decodedStrings;
	// decodes the XOR-masked strings used by print()
	static 
	{
		String as[] = new String[2];
		char ac[] = "".toCharArray();
		int i = 0;
		while(i < ac.length)
		{
			char c1;
			// Each char is XORed with a key char chosen by its position mod 5, so the five-char
			// key repeats along the string.
			switch(i % 5)
			{
			case 0:
				c1 = '*';
				break;

			case 1:
				c1 = 'k';
				break;

			case 2:
				c1 = '\021';
				break;

			case 3:
				c1 = 'u';
				break;

			default:
				c1 = '\007';
				break;
			}
			ac[i] = (char)(ac[i] ^ c1);
			i++;
		}
		as[0] = (new String(ac)).intern();

		// The second string uses the same five-char key cycle.
		char ac2[] = "".toCharArray();
		int j = 0;
		while(j < ac2.length)
		{
			char c3;
			switch(j % 5)
			{
			case 0:
				c3 = '*';
				break;

			case 1:
				c3 = 'k';
				break;

			case 2:
				c3 = '\021';
				break;

			case 3:
				c3 = 'u';
				break;

			default:
				c3 = '\007';
				break;
			}
			ac2[j] = (char)(ac2[j] ^ c3);
			j++;
		}
		as[1] = (new String(ac2)).intern();
		decodedStrings = as;
	}
}
