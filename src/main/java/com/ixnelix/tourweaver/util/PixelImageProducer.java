/*
 * Serves an int pixel array as a single-frame image through the AWT ImageProducer protocol. When
 * ImageUtil.controlFlag is zero, addConsumer (also reached through startProduction) does one of
 * two things: it hands a PixelGrabber the whole frame at once, or it stores any other consumer in
 * the single consumer field. setPixels and notifyConsumer later push frames to that stored
 * consumer. The size, colour model and pixel array are shared by every delivery path, so the array
 * must hold width*height ints in row-major order.
 */
package com.ixnelix.tourweaver.util;

import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;

public class PixelImageProducer
    implements ImageProducer
{

    public PixelImageProducer(Dimension size, ColorModel colorModel, int pixels[])
    {
        this.size = size;
        this.colorModel = colorModel;
        this.pixels = pixels;
    }

    public PixelImageProducer(Dimension size, int pixels[])
    {
        // Default packing is 0xRRGGBB in the low 24 bits, for example 0x336699 gives red 0x33,
        // green 0x66 and blue 0x99.
        this(size, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), pixels);
    }

    public void addConsumer(ImageConsumer imageconsumer)
    {
        ImageConsumer target = imageconsumer;
        // With a nonzero flag nothing is stored or configured: the argument only gets hints, and
        // notifyConsumer works on whatever consumer was stored earlier.
        if(ImageUtil.controlFlag == 0)
        {
            // a PixelGrabber gets the pixels at once and is not kept as the consumer
            if(imageconsumer instanceof PixelGrabber)
            {
                imageconsumer.setColorModel(colorModel);
                imageconsumer.setDimensions(size.width, size.height);
                imageconsumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
                try
                {
                    // Offset 0 and scansize width put pixel (x,y) at pixels[y*width + x], so with
                    // width 4, pixel (1,2) is index 9.
                    imageconsumer.setPixels(0, 0, size.width, size.height, colorModel, pixels, 0, size.width);
                    imageconsumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
                    // Returning here keeps the grabber out of the consumer field, so later
                    // setPixels calls never reach it.
                    return;
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    return;
                }
            }
            // Only one consumer is kept, and a new one replaces the previous one.
            consumer = imageconsumer;
            consumer.setColorModel(colorModel);
            consumer.setDimensions(size.width, size.height);
            target = consumer;
        }
        target.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        notifyConsumer();
    }

    public ImageConsumer getConsumer()
    {
        return consumer;
    }

    /**
     * Reports true for any argument, whether or not it is stored.
     */
    public boolean isConsumer(ImageConsumer imageconsumer)
    {
        return true;
    }

    public void removeConsumer(ImageConsumer imageconsumer)
    {
    }

    public void requestTopDownLeftRightResend(ImageConsumer imageconsumer)
    {
    }

    public void setColorModel(ColorModel colormodel)
    {
        colorModel = colormodel;
    }

    /**
     * The new array replaces the old one before delivery, so getPixels and later notifyConsumer
     * calls see it; any exception, including one from a missing consumer, is printed and
     * swallowed.
     */
    public void setPixels(int pixels[])
    {
        try
        {
            this.pixels = pixels;
            consumer.setPixels(0, 0, size.width, size.height, colorModel, pixels, 0, size.width);
            consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void startProduction(ImageConsumer imageconsumer)
    {
        addConsumer(imageconsumer);
    }

    public int[] getPixels()
    {
        return pixels;
    }

    public void notifyConsumer()
    {
        ImageConsumer target = consumer;
        if(ImageUtil.controlFlag == 0)
        {
            // With the flag at zero and no consumer stored yet, nothing is sent.
            if(target == null)
                return;
            try
            {
                consumer.setPixels(0, 0, size.width, size.height, colorModel, pixels, 0, size.width);
                target = consumer;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                return;
            }
        }
        try
        {
            target.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    Dimension size;
    int pixels[];
    ColorModel colorModel;
    ImageConsumer consumer;
}
