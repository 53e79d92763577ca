/*
 * Runs the viewer end to end, as its main starts it in a window. start runs TourScene.main, takes
 * the frame and viewer it opened, and waits until a scene exists and the display is enabled. Tests
 * then read screen pixels, press the mouse with Robot, or feed scripts through inputScript, and
 * check the view's X or which renderable the view shows. The @After method stops the viewer and
 * disposes its frame, so each test gets its own window.
 */
package com.ixnelix.tourweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixnelix.tourweaver.layer.BlendLayer;
import com.ixnelix.tourweaver.layer.HotspotRenderable;
import com.ixnelix.tourweaver.layer.ImageLayer;
import com.ixnelix.tourweaver.layer.SlideLayer;
import com.ixnelix.tourweaver.widget.ImageContainer;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** The viewer as its main starts it, in a window. */
public class TourSceneTest {
	Frame frame;
	TourScene viewer;

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The ten-second deadline makes a condition that is never met fail with "timed out" rather
		// than hang the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts the viewer on the hills and waits for its first frame. */
	void start(String... args) throws Exception {
		TourScene.main(args);
		// The newest frame is taken as the one main just opened, with the viewer as its first
		// component.
		frame = Frame.getFrames()[Frame.getFrames().length - 1];
		viewer = (TourScene) frame.getComponent(0);
		waitFor(() -> viewer.scene != null && viewer.display.isEnabled());
		// Enabled is not yet painted, so a further 300 ms passes before any pixel is read.
		Thread.sleep(300);
	}

	@After
	public void close() {
		// Either field is still null if start failed before assigning it.
		if (viewer != null)
			viewer.stop();
		if (frame != null)
			frame.dispose();
	}

	@Test
	public void thePanoramaShows() throws Exception {
		start("panorama=example/hills.jpg");
		Robot robot = new Robot();
		// Every pixel offset below is relative to the viewer's top-left corner on screen, so the
		// window's position does not matter.
		Point corner = viewer.getLocationOnScreen();
		// looking along the horizon: sky above, grass below
		Color sky = robot.getPixelColor(corner.x + 320, corner.y + 60);
		Color grass = robot.getPixelColor(corner.x + 320, corner.y + 420);
		assertTrue(sky.toString(), sky.getBlue() > 150 && sky.getBlue() > sky.getRed());
		assertTrue(grass.toString(), grass.getGreen() > grass.getRed() && grass.getGreen() > grass.getBlue());
	}

	@Test
	public void theSkinShowsOverTheViewAndItsButtonsRunTheirScripts() throws Exception {
		start("panorama=example/hills.jpg", "skin=example/skin.zip");
		assertTrue(viewer.getComponent(0) instanceof ImageContainer);
		Robot robot = new Robot();
		Point corner = viewer.getLocationOnScreen();
		// the example bar, then its Turn button (autoPanScene(1,0,0))
		Color bar = robot.getPixelColor(corner.x + 320, corner.y + 20);
		assertTrue(bar.toString(), bar.getRed() > 150 && bar.getGreen() > 150 && bar.getBlue() > 150);
		// The pointer first goes to the view's middle and then onto the button at x 174, so it
		// enters the button from outside before the click.
		robot.mouseMove(corner.x + 300, corner.y + 300);
		robot.mouseMove(corner.x + 174, corner.y + 20);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The button's script pans along X, so the test passes once X passes 10.
		waitFor(() -> viewer.view.getX() > 10);
	}

	@Test
	public void aDragTurnsTheViewAndItGlidesToAStop() throws Exception {
		start("panorama=example/hills.jpg");
		Robot robot = new Robot();
		Point corner = viewer.getLocationOnScreen();
		robot.mouseMove(corner.x + 320, corner.y + 240);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// The drag runs from x 320 to 420 in ten 10-pixel moves, about 20 ms apart.
		for (int x = 330; x <= 420; x += 10) {
			robot.mouseMove(corner.x + x, corner.y + 240);
			Thread.sleep(20);
		}
		Thread.sleep(300);
		// The button stays down for 300 ms after the last move; X must still grow after the
		// release.
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		double released = viewer.view.getX();
		assertTrue(released > 5);
		// The wait ends once X is unchanged over 200 ms, that is once the glide has stopped; an
		// interrupt counts as not yet stopped.
		waitFor(() -> {
			double before = viewer.view.getX();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return false;
			}
			return viewer.view.getX() == before;
		});
		assertTrue(viewer.view.getX() > released);
		assertEquals(1, viewer.view.getZOrder());
	}

	@Test
	public void aScriptTurnsTheView() throws Exception {
		start("panorama=example/hills.jpg");
		viewer.inputScript("autoPanScene(2,0,0)");
		waitFor(() -> viewer.view.getX() > 20);
		// The reversed pan is given 200 ms to take over; after that X must fall at least 2 below
		// the value sampled then.
		viewer.inputScript("autoPanScene(-0.5, 0, 0)");
		Thread.sleep(200);
		double x = viewer.view.getX();
		waitFor(() -> viewer.view.getX() < x - 2);
	}

	@Test
	public void aScriptThatNamesNoMethodLeavesTheView() throws Exception {
		start("panorama=example/hills.jpg");
		// An unknown method name, too few arguments, non-numeric arguments, no parentheses and
		// null must each leave the action queue empty and the view at X 0.
		viewer.inputScript("turnRound(1)");
		viewer.inputScript("autoPanScene(1,2)");
		viewer.inputScript("autoPanScene(a,b,c)");
		viewer.inputScript("autoPanScene");
		viewer.inputScript(null);
		assertTrue(viewer.actions.isEmpty());
		Thread.sleep(200);
		assertEquals(0, viewer.view.getX(), 0);
	}

	/** Goes to the sea with the effect and returns the layer that showed the transition. */
	ImageLayer loadSea(int effect) throws Exception {
		// The old scene is kept, so that the test can check it is gone from the manager once the
		// new one shows.
		HotspotRenderable hills = viewer.scene;
		viewer.inputScript("loadScene(example/sea.jpg," + effect + ")");
		// While the transition layer is shown, the display must be disabled; the wait on the next
		// line ends once the new scene replaces the layer.
		waitFor(() -> viewer.view.getRenderable() instanceof ImageLayer);
		ImageLayer layer = (ImageLayer) viewer.view.getRenderable();
		assertFalse(viewer.display.isEnabled());
		waitFor(() -> viewer.view.getRenderable() != layer);
		Thread.sleep(100);
		assertNotSame(hills, viewer.scene);
		assertSame(viewer.scene, viewer.view.getRenderable());
		assertEquals("PanoramaRenderer2", viewer.scene.getRenderer().getClass().getSimpleName());
		assertTrue(viewer.display.isEnabled());
		// Once the change is over, neither the transition layer nor the old scene is left in the
		// manager, and the layer's image has been dropped.
		assertFalse(viewer.scenes.containsRenderable(layer));
		assertFalse(viewer.scenes.containsRenderable(hills));
		assertEquals(null, layer.getImage());
		return layer;
	}

	@Test
	public void loadSceneCrossfadesOrSlidesToTheNewScene() throws Exception {
		start("panorama=example/hills.jpg");
		// Effect 0 is shown through a BlendLayer and effect 1 through a SlideLayer; the second
		// call starts from the sea that the first one loaded.
		assertTrue(loadSea(0) instanceof BlendLayer);
		assertTrue(loadSea(1) instanceof SlideLayer);
	}

	@Test
	public void loadSceneWithNoEffectShowsItAtOnce() throws Exception {
		start("panorama=example/hills.jpg");
		HotspotRenderable hills = viewer.scene;
		// Effect 7 gives no transition layer; the new scene becomes the view's renderable
		// directly.
		viewer.inputScript("loadScene(example/sea.jpg,7)");
		waitFor(() -> viewer.scene != hills);
		assertSame(viewer.scene, viewer.view.getRenderable());
		Thread.sleep(100);
		assertFalse(viewer.scenes.containsRenderable(hills));
	}
}
