/*
 * Cross-fades between two images by mixing each pixel's red, green and blue channels into an int
 * buffer, which a PixelImageProducer exposes as the layer's AWT image. setImages must run first.
 * It captures the source and target pixels, allocates the buffer and builds the producer and image
 * over it. Each setPercent call then rewrites the whole buffer and notifies the producer. clear
 * drops every buffer, so setPercent returns at once until setImages runs again.
 */
package com.ixnelix.tourweaver.layer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import com.ixnelix.tourweaver.util.ImageUtil;
import com.ixnelix.tourweaver.util.PixelImageProducer;

public class BlendLayer extends ImageLayer {
    private int pixels[] = null, sourcePixels[] = null, targetPixels[] = null;
    private PixelImageProducer producer = null;
    private int width = 0, height = 0;
    private int pixelCount;

    @Override
    public void clear() {
        pixels = sourcePixels = targetPixels = null;
        producer = null;
        image = firstImage = secondImage = null;
    }

    @Override
    public void setPercent(int percent) {
        if (pixels == null || sourcePixels == null || targetPixels == null) {
            return;
        }
        // Maps 0..100 to 0..256 on a fixed-point scale, so that 50 becomes 128 and 100 becomes
        // 256.
        int p = (percent * 256 / 100);
	for (int i = 0; i < pixelCount; ++i) {
            int source = sourcePixels[i];
            int sourceRed = source >> 16 & 0xFF;
            int sourceGreen = source >> 8 & 0xFF;
            int sourceBlue = source & 0xFF;
            int target = targetPixels[i];
            // Each channel is s - ((s - t) * p >> 8). With s=200, t=100 and p=128 it gives 200 -
            // 50 = 150, and with p=256 it gives exactly t. The alpha byte is forced to 0xFF.
            pixels[i] = (sourceRed - ((sourceRed - (target >> 16 & 0xFF)) * p >> 8)) << 16 | (sourceGreen - ((sourceGreen - (target >> 8 & 0xFF)) * p >> 8)) << 8 | (sourceBlue - ((sourceBlue - (target & 0xFF)) * p >> 8)) | 0xFF000000;
        }
        if (producer == null) {
            return;
        }
        producer.notifyConsumer();
    }

    @Override
    public void setImages(Image fImage, Image sImage, Image image) {
        if (fImage == null || sImage == null) {
            // If either input is null, nothing changes and the previous buffers stay in place.
            return;
        }
        try {
            sourcePixels = ImageUtil.pixelsOf(fImage);
            targetPixels = ImageUtil.pixelsOf(sImage);
        } catch (OutOfMemoryError omex) {
            return;
        }
        // Size comes from the first image only, and pixelCount bounds the loop in setPercent over
        // both pixel arrays.
        width = fImage.getWidth(ImageUtil.OBSERVER);
        height = fImage.getHeight(ImageUtil.OBSERVER);
        pixelCount = width * height;
        pixels = new int[width * height];
        producer = new PixelImageProducer(new Dimension(width, height),
                new DirectColorModel(32, 16711680, 65280, 255, 0), pixels);
        this.image = Toolkit.getDefaultToolkit().createImage(producer);
    }

    public boolean accepts(Renderable node) {
        return false;
    }
}
