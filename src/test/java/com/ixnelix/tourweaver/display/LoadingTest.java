/*
 * Drives SkinManager against files in a fresh temporary folder, with the test object as its
 * listener, its action and the sessions' script host. Each callback appends a word to told, and
 * each panel that a session registers is kept in registered. A test writes a file, calls loadSkin
 * and compares the recorded words: "config" then "loaded" for a zip or XML skin, "object" for an
 * image, and nothing for a missing file or a pack. updateConfig hands the session this test as
 * host, which is how panels reach registerComponent.
 */
package com.ixnelix.tourweaver.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnelix.tourweaver.CommunicationAction;
import com.ixnelix.tourweaver.Listener;
import com.ixnelix.tourweaver.ScriptHost;
import com.ixnelix.tourweaver.widget.ImageContainer;
import com.ixnelix.tourweaver.widget.InteractivePanel;
import com.ixnelix.tourweaver.widget.LabelButton;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;

public class LoadingTest implements Listener, CommunicationAction, ScriptHost {
	/**
	 * A '#' comment line, then a 200x40 ImageContainer holding one LabelButton whose command is
	 * loadScene(b.jpg,0).
	 */
	static final String CONFIG = "# a skin\n<ImageContainer>\n  <bounds>0,0,200,40</bounds>\n"
			+ "  <LabelButton><bounds>4,4,60,24</bounds><label>Go</label><command>loadScene(b.jpg,0)</command></LabelButton>\n"
			+ "</ImageContainer>\n";

	File folder;
	SkinManager manager;
	SkinSession session;
	Vector told = new Vector();
	Vector registered = new Vector();

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("skin").toFile();
		manager = new SkinManager();
		// The folder's file URI is the base path, so the names given to loadSkin resolve inside
		// it.
		manager.setPath(folder.toURI().toString());
		manager.addListener(this);
		manager.addAction(this);
	}

	static byte[] png(int width, int height, int rgb) throws Exception {
		// Encodes a width-by-height image of one colour as PNG bytes.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	void write(String name, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		out.write(data);
		out.close();
	}

	@Test
	public void aZipSkinBuildsTheConfiguredTreeWithItsImages() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// the bar's image comes before the configuration; its key "" is the one ImageContainer asks for
		out.putNextEntry(new ZipEntry("images/.png"));
		out.write(png(8, 40, 0x3366cc));
		out.putNextEntry(new ZipEntry("skin.xml"));
		out.write(CONFIG.getBytes("UTF-8"));
		out.close();
		write("skin.zip", zip.toByteArray());

		manager.loadSkin("skin.zip");
		// Only the first and last callbacks are compared, so other callbacks may come between
		// "config" and "loaded".
		assertEquals("config, loaded", told.elementAt(0) + ", " + told.lastElement());
		assertTrue(session == manager.getSession());
		InteractivePanel root = session.getRoot();
		assertTrue(root instanceof ImageContainer);
		assertEquals(new Rectangle(0, 0, 200, 40), root.getBounds());
		Enumeration children = ((ImageContainer) root).children();
		LabelButton button = (LabelButton) children.nextElement();
		assertEquals("loadScene(b.jpg,0)", button.getCommand());
		assertEquals(new Rectangle(4, 4, 60, 24), button.getBounds());
		assertTrue(registered.contains(root) && registered.contains(button));

		BufferedImage shown = new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB);
		root.paint(shown.getGraphics());
		// The 8-pixel-wide bar image shows both at x 2 and at x 100, so painting spreads it across
		// the root's full 200-pixel width.
		assertEquals(0x3366cc, shown.getRGB(2, 20) & 0xffffff);
		assertEquals(0x3366cc, shown.getRGB(100, 2) & 0xffffff);
	}

	@Test
	public void anXmlConfigAloneGivesASessionAndTellsTheSkinLoaded() throws Exception {
		write("skin.xml", CONFIG.getBytes("UTF-8"));
		manager.loadSkin("skin.xml");
		assertEquals("[config, loaded]", told.toString());
		assertTrue(session.getRoot() instanceof ImageContainer);
	}

	@Test
	public void anImageReachesTheListenerWithItsSize() throws Exception {
		byte[] image = png(64, 32, 0xff0000);
		write("pano.png", image);
		manager.loadSkin("pano.png");
		// An image file gives one object callback with its path and no session; updateObject
		// checks the 64x32 size.
		assertEquals("[object pano.png]", told.toString());
		assertNull(manager.getSession());

		// its bytes are handed on as they are, with nothing after them
		Vector handed = new Vector();
		// Overriding notifyImage captures the raw bytes, which must equal the file byte for byte.
		SkinManager raw = new SkinManager() {
			public void notifyImage(byte[] data, String path) {
				handed.addElement(data);
			}
		};
		raw.setPath(folder.toURI().toString());
		raw.loadSkin("pano.png");
		assertArrayEquals(image, (byte[]) handed.elementAt(0));
	}

	/** A zip cut off after its configuration gives the session but never tells the skin loaded. */
	@Test(timeout = 10000)
	public void aBrokenZipStopsWhereItBreaks() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("skin.xml"));
		out.write(CONFIG.getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("images/.png"));
		out.write(png(8, 40, 0x3366cc));
		out.close();
		byte[] bytes = zip.toByteArray();
		// cut off inside the second entry's name
		int second = 1;
		// Searches for the next ZIP local-file-header signature, starting at 1 to skip the first
		// entry's header at 0.
		while (!(bytes[second] == 'P' && bytes[second + 1] == 'K' && bytes[second + 2] == 3 && bytes[second + 3] == 4))
			second++;
		// The fixed part of a local header is 30 bytes, so 33 cuts three bytes into the name
		// "images/.png".
		write("broken.zip", Arrays.copyOf(bytes, second + 33));
		manager.loadSkin("broken.zip");
		assertEquals("[config]", told.toString());
	}

	@Test(timeout = 10000)
	public void aPackIsReadToItsEndWithoutSceneData() throws Exception {
		// Filler bytes; the test expects no callback at all, and the timeout fails it if reading
		// never ends.
		byte[] pack = new byte[4096];
		for (int i = 0; i < pack.length; i++)
			pack[i] = (byte) (i * 31 + 7);
		write("tour.pack", pack);
		manager.loadSkin("tour.pack");
		assertEquals("[]", told.toString());
	}

	@Test
	public void aMissingFileTellsNothing() {
		// No callback is expected and no exception may escape loadSkin.
		manager.loadSkin("missing.zip");
		assertEquals("[]", told.toString());
	}

	public void updateConfig(SkinSession session) {
		this.session = session;
		// setHost lets the session call registerComponent for each panel it builds.
		session.setHost(this);
		told.addElement("config");
	}

	public void updateObject(Object object, String path) {
		Image image = (Image) object;
		assertEquals(64, image.getWidth(null));
		assertEquals(32, image.getHeight(null));
		told.addElement("object " + path);
	}

	/**
	 * The updateScene overloads only record which kind of scene data arrived; no test here expects
	 * any of them.
	 */
	public void updateScene(byte[] data, int x, int y, int skipX, int skipY, String path) {
		told.addElement("tile");
	}

	public void updateScene(int start, int index, int offset, int size, String path) {
		told.addElement("header");
	}

	public void updateScene(byte[] data, String path, int skipX, int skipY) {
		told.addElement("image");
	}

	public void updateScene(int width, int height, int tileSize, String path) {
		told.addElement("size");
	}

	public void skinLoaded() {
		told.addElement("loaded");
	}

	/**
	 * Scripts run by buttons are ignored here.
	 */
	public void inputScript(String script) {
	}

	public void registerComponent(InteractivePanel panel) {
		assertNotNull(panel);
		registered.addElement(panel);
	}
}
