/*
 * Feeds XmlParser text from strings and checks the TreeNode tree it builds: each element's name,
 * its label (its own text), its children and whether it is a leaf. parse returns the parser's
 * root, or null when the stream held no element.
 */
package com.ixnelix.tourweaver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class XmlParserTest {
	static TreeNode parse(String text) throws Exception {
		XmlParser parser = new XmlParser();
		parser.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
		return parser.getRoot();
	}

	static TreeNode child(TreeNode node, int index) {
		return (TreeNode) node.getChildren().elementAt(index);
	}

	@Test
	public void readsNestedElementsWithTheirTextSkippingComments() throws Exception {
		TreeNode root = parse("<?xml version=\"1.0\"?>\n# a comment <gone>x</gone>\n<tour>\n"
				+ "  <scene>hills /* a block <gone>y</gone> */\n    <file>example/hills.jpg</file>\n  </scene>\n"
				+ "  <scene><file>sea.jpg</file></scene>\n</tour>\n");
		assertEquals("tour", root.getName());
		assertEquals(2, root.getChildren().size());
		TreeNode first = child(root, 0);
		assertEquals("scene", first.getName());
		assertEquals("hills", first.getLabel());
		assertEquals(1, first.getChildren().size());
		assertEquals("example/hills.jpg", child(first, 0).getLabel());
		assertTrue(child(first, 0).isLeaf());
		assertEquals("sea.jpg", child(child(root, 1), 0).getLabel());
		assertEquals(2, root.getChildrenNamed("scene").size());
	}

	@Test
	public void unescapesItsText() throws Exception {
		assertEquals("a\tb\u00e9", parse("<t>a\\tb\\u00e9</t>").getLabel());
		assertEquals("folder\\", parse("<t>folder\\</t>").getLabel());
	}

	/** A self-closing element is closed at once, and a closing tag closes the newest open element of its name. */
	@Test
	public void closesSelfClosingElementsAndNestedNamesakesInTurn() throws Exception {
		// The inner </menu> closes Inner and the outer one closes Outer, so <after> lands as the
		// third child of skin; skin has no text of its own, so its label is null.
		TreeNode root = parse("<skin><Separator/><menu>Outer<menu>Inner<item>a</item></menu></menu><after>b</after></skin>");
		assertNull(root.getLabel());
		assertEquals(3, root.getChildren().size());
		assertEquals("Separator", child(root, 0).getName());
		assertTrue(child(root, 0).isLeaf());
		TreeNode outer = child(root, 1);
		assertEquals("Outer", outer.getLabel());
		assertEquals("Inner", child(outer, 0).getLabel());
		assertEquals("b", child(root, 2).getLabel());
	}

	@Test
	public void anEmptyStreamHasNoRoot() throws Exception {
		// An empty stream gives no root, so getRoot returns null.
		assertNull(parse(""));
	}
}
