package com.ixnelix.tourweaver.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixnelix.tourweaver.mapping.RenderBase;
import com.ixnelix.tourweaver.util.ImageUtil;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class PanoramaSceneTest {
	static final int VIEW_WIDTH = 160, VIEW_HEIGHT = 120;
	static final int GREY = 0x808080, RED = 0xff0000;

	/** A grey panorama with a red band of columns around the given one. */
	static int[] marked(int width, int height, int column) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = Math.abs(x - column) < 6 ? RED : GREY;
		return pixels;
	}

	static int centre(HotspotRenderable scene) {
		// The centre index is 60 × 160 + 80 = 9680. The mask drops alpha.
		return ImageUtil.pixelsOf(scene.render())[VIEW_HEIGHT / 2 * VIEW_WIDTH + VIEW_WIDTH / 2] & 0xffffff;
	}

	/** The view's centre shows the marker when the yaw looks at its column, and not otherwise. */
	static void markerLandsWhereTheYawSays(int width, int height) {
		// For a width of 1024 this is column 384.
		int column = width * 3 / 8;
		HotspotRenderable scene = new HotspotRenderable(marked(width, height, column), width, height, VIEW_WIDTH, VIEW_HEIGHT);
		RenderBase renderer = scene.getRenderer();
		// The yaw is in radians: 384 / 1024 of a turn is 3π/4 (135°).
		renderer.setYaw(2 * Math.PI * column / width);
		assertEquals(RED, centre(scene));
		// This is 45° further on, far outside the 11-column band.
		renderer.setYaw(2 * Math.PI * (column + width / 8) / width);
		assertEquals(GREY, centre(scene));
	}

	@Test
	public void cylinderShowsItsMarkerWhereTheYawSays() {
		markerLandsWhereTheYawSays(1024, 256);
		// A 4:1 image gets the cylinder renderer.
		assertEquals("PanoramaRenderer", new HotspotRenderable(new int[1024 * 256], 1024, 256, VIEW_WIDTH, VIEW_HEIGHT).getRenderer().getClass().getSimpleName());
	}

	@Test
	public void sphereShowsItsMarkerWhereTheYawSays() {
		markerLandsWhereTheYawSays(1024, 512);
		// A 2:1 image gets the sphere renderer.
		assertEquals("PanoramaRenderer2", new HotspotRenderable(new int[1024 * 512], 1024, 512, VIEW_WIDTH, VIEW_HEIGHT).getRenderer().getClass().getSimpleName());
	}

	/** The painter sets the node's angles on the scene and gives the node back what it accepted. */
	static void assertPainted(HotspotRenderable scene, double[] asked, double[] accepted) {
		SceneNode node = new SceneNode();
		// The angles are yaw, pitch and fov, in degrees.
		node.setPosition(asked[0], asked[1], asked[2]);
		new DefaultPainter().bind(scene, node);
		assertEquals(accepted[0], node.getX(), 1e-6);
		assertEquals(accepted[1], node.getY(), 1e-6);
		assertEquals(accepted[2], node.getZ(), 1e-6);
	}

	@Test
	public void theSceneAcceptsOrRefusesAnglesWithinItsLimits() {
		// the cylinder's image reaches about 38 degrees above and below the horizon
		HotspotRenderable scene = new HotspotRenderable(marked(1024, 256, 0), 1024, 256, VIEW_WIDTH, VIEW_HEIGHT);
		assertPainted(scene, new double[] { 90, 0, 60 }, new double[] { 90, 0, 60 });
		// a view past the image's top, or wider than it, is refused
		assertPainted(scene, new double[] { 90, 80, 170 }, new double[] { 90, 0, 60 });
		// yaw wraps round; a fov under 18 degrees is raised to 18
		assertPainted(scene, new double[] { 400, -1, 20 }, new double[] { 40, -1, 20 });
		// −30 + 360 = 330.
		assertPainted(scene, new double[] { -30, 0.5, 10 }, new double[] { 330, 0.5, 18 });
	}

	@Test
	public void theViewsOwnCentreProjectsToTheMiddleOfTheView() {
		for (int height : new int[] { 256, 512 }) {
			HotspotRenderable scene = new HotspotRenderable(marked(1024, height, 0), 1024, height, VIEW_WIDTH, VIEW_HEIGHT);
			RenderBase renderer = scene.getRenderer();
			renderer.setYaw(Math.PI / 2);
			// Column 256 of 1024 is a quarter turn, the same as the yaw of π/2, so it lands in the
			// centre.
			renderer.moveTo(256, height / 2);
			assertEquals(VIEW_WIDTH / 2, renderer.projectedX, 1);
			assertEquals(VIEW_HEIGHT / 2, renderer.projectedY, 1);
			// a point behind the viewer is sent far off the view
			renderer.moveTo(768, height / 2);
			assertTrue(renderer.projectedX > VIEW_WIDTH);
		}
	}

	/** The same panorama whole and as tiles of PNG bytes renders the same pixels, at both qualities, once all its tiles have come. */
	static void tiledRendersAsWhole(int width, int height, int tileSize) throws Exception {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (i % width * 7 & 255) << 16 | (i / width * 5 & 255) << 8 | (i % width ^ i / width) & 255;
		HotspotRenderable whole = new HotspotRenderable(pixels, width, height, VIEW_WIDTH, VIEW_HEIGHT);
		HotspotRenderable tiled = new HotspotRenderable(width, height, tileSize, VIEW_WIDTH, VIEW_HEIGHT);
		// before its tiles come, at full quality as the viewer draws a still view
		tiled.getRenderer().setLod(1);
		// Index 9600 is row 60, column 0.
		int before = ImageUtil.pixelsOf(tiled.render())[VIEW_WIDTH * VIEW_HEIGHT / 2];
		// Sphere tiles are square. Cylinder tiles run the full height, so 1024×256 with 256 gives
		// four 256×256 tiles, and 1024×512 with 128 gives 8 × 4 = 32 tiles.
		int tileHeight = width == 2 * height ? tileSize : height;
		for (int y = 0; y < height; y += tileHeight) {
			for (int x = 0; x < width; x += tileSize) {
				BufferedImage tile = new BufferedImage(tileSize, tileHeight, BufferedImage.TYPE_INT_RGB);
				// The offset y*width+x with a scan of width cuts the tile out of the whole array.
				tile.setRGB(0, 0, tileSize, tileHeight, pixels, y * width + x, width);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ImageIO.write(tile, "png", bytes);
				tiled.setTile(x, y, bytes.toByteArray());
			}
		}
		assertTrue(tiled.needsRedraw());
		for (int lod = 0; lod < 2; lod++) {
			whole.getRenderer().setLod(lod);
			tiled.getRenderer().setLod(lod);
			whole.getRenderer().setYaw(1);
			tiled.getRenderer().setYaw(1);
			int[] expected = ImageUtil.pixelsOf(whole.render());
			int[] actual = ImageUtil.pixelsOf(tiled.render());
			for (int i = 0; i < expected.length; i++)
				assertEquals("pixel " + i, expected[i] & 0xffffff, actual[i] & 0xffffff);
			// The tiles must have changed the picture.
			assertNotEquals(before, actual[VIEW_WIDTH * VIEW_HEIGHT / 2]);
		}
	}

	@Test
	public void tiledCylinderRendersTheSamePixelsAsTheWholeImage() throws Exception {
		tiledRendersAsWhole(1024, 256, 256);
	}

	@Test
	public void tiledSphereRendersTheSamePixelsAsTheWholeImage() throws Exception {
		tiledRendersAsWhole(1024, 512, 128);
	}

	/** A view node held by a scene that the manager holds is painted on flushRetired and shown by its Transition. */
	@Test
	public void flushRetiredPaintsTheViewAndItsTransitionShowsIt() {
		HotspotRenderable scene = new HotspotRenderable(marked(1024, 256, 384), 1024, 256, VIEW_WIDTH, VIEW_HEIGHT);
		SceneNode view = new SceneNode();
		Transition display = new Transition(view, VIEW_WIDTH, VIEW_HEIGHT);
		// 135° points at column 384, the marker.
		view.setPosition(135, 0, 90);
		scene.addNode(view);
		SceneManager manager = new SceneManager();
		manager.addRenderable(scene);
		manager.flushRetired();

		BufferedImage shown = new BufferedImage(VIEW_WIDTH, VIEW_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics g = shown.getGraphics();
		display.paint(g);
		g.dispose();
		assertEquals(RED, shown.getRGB(VIEW_WIDTH / 2, VIEW_HEIGHT / 2) & 0xffffff);
		// Painting queues no images on the node.
		assertEquals(0, view.getImageCount());

		// apply gives the node a blank image of the view's size, begin the image shown
		display.apply();
		display.begin();
		// The first poll gets the blank image and the second gets the view's pixels.
		BufferedImage blank = (BufferedImage) view.pollImage();
		assertEquals(VIEW_WIDTH, blank.getWidth());
		assertEquals(VIEW_HEIGHT, blank.getHeight());
		assertEquals(RED, ImageUtil.pixelsOf(view.pollImage())[VIEW_HEIGHT / 2 * VIEW_WIDTH + VIEW_WIDTH / 2] & 0xffffff);
	}

	@Test
	public void aSceneWithNoNodeLeavesTheManager() {
		HotspotRenderable scene = new HotspotRenderable(marked(1024, 256, 0), 1024, 256, VIEW_WIDTH, VIEW_HEIGHT);
		SceneManager manager = new SceneManager();
		manager.addRenderable(scene);
		manager.flushRetired();
		// A scene with no node leaves on flushRetired, which leaves no hotspot.
		assertEquals(null, manager.findHotspot());
	}

	@Test
	public void aViewWithNoHeightShowsNothingAndThrowsNothing() {
		// A view height of zero must render without throwing.
		new HotspotRenderable(new int[1024 * 256], 1024, 256, VIEW_WIDTH, 0).render();
		new HotspotRenderable(new int[1024 * 512], 1024, 512, VIEW_WIDTH, 0).render();
	}

	@Test
	public void aScaledTextureGetsRoomForItsScaledPixels() throws Exception {
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, RED);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		PixelTexture texture = new PixelTexture(bytes.toByteArray(), PixelTexture.MODE_PIXELS, "");
		texture.setWidth(2);
		texture.setHeight(2);
		texture.setScaledWidth(4);
		texture.setScaledHeight(4);
		int[] pixels = texture.transform(null);
		// Index 15 is (3,3), scaled from the red pixel (1,1).
		assertEquals(RED, pixels[3 * 4 + 3] & 0xffffff);
		// Index 5 is (1,1), scaled from the black pixel (0,0).
		assertEquals(0, pixels[1 * 4 + 1] & 0xffffff);
	}

	/** A glide waits while it has no view, then moves its view by what it is given. */
	@Test
	public void aGlideWithNoViewWaitsThenMovesItsViewRelatively() {
		Glide glide = new Glide();
		glide.setVelocity(1, 1, 0);
		// Resetting with no node must neither throw nor keep any movement.
		for (int i = 0; i < 30; i++)
			glide.reset();
		SceneNode view = new SceneNode();
		view.setPosition(10, 5, 90);
		glide.setNode(view);
		// The move is relative: 10 + 1, 5 − 2, 90 + 3.
		glide.moveBy(1, -2, 3);
		assertEquals(11, view.getX(), 0);
		assertEquals(3, view.getY(), 0);
		assertEquals(93, view.getZ(), 0);
	}

	/** Every animation that has played to its end leaves the manager in the same pass. */
	@Test
	public void finishedAnimationsAllLeaveInOnePass() {
		SceneManager manager = new SceneManager();
		AbstractAnimation first = new AbstractAnimation(), second = new AbstractAnimation();
		manager.addAnimation(first);
		manager.addAnimation(second);
		first.play();
		second.play();
		// A single update must remove both. Removing the first must not skip the second.
		manager.updateAnimations();
		assertFalse(manager.containsAnimation(first));
		assertFalse(manager.containsAnimation(second));
	}
}
