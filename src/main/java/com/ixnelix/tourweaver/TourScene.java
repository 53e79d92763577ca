package com.ixnelix.tourweaver;

import com.ixnelix.tourweaver.action.Action;
import com.ixnelix.tourweaver.action.AutoPanAction;
import com.ixnelix.tourweaver.action.ReflectiveAction;
import com.ixnelix.tourweaver.display.SkinManager;
import com.ixnelix.tourweaver.display.SkinSession;
import com.ixnelix.tourweaver.layer.Animation;
import com.ixnelix.tourweaver.layer.AnimationListener;
import com.ixnelix.tourweaver.layer.BlendLayer;
import com.ixnelix.tourweaver.layer.Glide;
import com.ixnelix.tourweaver.layer.HotspotRenderable;
import com.ixnelix.tourweaver.layer.ImageLayer;
import com.ixnelix.tourweaver.layer.Renderable;
import com.ixnelix.tourweaver.layer.SceneManager;
import com.ixnelix.tourweaver.layer.SceneNode;
import com.ixnelix.tourweaver.layer.SlideLayer;
import com.ixnelix.tourweaver.layer.TimedTransition;
import com.ixnelix.tourweaver.layer.Transition;
import com.ixnelix.tourweaver.util.ImageUtil;
import com.ixnelix.tourweaver.widget.InteractivePanel;
import com.ixnelix.tourweaver.widget.TooltipController;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The tour viewer: one view of a panorama, turned with the mouse and by scripts, with the skin's
 * widgets over it. Parameters: panorama (an image) and skin (a skin zip or configuration).
 * The view node holds yaw, pitch and fov in degrees.
 */
public class TourScene extends Applet implements ScriptHost, Listener, CommunicationAction, AnimationListener, Runnable, MouseListener, MouseMotionListener {
	protected SceneManager scenes = new SceneManager();
	protected SceneNode view = new SceneNode();
	protected Glide glide = new Glide();
	protected Transition display;
	protected HotspotRenderable scene;
	protected HotspotRenderable packScene;
	protected Skin skin = new SkinManager();
	protected SkinSession session;
	protected TooltipController tooltips = new TooltipController();
	protected Vector actions = new Vector();
	protected Thread thread;
	protected Image buffer;
	/** Of the scene being loaded: 0 crossfade, 1 slide, else at once. */
	protected int effect = -1;
	/**
	 * Pointer position at the last press; drags measure from it.
	 */
	protected int pressX, pressY;

	public void init() {
		setLayout(null);
		// The display takes the applet's size now; main calls init after pack, so this is the
		// laid-out size.
		display = new Transition(view, getWidth(), getHeight());
		add(display);
		display.addMouseListener(this);
		display.addMouseMotionListener(this);
		// Yaw 0, pitch 0 and fov 90 degrees.
		view.setPosition(0, 0, 90);
		glide.setNode(view);
		glide.setMode(2);
		glide.addListener(this);
		scenes.setListener(this);
		skin.setPath(getDocumentBase().toString());
		// Listeners go on before any load starts, so nothing delivered is missed.
		skin.addListener(this);
		skin.addAction(this);
		if (getParameter("skin") != null)
			skin.loadSkin(getParameter("skin"));
		if (getParameter("panorama") != null)
			loadScene(getParameter("panorama"), -1);
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		// Clearing thread ends run's loop after the current frame.
		thread = null;
	}

	/** Paints the view and the skin over it off screen, then shows them at once. */
	public void update(Graphics g) {
		if (buffer == null)
			buffer = createImage(getWidth(), getHeight());
		Graphics offscreen = buffer.getGraphics();
		// Copies the clip so only the damaged area is repainted.
		offscreen.setClip(g.getClip());
		paint(offscreen);
		offscreen.dispose();
		g.drawImage(buffer, 0, 0, this);
	}

	/** The frame loop: queued actions, then the animations, then the painting. */
	public void run() {
		// Actions queued by the mouse and script threads run here in arrival order, including any
		// added while the queue drains.
		while (thread == Thread.currentThread()) {
			while (!actions.isEmpty()) {
				Action action = (Action) actions.elementAt(0);
				actions.removeElementAt(0);
				action.run();
			}
			scenes.updateAnimations();
			scenes.flushRetired();
			try {
				// 20 ms a frame, so at most about 50 frames a second.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the loop.
				return;
			}
		}
	}

	/** Shows the panorama at path: effect 0 crossfades, 1 slides, any other shows it at once. */
	public void loadScene(String path, int effect) {
		// Kept for showScene when the image arrives; a later loadScene before then replaces it.
		this.effect = effect;
		skin.loadSkin(path);
	}

	/** Turns the view by whole degrees a frame, until a drag lets it glide to a stop. */
	public void autoPanScene(int yaw, int pitch, int fov) {
		autoPanScene((double) yaw, (double) pitch, (double) fov);
	}

	/** Turns the view by degrees a frame, until a drag lets it glide to a stop. */
	public void autoPanScene(double yaw, double pitch, double fov) {
		glide.stop();
		glide.setVelocity(yaw, pitch, fov);
	}

	protected void showScene(HotspotRenderable next) {
		// The first scene, or any effect other than 0 or 1, goes straight to the glide with no
		// transition.
		if (scene == null || effect < 0 || effect > 1) {
			glide.setRenderable(next);
			scenes.addAnimation(glide);
			return;
		}
		ImageLayer layer = effect == 0 ? new BlendLayer() : new SlideLayer();
		layer.setPrevNode(scene);
		layer.setNextNode(next);
		TimedTransition transition = new TimedTransition();
		transition.setNode(view);
		// Start and target pose are the same, so only the image changes, not the view angles.
		transition.setPose(view.getX(), view.getY(), view.getZ());
		transition.setTarget(view.getX(), view.getY(), view.getZ());
		transition.setTarget(next);
		transition.setRenderable(layer);
		transition.setStartTime(1000);
		transition.addListener(this);
		// Stops the turning so the view holds still while the scene changes.
		glide.setVelocity(0, 0, 0);
		scenes.addAnimation(transition);
	}

	public void inputScript(String script) {
		// Needs a '(' with the last ')' after it; e.g. autoPanScene(1, 0.5, 0) gives three
		// arguments.
		int open = script == null ? -1 : script.indexOf('(');
		int close = script == null ? -1 : script.lastIndexOf(')');
		if (open < 0 || close < open)
			return;
		String name = script.substring(0, open).trim();
		String inner = script.substring(open + 1, close).trim();
		// Split on every comma, so a String argument cannot hold one; empty parentheses give no
		// arguments.
		String[] args = inner.length() == 0 ? new String[0] : inner.split(",");
		// getMethods has no fixed order, so where two overloads both convert the arguments, either
		// may be chosen.
		Method[] methods = getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].getName().equals(name) || methods[i].getParameterTypes().length != args.length)
				continue;
			Object[] values = arguments(methods[i].getParameterTypes(), args);
			if (values != null) {
				// Queued, so the method runs later on the frame thread.
				actions.addElement(new ReflectiveAction(this, methods[i], values));
				return;
			}
		}
	}

	/** The script's arguments as the parameter types, or null where one does not convert. */
	private static Object[] arguments(Class[] types, String[] args) {
		Object[] values = new Object[args.length];
		try {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i].trim();
				// Boolean.valueOf gives true only for "true" in any case; any other parameter type
				// makes the method unusable.
				if (types[i] == String.class)
					values[i] = arg;
				else if (types[i] == int.class)
					values[i] = Integer.valueOf(arg);
				else if (types[i] == double.class)
					values[i] = Double.valueOf(arg);
				else if (types[i] == boolean.class)
					values[i] = Boolean.valueOf(arg);
				else
					return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return values;
	}

	public void registerComponent(InteractivePanel panel) {
		tooltips.attach(panel);
	}

	public void updateConfig(SkinSession session) {
		this.session = session;
		// SkinSession needs the host before commit builds the tree.
		session.setHost(this);
	}

	/** Shows the skin's root over the view. */
	public void skinLoaded() {
		// Without a session or a built root, nothing is shown.
		InteractivePanel root = session == null ? null : session.getRoot();
		if (root == null)
			return;
		// Index 0 puts the skin above the display.
		add(root, 0);
		root.repaint();
	}

	/** A loaded panorama image. */
	public void updateObject(Object object, String path) {
		// Other loaded objects are ignored.
		if (!(object instanceof Image))
			return;
		Image image = (Image) object;
		showScene(new HotspotRenderable(ImageUtil.pixelsOf(image), ImageUtil.widthOf(image), ImageUtil.heightOf(image), display.getWidth(), display.getHeight()));
	}

	public void updateScene(byte[] data, int x, int y, int skipX, int skipY, String path) {
		// Tiles that arrive before the scene's size are dropped.
		if (packScene != null)
			packScene.setTile(x, y, data);
	}

	public void updateScene(int start, int index, int offset, int size, String path) {
	}

	public void updateScene(byte[] data, String path, int skipX, int skipY) {
		updateObject(Toolkit.getDefaultToolkit().createImage(data), path);
	}

	public void updateScene(int width, int height, int tileSize, String path) {
		// Replaces any earlier tiled scene; later tiles go to this one.
		packScene = new HotspotRenderable(width, height, tileSize, display.getWidth(), display.getHeight());
		showScene(packScene);
	}

	/** A renderable took the view: it is drawn from now on, and a panorama becomes the current scene. */
	public void updateRenderable(Animation source, Renderable renderable, int type) {
		// Every renderable is drawn; only a panorama becomes the scene that a later showScene
		// blends from.
		scenes.addRenderable(renderable);
		if (renderable instanceof HotspotRenderable) {
			scene = (HotspotRenderable) renderable;
			// Mouse turning is accepted only once a panorama has been shown.
			display.setEnabled(true);
		}
	}

	public void updateAnimation(Animation source, Animation animation, int type) {
	}

	public void updateProgress(Animation source, double progress) {
	}

	public void pause(String reason) {
	}

	public void mousePressed(MouseEvent e) {
		if (!display.isEnabled())
			return;
		pressX = e.getX();
		pressY = e.getY();
	}

	/** Turns the view faster the farther the pointer is from where it was pressed. */
	public void mouseDragged(MouseEvent e) {
		if (!display.isEnabled())
			return;
		// The rates are the offsets over 50: 100 px right and 50 px up give 2.0 and 1.0; dragging
		// up gives a positive pitch.
		actions.addElement(new AutoPanAction(this, (e.getX() - pressX) / 50.0, (pressY - e.getY()) / 50.0, 0, null, 1));
	}

	/** Lets the view glide to a stop. */
	public void mouseReleased(MouseEvent e) {
		// Queued like the drags, so it runs after them.
		actions.addElement((Action) scenes::releaseAnimations);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	/** Does the browser's part: a window, the parameters from name=value arguments, init and start. */
	public static void main(String[] args) throws Exception {
		final Hashtable parameters = new Hashtable();
		for (int i = 0; i < args.length; i++) {
			// Split at the first '=': an argument without one, or starting with it, is skipped,
			// and a value may hold '='.
			int equals = args[i].indexOf('=');
			if (equals > 0)
				parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		// The working directory, so relative paths resolve from there.
		final URL base = new File("").getAbsoluteFile().toURI().toURL();
		TourScene applet = new TourScene();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				return (String) parameters.get(name);
			}

			public AppletContext getAppletContext() {
				// There is no context, so nothing may use the applet context.
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		Frame frame = new Frame();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		// pack gives the applet 640 by 480 before init reads its size.
		applet.setPreferredSize(new Dimension(640, 480));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
