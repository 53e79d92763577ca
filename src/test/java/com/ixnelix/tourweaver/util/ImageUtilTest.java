/*
 * Checks ImageUtil's skin-value parsers on readable and unreadable input, toKey's removal of
 * folders and the last ending, and that waitForImage returns both for a decoded PNG and for bytes
 * that are no image.
 */
package com.ixnelix.tourweaver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ImageUtilTest {
	@Test
	public void readsTheSkinsValuesAndRefusesWhatItCannotRead() {
		// Spaces around each number are trimmed; three fields or a non-number give null.
		assertEquals(new Rectangle(1, 2, 30, 40), ImageUtil.parseRectangle(" 1, 2,30 ,40"));
		assertNull(ImageUtil.parseRectangle("1,2,30"));
		assertNull(ImageUtil.parseRectangle("1,2,a,4"));
		assertEquals(new Color(0x20, 0x28, 0x38), ImageUtil.parseColor("0x202838"));
		assertNull(ImageUtil.parseColor("blue"));
		assertEquals(12, ImageUtil.parseInt(" 12 ", 3));
		assertEquals(3, ImageUtil.parseInt("twelve", 3));
		// With null, trim throws a NullPointerException, which is caught as a RuntimeException, so
		// the fallback 3 comes back.
		assertEquals(3, ImageUtil.parseInt(null, 3));
	}

	@Test
	public void anImagesKeyIsItsNameWithoutFoldersAndEnding() {
		assertEquals("bar", ImageUtil.toKey("skin/images/bar.png"));
		// Only the last dot is cut, so earlier dots stay in the key.
		assertEquals("bar.left", ImageUtil.toKey("bar.left.gif"));
		assertEquals("", ImageUtil.toKey("skin/.png"));
		assertEquals("plain", ImageUtil.toKey("plain"));
	}

	@Test
	public void waitsForAnImageAndGrabsItsPixels() throws Exception {
		BufferedImage source = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		source.setRGB(2, 1, 0x00ff00);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(source, "png", bytes);
		Image image = java.awt.Toolkit.getDefaultToolkit().createImage(bytes.toByteArray());
		ImageUtil.waitForImage(image);
		assertEquals(3, ImageUtil.widthOf(image));
		assertEquals(2, ImageUtil.heightOf(image));
		// Pixel (2,1) of a 3-wide image is at index 1*3+2 = 5, read as ARGB with full alpha.
		assertEquals(0xff00ff00, ImageUtil.pixelsOf(image)[5]);

		// bytes that are no image end the wait too
		Image broken = java.awt.Toolkit.getDefaultToolkit().createImage(new byte[] { 1, 2, 3 });
		ImageUtil.waitForImage(broken);
		// A width of -1 means the size never became known.
		assertEquals(-1, broken.getWidth(ImageUtil.OBSERVER));
	}
}
