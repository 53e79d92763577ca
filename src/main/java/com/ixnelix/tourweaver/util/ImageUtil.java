package com.ixnelix.tourweaver.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** Image loading and the parsing of skin values. */
public class ImageUtil {
	public static int controlFlag;
	public static int guard;

	/**
	 * Observes images for code that has no component at hand. Like a component it keeps watching
	 * an animated image, whose frames would be dropped once nothing watches it.
	 */
	public static final ImageObserver OBSERVER = new ImageObserver() {
		public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
			// Returning true asks for more updates, so watching stops only on ALLBITS or ABORT. An
			// animation's FRAMEBITS keep it watched.
			return (flags & (ALLBITS | ABORT)) == 0;
		}
	};

	/** Returns once the image is whole, or has failed. */
	public static void waitForImage(Image image) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// An animated image may never report ALLBITS, so its first whole frame (FRAMEBITS) also
		// ends the wait, as do ERROR and ABORT.
		while (!toolkit.prepareImage(image, -1, -1, OBSERVER)
				&& (toolkit.checkImage(image, -1, -1, OBSERVER) & (ImageObserver.FRAMEBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the image may still be partly loaded.
				return;
			}
		}
	}

	/** The image's pixels, row by row, as default RGB. */
	public static int[] pixelsOf(Image image) {
		// Width and height of -1 grab the whole image. The true flag forces the default RGB model,
		// so the pixels come back as an int[].
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {
			// Callers get null when interrupted, not an empty array.
			return null;
		}
		return (int[])grabber.getPixels();
	}

	public static int widthOf(Image image) {
		// This waits first, because the size reads -1 until the image is known. A broken image
		// keeps -1.
		waitForImage(image);
		return image.getWidth(OBSERVER);
	}

	public static int heightOf(Image image) {
		waitForImage(image);
		return image.getHeight(OBSERVER);
	}

	public static boolean isNearZero(double value) {
		return Math.abs(value) < 1e-6;
	}

	/** A colour written as 0xRRGGBB (or #RRGGBB), else null. */
	public static Color parseColor(String value) {
		try {
			// This goes through Integer.decode, so plain decimal is read too. A null value throws,
			// which is caught and gives null.
			return Color.decode(value.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A rectangle written as x,y,width,height, else null. */
	public static Rectangle parseRectangle(String value) {
		StringTokenizer tokens = new StringTokenizer(value, ",");
		// StringTokenizer skips empty tokens, so "1,2,,3,4" still counts four.
		if (tokens.countTokens() != 4) {
			return null;
		}
		try {
			return new Rectangle(Integer.parseInt(tokens.nextToken().trim()), Integer.parseInt(tokens.nextToken().trim()),
					Integer.parseInt(tokens.nextToken().trim()), Integer.parseInt(tokens.nextToken().trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int parseInt(String value, int fallback) {
		try {
			// A null value throws NullPointerException, which is caught and gives the fallback.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** The key of a skin image: its entry name without folders and ending. */
	public static String toKey(String name) {
		// With no '/', lastIndexOf gives -1 and the whole name is kept. For example, "skin/.png"
		// keeps ".png", which becomes the key "".
		String key = name.substring(name.lastIndexOf('/') + 1);
		int dot = key.lastIndexOf('.');
		// Only the last ending is cut, so "bar.left.gif" gives "bar.left".
		return dot < 0 ? key : key.substring(0, dot);
	}

	/** Flushes the images among the table's values and empties it. */
	public static void flushImages(Hashtable table) {
		if (table == null) {
			return;
		}
		Enumeration values = table.elements();
		while (values.hasMoreElements()) {
			Object value = values.nextElement();
			if (value instanceof Image) {
				((Image)value).flush();
			}
		}
		// Values that are not images are dropped here too, without any flush.
		table.clear();
	}
}
