package com.ixnelix.tourweaver.mapping;

import java.awt.Component;

/**
 * What both panorama renderers answer to: the view limits and image, the source pixels or tiles,
 * the back buffer, the view angles (radians) and the projection of a panorama point.
 */
public abstract class RenderBase {
	public static int flag;

	/** Screen position of the point given to moveTo. */
	public int projectedX, projectedY;

	/**
	 * Angles are in radians; HotspotRenderable passes top and -top as the pitch limits.
	 */
	public abstract void updateView(int imageWidth, int imageHeight, double pitchMax, double pitchMin, double yawMax, double yawMin, double fovMax, double fovMin,
			double radius, double centerAngle, double fov, double pitch, double yaw, boolean tiled, int left, int right, Component component);

	/**
	 * Tiles row by row, tileColumns to a row.
	 */
	public abstract void setTiles(PixelSink[] tiles, int tileColumns);

	public abstract void writeRows(int[] src, int dstX, int dstY, int width, int height);

	/**
	 * backBuffer holds width times height pixels.
	 */
	public abstract void resize(int width, int height, int[] backBuffer, Component component);

	public abstract boolean setImageSize(int width, int height, boolean tiled);

	public abstract double getPitch();

	public abstract double getFov();

	public abstract double getYaw();

	public abstract double setYaw(double yaw);

	public abstract double setPitch(double pitch);

	public abstract double setFov(double fov);

	public abstract void setLod(int lod);

	public abstract void render(boolean tileCacheHigh);

	public abstract void release();

	/**
	 * Sets projectedX and projectedY.
	 */
	public abstract void moveTo(int x, int y);
}
