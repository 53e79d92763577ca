/*
 * Tests for the skin widgets. Each test parses an XML skin with XmlParser, commits it through a
 * SkinSession whose host is this test, and then inspects the root panel it returns. Commands
 * passed to inputScript are recorded in scripts, and registered panels are attached to one shared
 * TooltipController. Tests that need real pointer input show the root in a Frame and drive it with
 * a Robot, using offsets from the root's screen origin. Other tests call paint or
 * processMouseEvent directly. After each test, close disposes of the tooltips and any frame.
 */
package com.ixnelix.tourweaver.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixnelix.tourweaver.ScriptHost;
import com.ixnelix.tourweaver.display.SkinSession;
import com.ixnelix.tourweaver.layer.SceneNode2;
import com.ixnelix.tourweaver.util.XmlParser;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** The widgets as a skin builds them; the ones that show on screen in a window, driven by a Robot. */
public class WidgetTest implements ScriptHost {
	/**
	 * Commands in the order the host received them; tests compare its toString, such as
	 * "[high()]", or its last element.
	 */
	Vector scripts = new Vector();
	/**
	 * Shared by every registered panel; tests read its tooltip field and call mousePressed on it
	 * directly.
	 */
	TooltipController tooltips = new TooltipController();
	Frame frame;
	Robot robot;
	/**
	 * Screen position of the shown root's top-left corner, set by show; move and click add it to
	 * root-relative coordinates.
	 */
	Point origin;

	public void inputScript(String script) {
		scripts.addElement(script);
	}

	public void registerComponent(InteractivePanel panel) {
		tooltips.attach(panel);
	}

	/**
	 * Parses the text as UTF-8 and commits a session with this test as host, so commands reach
	 * scripts and registrations reach tooltips, then returns the root without showing it.
	 */
	InteractivePanel build(String config) throws Exception {
		XmlParser parser = new XmlParser();
		parser.parse(new ByteArrayInputStream(config.getBytes("UTF-8")));
		SkinSession session = new SkinSession(parser, null);
		session.setHost(this);
		session.commit();
		return session.getRoot();
	}

	InteractivePanel show(String config) throws Exception {
		InteractivePanel root = build(config);
		frame = new Frame();
		// A null layout lets the root keep the bounds its XML gives it.
		frame.setLayout(null);
		frame.setSize(500, 400);
		frame.add(root);
		frame.setVisible(true);
		robot = new Robot();
		robot.setAutoDelay(20);
		// Waiting for idle and then 200 ms lets the frame appear first, because
		// getLocationOnScreen throws IllegalComponentStateException on a component that is not
		// showing.
		robot.waitForIdle();
		Thread.sleep(200);
		origin = root.getLocationOnScreen();
		return root;
	}

	/**
	 * The coordinates are relative to the root; the idle wait and 50 ms pause let enter and exit
	 * events be handled before the caller asserts.
	 */
	void move(int x, int y) throws InterruptedException {
		robot.mouseMove(origin.x + x, origin.y + y);
		robot.waitForIdle();
		Thread.sleep(50);
	}

	/**
	 * The button is an InputEvent mask such as BUTTON1_DOWN_MASK or BUTTON3_DOWN_MASK, which is
	 * what Robot.mousePress takes.
	 */
	void click(int x, int y, int button) throws InterruptedException {
		move(x, y);
		robot.mousePress(button);
		robot.mouseRelease(button);
		robot.waitForIdle();
		Thread.sleep(100);
	}

	@After
	public void close() {
		// Runs after every test; frame stays null in tests that only build.
		tooltips.dispose();
		if (frame != null)
			frame.dispose();
	}

	/**
	 * Steps the enumeration index times and returns the next child; with too few children,
	 * nextElement throws NoSuchElementException.
	 */
	static Object item(InteractivePanel container, int index) {
		Enumeration children = container.children();
		for (int i = 0; i < index; i++)
			children.nextElement();
		return children.nextElement();
	}

	/** The menu, other than the given one, whose popup the root shows. */
	static MenuPanel submenuIn(InteractivePanel root, MenuPanel menu) {
		// Scans in component order and returns the first match, or null when only the given menu's
		// popup is open; a popup holding something other than a MenuPanel would fail the cast.
		for (int i = 0; i < root.getComponentCount(); i++)
			if (root.getComponent(i) instanceof PopupPanel && ((PopupPanel) root.getComponent(i)).getComponent(0) != menu)
				return (MenuPanel) ((PopupPanel) root.getComponent(i)).getComponent(0);
		return null;
	}

	static BufferedImage paint(Component component) {
		// The BufferedImage constructor throws IllegalArgumentException if the component's width
		// or height is zero.
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		component.paint(image.getGraphics());
		return image;
	}

	/**
	 * Counts pure black pixels in the leftmost width columns over the full height; tests use 10
	 * columns, where a toggled button's check shows black.
	 */
	static int blackPixels(BufferedImage image, int width) {
		int count = 0;
		for (int x = 0; x < width; x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == 0)
					count++;
		return count;
	}

	/**
	 * A 400 by 300 bar with a toggleable Turn button at 10,10, a Plain button at 100,10 and a
	 * menu; the menu's items are First, a separator at index 1 and the More trigger at index 2.
	 */
	static final String BAR = "<ImageContainer><bounds>0,0,400,300</bounds>\n"
			+ "<LabelButton><bounds>10,10,80,24</bounds><label>Turn</label><toggleable>true</toggleable>"
			+ "<command>autoPanScene(1,0,0)</command><listener>Turns the view</listener></LabelButton>\n"
			+ "<LabelButton><bounds>100,10,80,24</bounds><label>Plain</label><command>plain()</command></LabelButton>\n"
			+ "<MenuPanel>Menu<LabelButton><label>First</label><command>first()</command></LabelButton>"
			+ "<Separator></Separator><MenuPanel>More<LabelButton><label>Deep</label><command>deep()</command></LabelButton>"
			+ "</MenuPanel></MenuPanel></ImageContainer>";

	@Test
	public void aButtonSendsItsCommandFlipsItsCheckAndFollowsThePointer() throws Exception {
		InteractivePanel root = show(BAR);
		LabelButton turn = (LabelButton) item(root, 0);
		LabelButton plain = (LabelButton) item(root, 1);
		// Starting outside both buttons makes the next move a fresh entry into Turn.
		move(200, 200);
		move(30, 20);
		assertEquals(LabelButton.highlightColor, turn.getBackground());
		assertEquals(0, blackPixels(paint(turn), 10));
		click(30, 20, InputEvent.BUTTON1_DOWN_MASK);
		assertEquals("[autoPanScene(1,0,0)]", scripts.toString());
		assertTrue(blackPixels(paint(turn), 10) > 0);
		// A second click on a toggleable button clears the check again.
		click(30, 20, InputEvent.BUTTON1_DOWN_MASK);
		assertEquals(0, blackPixels(paint(turn), 10));
		// Clicking Plain moves the highlight to it, and Plain, which is not toggleable, draws no
		// check.
		click(120, 20, InputEvent.BUTTON1_DOWN_MASK);
		assertEquals("plain()", scripts.lastElement());
		assertEquals(0, blackPixels(paint(plain), 10));
		assertEquals(LabelButton.normalColor, turn.getBackground());
		assertEquals(LabelButton.highlightColor, plain.getBackground());
	}

	@Test
	public void aContainerKeepsItsPanelsInLayerOrderPaintsThemAndFeedsThemEvents() throws Exception {
		NodeContainer root = (NodeContainer) build("<NodeContainer><bounds>0,0,200,100</bounds>"
				+ "<LabelButton><bounds>0,0,60,40</bounds><background>0xff0000</background><command>low()</command></LabelButton>"
				+ "<LabelButton><bounds>30,0,60,40</bounds><zoom>2</zoom><background>0x0000ff</background><command>high()</command></LabelButton>"
				+ "<LabelButton><bounds>100,0,60,40</bounds><zoom>1</zoom><background>0x00ff00</background><command>middle()</command></LabelButton>"
				+ "</NodeContainer>");
		// Panels come out highest zoom first: high at 2, middle at 1, then low with no zoom given,
		// at 0.
		Enumeration panels = root.panels();
		LabelButton high = (LabelButton) panels.nextElement();
		assertEquals(2, high.getZoom());
		assertEquals(1, ((InteractivePanel) panels.nextElement()).getZoom());
		LabelButton low = (LabelButton) panels.nextElement();
		assertEquals(0, low.getZoom());

		BufferedImage shown = paint(root);
		assertEquals(0xff0000, shown.getRGB(10, 10) & 0xffffff);
		// At x 40 low (0 to 60) and high (30 to 90) overlap, and high's blue is painted over low's
		// red.
		assertEquals(0x0000ff, shown.getRGB(40, 10) & 0xffffff);
		assertEquals(0x00ff00, shown.getRGB(110, 10) & 0xffffff);

		// the panel on top takes the press and release where two overlap
		root.processMouseEvent(new MouseEvent(root, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 40, 10, 1, false));
		root.processMouseEvent(new MouseEvent(root, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 40, 10, 1, false));
		assertEquals("[high()]", scripts.toString());

		// a drag goes to the panel pressed, even over one above it
		Vector dragged = new Vector();
		low.addMouseMotionListener(new MouseAdapter() {
			public void mouseDragged(MouseEvent e) {
				dragged.addElement(e.getPoint());
			}
		});
		// Low sits at 0,0, so the drag point 50,20 reaches it unchanged even though high lies
		// under the pointer.
		root.processMouseEvent(new MouseEvent(root, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 10, 10, 1, false));
		root.processMouseMotionEvent(new MouseEvent(root, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 50, 20, 1, false));
		assertEquals("[java.awt.Point[x=50,y=20]]", dragged.toString());
		// The release at 120,20 lands on middle and runs its command, even though the press was on
		// low.
		root.processMouseEvent(new MouseEvent(root, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 120, 20, 1, false));
		assertEquals("middle()", scripts.lastElement());
	}

	@Test
	public void aContextMenuOpensAtThePointerWithItsSubmenuAndClosesOnAnItem() throws Exception {
		InteractivePanel root = show(BAR);
		MenuPanel menu = (MenuPanel) root.getOverlay();
		assertSame(menu, root.getMenu());
		// A right click at 50,100 inside the root opens the root's menu with its popup's top-left
		// at that point.
		click(50, 100, InputEvent.BUTTON3_DOWN_MASK);
		assertTrue(menu.popupPanel.isShowing());
		assertEquals(new Point(50, 100), menu.popupPanel.getLocation());
		assertSame(root, menu.popupPanel.getParent());

		// the submenu's trigger, below the first item and the separator, opens it beside the trigger
		LabelButton trigger = (LabelButton) menu.getComponent(2);
		Rectangle at = trigger.getBounds();
		// The pointer goes 10 pixels into the trigger at half its height; the submenu's left edge
		// is then the trigger's x plus its preferred width, and its top is level with the trigger.
		move(50 + at.x + 10, 100 + at.y + at.height / 2);
		MenuPanel submenu = submenuIn(root, menu);
		assertTrue(submenu.popupPanel.isShowing());
		assertEquals(50 + at.x + trigger.getPreferredSize().width, submenu.popupPanel.getX());
		assertEquals(100 + at.y, submenu.popupPanel.getY());

		// releasing its item runs the command and closes the whole menu through the host two levels up
		Point deep = submenu.popupPanel.getLocation();
		// 20,10 from the submenu's corner falls on its only item, Deep.
		click(deep.x + 20, deep.y + 10, InputEvent.BUTTON1_DOWN_MASK);
		assertEquals("[deep()]", scripts.toString());
		assertFalse(menu.popupPanel.isVisible());
		assertFalse(submenu.popupPanel.isVisible());

		// the left button hides the menu
		click(50, 100, InputEvent.BUTTON3_DOWN_MASK);
		assertTrue(menu.popupPanel.isVisible());
		// 300,250 is outside every popup.
		click(300, 250, InputEvent.BUTTON1_DOWN_MASK);
		assertFalse(menu.popupPanel.isVisible());

		// a panel with no menu of its own takes a press of either button quietly
		NodeContainer group = (NodeContainer) build("<NodeContainer><bounds>0,0,50,50</bounds></NodeContainer>");
		// These two calls assert nothing; they pass as long as neither press throws.
		tooltips.mousePressed(new MouseEvent(group, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 5, 5, 1, false));
		tooltips.mousePressed(new MouseEvent(group, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, true));
	}

	@Test
	public void menusOpenLeftAndUpWhereTheyWouldLeaveTheContainer() throws Exception {
		InteractivePanel root = show(BAR);
		MenuPanel menu = (MenuPanel) root.getOverlay();
		// At 390,299, near the bar's bottom-right corner, the popup instead ends at the pointer:
		// with a width of 80, x would be 310.
		click(390, 299, InputEvent.BUTTON3_DOWN_MASK);
		Rectangle shown = menu.popupPanel.getBounds();
		assertEquals(390 - shown.width, shown.x);
		assertEquals(299 - shown.height, shown.y);

		LabelButton trigger = (LabelButton) menu.getComponent(2);
		// The submenu also opens left of its trigger, with its bottom level with the trigger's
		// bottom, found from the trigger's y plus its preferred height.
		move(shown.x + trigger.getX() + 10, shown.y + trigger.getY() + 5);
		MenuPanel submenu = submenuIn(root, menu);
		Rectangle beside = submenu.popupPanel.getBounds();
		assertEquals(shown.x + trigger.getX() - beside.width, beside.x);
		assertEquals(shown.y + trigger.getY() - beside.height + trigger.getPreferredSize().height, beside.y);
	}

	@Test
	public void aSeparatorDrawsItsLine() throws Exception {
		// Building alone is enough here, since the separator is painted off screen.
		InteractivePanel root = build(BAR);
		Separator separator = (Separator) ((MenuPanel) root.getOverlay()).getComponent(1);
		BufferedImage line = paint(separator);
		// At mid-width, row 0 is the shadow color and row 1 the light color.
		assertEquals(LabelButton.shadowColor.getRGB(), line.getRGB(line.getWidth() / 2, 0));
		assertEquals(LabelButton.lightColor.getRGB(), line.getRGB(line.getWidth() / 2, 1));
	}

	@Test
	public void aTooltipShowsAfterAPauseNearThePointerAndHides() throws Exception {
		show(BAR);
		TooltipPanel tip = tooltips.tooltip;
		move(200, 200);
		// The pointer enters Turn, which has listener text; at 300 ms no tip shows, but by 700 ms
		// one does.
		move(30, 20);
		Thread.sleep(300);
		assertFalse(tip.isVisible());
		Thread.sleep(400);
		assertTrue(tip.isShowing());
		Point at = tip.getLocationOnScreen();
		// The tip sits at the pointer's x and 16 pixels below its y, allowing 2 pixels either way.
		assertEquals(origin.x + 30, at.x, 2);
		assertEquals(origin.y + 36, at.y, 2);

		move(200, 200);
		assertFalse(tip.isVisible());
		move(30, 20);
		Thread.sleep(700);
		assertTrue(tip.isVisible());
		// Pressing a button hides a tip that is showing.
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(50);
		assertFalse(tip.isVisible());
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

		// a panel with no tooltip shows none
		move(120, 20);
		Thread.sleep(700);
		assertFalse(tip.isVisible());

		// Passing through the gap at 95 and back into Turn at 40,25 starts a new pause; after 4
		// seconds more, the tip has hidden by itself.
		move(95, 20);
		move(40, 25);
		Thread.sleep(700);
		assertTrue(tip.isVisible());
		Thread.sleep(4000);
		assertFalse(tip.isVisible());
	}

	@Test
	public void anImageContainerDrawsItsImagesAndKeepsARightChildAtItsEdge() throws Exception {
		ImageContainer bar = (ImageContainer) build("<ImageContainer><bounds>0,0,100,20</bounds>"
				+ "<LabelButton><bounds>0,2,30,16</bounds><name></name></LabelButton></ImageContainer>");
		// The child with an empty name is placed 8 pixels in from the right edge: 100 - 30 - 8 =
		// 62.
		assertEquals(100 - 30 - 8, ((Component) item(bar, 0)).getX());
		// bounds given after the children still keep the right child at the edge, past a child with no name or no panel
		ImageContainer late = (ImageContainer) build("<ImageContainer><LabelButton><bounds>0,2,30,16</bounds></LabelButton>"
				+ "<LabelButton><bounds>0,2,30,16</bounds><name></name></LabelButton><bounds>0,0,100,20</bounds></ImageContainer>");
		assertEquals(100 - 30 - 8, ((Component) item(late, 1)).getX());
		// After adding a SceneNode2 and widening to 120, the named child moves to 120 - 30 - 8 =
		// 82.
		late.addChild(new SceneNode2());
		late.setBounds(0, 0, 120, 20);
		assertEquals(120 - 30 - 8, ((Component) item(late, 1)).getX());

		// the key "" reaches the left, stretched centre and right images: red on the left half, blue on the right
		BufferedImage halves = new BufferedImage(8, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 20; y++)
				halves.setRGB(x, y, x < 4 ? 0xff0000 : 0x0000ff);
		bar.setBackgroundImage(halves, "");
		// This all-black image is stored under another key, and none of its black appears in the
		// checks below.
		bar.setBackgroundImage(new BufferedImage(8, 20, BufferedImage.TYPE_INT_RGB), "other");
		BufferedImage shown = new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB);
		bar.paint(shown.getGraphics());
		// The left image covers x 0 to 7; the stretched centre splits near x 50; the right image
		// covers 92 to 99, which puts its red at 94 and its blue at 98.
		assertEquals(0xff0000, shown.getRGB(2, 1) & 0xffffff);
		assertEquals(0x0000ff, shown.getRGB(6, 1) & 0xffffff);
		assertEquals(0xff0000, shown.getRGB(20, 1) & 0xffffff);
		assertEquals(0x0000ff, shown.getRGB(80, 1) & 0xffffff);
		assertEquals(0xff0000, shown.getRGB(94, 1) & 0xffffff);
		assertEquals(0x0000ff, shown.getRGB(98, 1) & 0xffffff);
	}
}
