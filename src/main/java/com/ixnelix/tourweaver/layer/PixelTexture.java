/*
 * Turns encoded image bytes into an int pixel array through the AWT Toolkit and PixelGrabber.
 * Callers set width and height, plus scaledWidth and scaledHeight for scaling, before calling
 * transform, which picks a path by mode: MODE_BYTES grabs at source size, MODE_PIXELS decodes and
 * then scales nearest-neighbour unless the scaled area is very large, and any other mode returns
 * the array untouched. Grab failures are printed rather than thrown.
 */
package com.ixnelix.tourweaver.layer;

import com.ixnelix.tourweaver.mapping.PixelSink;
import com.ixnelix.tourweaver.util.ImageUtil;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;

class PixelTexture  implements PixelSink{
	 public static final int MODE_BYTES = 1; 
	 public static final int MODE_PIXELS = 2; 
	 
	 String label = "";     
	 int mode = -1;   
	 Object source = null;  
	 Point origin = null; 
	 int width = 0;   
	 int height = 0;   
	 int marginX = 0;  
	 int marginY = 0;   
	 int scaledWidth;  
	 int scaledHeight;   
	 /**
	  * False at construction; only setSource turns it on, and releaseSource leaves it unchanged.
	  */
	 boolean ready = false;  
	 /**
	  * Entries 0 to 3 are what grabPixels and decodePixels print when a grab fails.
	  */
	 private static String[] messages = {
			 decode(""), decode(""), decode(""), decode("")
	 };

	 // strings are stored xor-ed with a repeating five-value key
	 private static String decode(String encoded) {
		 char[] chars = encoded.toCharArray();
		 for (int i = 0; i < chars.length; i++) {
			 int key;
			 switch (i % 5) {
				 case 0:
					 key = 79;
					 break;
				 case 1:
					 key = 69;
					 break;
				 case 2:
					 key = 102;
					 break;
				 case 3:
					 key = 54;
					 break;
				 default:
					 key = 40;
					 break;
			 }
			 chars[i] = (char) (chars[i] ^ key);
		 }
		 // Interned, so equal decoded texts share one instance.
		 return new String(chars).intern();
	 }

	 private static String message(int index) {
		 return messages[index];
	 }

	 public PixelTexture(Object source, int mode, String label) { 
		 this.source = source;    
		 this.mode = mode;     
		 this.label = label;   
	 }
	 
	 public void releaseSource() {
		 this.source = null; 
	 }
	 
	 public long getSourceLength() { 
		    // Any source that is not a byte array, null included, reports length 0.
		    return this.source instanceof byte[] ? ((byte[])this.source).length : 0;
	 } 
	 
	 public void setSource(Object source){   
		 this.source = source;   
		 this.ready = true; 
	 }
	 
	 public boolean isReady(){
		return this.ready;  
	 }
	 
	public int[] transform(int[] pixels)  {  

		if (pixels == null) {  
				// Sized to the larger of the source and scaled areas so both paths below fit; a
				// 100x50 source scaled to 200x100 allocates 20000 entries.
				pixels = new int[Math.max(this.width * this.height, this.scaledWidth * this.scaledHeight)];  
		 }         
	 
	  // This path ignores scaledWidth and scaledHeight and fills only the first width*height
	  // entries.
	  if (this.mode == MODE_BYTES) {        
		  grabPixels(
				  pixels, 
				  (byte[])this.source, 
				  this.width,  
				  this.height);     
	   return pixels;   
	  }    
	  if (this.mode != MODE_PIXELS) {
		  return pixels; 
	  } 
	  // very large targets are grabbed directly instead of being scaled
	  if (this.scaledWidth * this.scaledHeight > 8000000) { 
		  // A scaled size of 4000x2000 is exactly 8,000,000 and still takes the scaling path;
		  // 4000x2001 lands here and is grabbed at width x height without scaling.
		  grabPixels(
				  pixels,(byte[])this.source,this.width, this.height);  
	  } else decodePixels(
			  pixels,(byte[])this.source,this.width,this.height);  
	  
	  // Requests a collection after each MODE_PIXELS conversion; MODE_BYTES returns before
	  // reaching it.
	  System.gc();            
      return pixels; 
	} 
	
	public static void grabPixels(int[] pixels, byte[] imageData, int width, int height)
	  {
		// A null byte array leaves pixels unchanged.
		if (imageData == null) {
			return;
		}                                                                    
		
		Image image = Toolkit.getDefaultToolkit().createImage(imageData); 
	    ImageUtil.waitForImage(image);                                                                                                                                 
	    // The scan width equals width, so pixels must hold at least width*height values from
	    // offset 0.
	    PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
	    try { 
	      pg.grabPixels();  
	    } catch (Exception e) {                              
	      System.out.println(message(0));
	      e.printStackTrace();                       
	    } catch (Error e) { 
	      System.out.println(message(1));   
	    }        
	  }
	 
	    public synchronized int[] decodePixels(int[] pixels, byte[] imageData, int width, int height)  {                                      
		 // Grabs into a temporary buffer of source size first, because pixels is laid out at the
		 // scaled size.
		 int[] buffer = new int[width * height];
		                                                           
		 Image image = Toolkit.getDefaultToolkit().createImage(imageData);
	    ImageUtil.waitForImage(image);   
	                        
	    PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, buffer, 0, width);
	    try{
	      pg.grabPixels();   
	    } catch (Exception e) {            
	      System.out.println(message(3)); 
	      e.printStackTrace();
	    } catch (Error e) {                         
	      System.out.println(message(2)); 
	    }   
	    
	    // scalePixels reads the fields, not these parameters, so width and height here must match
	    // the fields; transform makes sure of this by passing them.
	    scalePixels(buffer, pixels);    
	    return pixels;  
	  }  

		// nearest-neighbour scaling from width x height to scaledWidth x scaledHeight
		private void scalePixels(int[] source, int[] dest){
			// With height 100 and scaledHeight 250, yScale is 2.5, so output row 7 samples source
			// row (int)(7/2.5) = 2.
			double yScale = scaledHeight * 1.D / this.height; 
			double xScale = this.scaledWidth * 1.D / this.width;    
			int dy = 0; 
			for (int y = 0; y < this.scaledHeight; y++) {   
				for (int x = 0; x < this.scaledWidth; x++) { 
					dest[dy + x] = source[((int)(y / yScale) * this.width + (int)(x / xScale))];   
				}     
				// dy marks where the current output row starts and moves on by scaledWidth each
				// pass.
				dy += this.scaledWidth; 
			}   
	 }
		
		
		public Object getSource(){
			return this.source; 
		}
	 
	 public void setLabel(String s){
		 this.label = s;
	 }
	 
	 public String getLabel(){
		 return this.label; 
	 }

	 public void setMarginX(int marginX){ 
		 this.marginX = marginX; 
	 } 
	 
	 public void setMarginY(int marginY){
		 this.marginY = marginY; 
	 }
	 
	 public int getMarginX(){
		 return this.marginX;
 }   
	 
	 public int getMarginY(){ 
		 return this.marginY; 
	 } 
	 
	 public int getWidth(){
		 return this.width; 
	 } 
	 
	 public int getHeight(){ 
		 return this.height;     
	 }   
	 
	 public void setMode(int mode){
		 this.mode = mode; 
	 }
	 
	 public int getMode(){ 
		 return this.mode; 
	 }    
	 
	 public void setWidth(int w){ 
		 this.width = w; 
	 }     
	 
	 public void setHeight(int h){   
		 this.height = h;  
	 } 
	 
	 public void setScaledWidth(int scaledWidth){  
		 this.scaledWidth = scaledWidth;  
	 }    
	 
	 public void setScaledHeight(int scaledHeight){ 
		 this.scaledHeight = scaledHeight; 
	 }

}
