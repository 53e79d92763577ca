/*
 * Renders a view of a cylindrical panorama into a 32-bit back buffer, scanning each screen row
 * outward from its centre. updateView stores the angle limits and builds geometry and lookup
 * tables from the image size. resize attaches the back buffer, builds the per-row start and band
 * tables, and settles yaw, pitch and field of view. writeRows or setTiles supply the pixels. Each
 * angle setter tests a candidate view with isVisible, which leaves edge positions in shared arrays
 * for isInView to check, and commits only if both pass. render projects every screen row through
 * fixed-point atan and hypot tables, reading either the full image or a round-robin tile cache.
 */
package com.ixnelix.tourweaver.mapping;

import java.awt.Component;

/**
 * The tables depend on both image and screen size, so updateView, then resize, then setTiles or
 * writeRows have to run before render can draw anything.
 */
public final class PanoramaRenderer extends RenderBase {

	/**
	 * Lowest field of view, in radians, that setFovMin accepts; adjustAngles also falls back to
	 * it.
	 */
	private final double fovFloor = Math.PI / 10;
	/**
	 * Sampling mode handed to renderRows: 1 selects bilinear blending, any other value
	 * nearest-texel sampling.
	 */
	private int lod = 0;

	/**
	 * Highest column inside one tile (tileCols - 1), handed to LookupTable.lookup.
	 */
	private int lastTileCol;
	private int imageWidth, imageHeight; // source image dimensions

	/**
	 * Pixel width of the whole cylinder, round(2π · zoomRatio); column indices wrap at this value.
	 */
	private int circumference;
	/**
	 * Height of a band symmetric about the horizon that contains the whole image, set by
	 * updateGeometry.
	 */
	private int panoHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Column indices of yawMin and yawMax on the cylinder; yawMaxIndex is capped at imageWidth.
	 */
	private int yawMinIndex, yawMaxIndex; // yaw range indices
	private int pixelCount; // framebuffer size
	private int halfScreenWidth;

	/**
	 * Band counts per tilt class (spans of 4, 8 and 16 pixels); tileScale is the 8-bit fixed-point
	 * unit 256; halfScreenWidthCeil is the number of pixels each half of a row covers.
	 */
	private int bandCountFar, bandCountMid, bandCountNear, tileScale, halfScreenWidthCeil;
	/**
	 * cacheOffset is the panorama's centre row in fixed point plus half a texel and is passed as
	 * centerRow; wrapWidth is the circumference in fixed point; tileCols, tileRows and log2Cols
	 * describe one cached tile.
	 */
	private int cacheOffset, wrapWidth, tileCols, tileRows, log2Cols;

	/**
	 * Rows reached by pitchMax and pitchMin, and the tighter of those and the rows the image
	 * covers; isInView keeps edge rows strictly between clipTop and clipBottom.
	 */
	private int pitchMinRow, pitchMaxRow, clipBottom, clipTop;
	/**
	 * Number of cache slots and the slot last filled by loadTile; the start value -1 makes the
	 * first load use slot 0.
	 */
	private int tileCount, currentTile = -1;

	/**
	 * Image row y sits at panorama row y + offsetX + 1, so offsetY is the panorama row of the
	 * image's last row; maxOffsetY is -offsetX in fixed point and shifts projected rows into image
	 * rows.
	 */
	private int offsetX, maxOffsetY, offsetY;

	private double yawMax, yawMin, yaw, pitchMax, pitchMin, pitch;
	private double fovMax, fovMin;
	private double fov = 0.0; // field of view (radians)

	/**
	 * centerAngle is the elevation of the image's top row; imageWidth divided by radius gives
	 * zoomRatio.
	 */
	private double centerAngle, radius;
	/**
	 * Cached cos and sin of pitch, the projection distance in pixels, and the vertical half-angle
	 * of the view.
	 */
	private double cosPitch, sinPitch, projDistance, halfAngle;
	private double texelsPerRad; // texels per radian
	private double fixedScale; // zoomRatio * 256
	/**
	 * projScale scales the ray components to integers (2^18 over the larger panorama dimension);
	 * zoomRatio is the cylinder radius in pixels.
	 */
	private double projScale, zoomRatio,
	// middle of the allowed pitch range and the lowest reachable offset from centerAngle
	midAngle, halfSpan;

	/**
	 * Filled by isVisible and read by isInView: indices 0 to 2 describe the top screen row and 3
	 * to 5 the bottom row, edgeIndices holding source rows and edgeSamples source columns.
	 */
	private int[] edgeSamples, edgeIndices;
	/**
	 * Framebuffer index where each screen row's leftward and rightward scans begin.
	 */
	private int[] rightRowStart, leftRowStart;
	/**
	 * Per tilt class: the outer bound of each band, the same bounds shifted left by 12 for the
	 * atan index, and the pixels per band; the extra last bound entry holds the centre bound.
	 */
	private int[] rowBoundsA, rowOffsetsA, rowBoundsB, rowOffsetsB, rowBoundsC, rowOffsetsC, tileSpansA, tileSpansB, tileSpansC;
	/**
	 * lookupTable maps a 12-bit ratio to a fixed-point column offset; wrapIndex and rowStartTable
	 * turn columns and rows into imageData positions; tileColIndex and tileRowStart address a
	 * coarse grid one eighth the size.
	 */
	private int[] lookupTable, wrapIndex, rowStartTable, tileColIndex, tileRowStart;

	/**
	 * sqrtTable holds sqrt(1 + t²) in 12-bit fixed point; imageData is row-major, imageWidth
	 * pixels per row.
	 */
	private int[] sqrtTable = null, pixelBuffer, imageData;

	/**
	 * Passed to renderRows as its tiled flag: true reads through the tile cache, false reads
	 * imageData directly; writeRows clears it.
	 */
	private boolean dirty = false;
	/**
	 * Cleared by any check that finds the image, the limits or the screen unusable; nothing in
	 * this class sets it back, and setTiles, writeRows, render and the angle setters return early
	 * once it is false.
	 */
	private boolean valid = true;

	/**
	 * tileBuffers has one entry per tile, holding the cached pixels of that tile or no table;
	 * cacheSlots is the storage handed out round-robin; tiles are the sources polled with isReady.
	 */
	private LookupTable[] tileBuffers;
	private IntArrayCursor[] cacheSlots;
	private PixelSink[] tiles;

	/**
	 * Only the sqrt table is built here; every other table waits for updateView and resize.
	 */
	public PanoramaRenderer() {
		initSqrtTable();
	}

	/**
	 * Stores the limits and source size and rebuilds the geometry. yaw, pitch and fov are stored
	 * unchecked here and are clamped only when resize calls adjustAngles.
	 */
	@Override
	public void updateView(final int imageWidth, final int imageHeight, final double pitchMax, final double pitchMin, final double yawMax, final double yawMin, final double fovMax, final double fovMin,
			final double radius, final double centerAngle, final double fov, final double pitch, final double yaw, final boolean tiled, final int left, final int right, final Component component) {

		// Radius and centre are set first because setImageSize divides by radius and
		// updateGeometry reads centerAngle.
		setRadius(radius);
		setCenter(centerAngle);

		// An empty pitch or yaw range, max equal to min, marks the renderer unusable.
		if (pitchMax != pitchMin) {
			if (yawMax == yawMin)
				this.valid = false;
		} else {
			this.valid = false;
		}

		// The yaw limits come before setFovLimit, which caps fovMax by yawMax - yawMin.
		setPitchMax(pitchMax);
		setPitchMin(pitchMin);
		setYawMax(yawMax);
		setYawMin(yawMin);
		setFovLimit(fovMax);
		setFovMin(fovMin);

		if (this.valid) {
			this.setImageSize(imageWidth, imageHeight, tiled);
		}

		this.yaw = yaw;
		this.pitch = pitch;
		this.fov = fov;
	}

	/**
	 * Sets up the tile cache: each tile is one tileColumns-th of the image width and the full
	 * image height, and slots are allocated to fit a fixed memory budget.
	 */
	@Override
	public void setTiles(final PixelSink[] tiles, final int tileColumns) {
		if (!this.valid)
			return;

		this.tiles = tiles;
		this.dirty = true;
		// Example: imageWidth 4096 with 8 columns gives tiles 512 wide, lastTileCol 511 and
		// log2Cols 9, so tileIndex maps columns 0 to 511 to tile 0.
		this.tileCols = this.imageWidth / tileColumns;
		this.tileRows = this.imageHeight;
		this.lastTileCol = this.tileCols - 1;
		this.log2Cols = this.log2(this.tileCols);

		// number of cache slots that fit into a 36 MiB budget
		this.tileCount = 37748736 / (4 * this.tileCols * this.tileRows);

		// Example: a 512 × 2048 tile takes 4 MiB, so 37748736 / 4194304 gives 9 slots; a tile
		// larger than the budget gives 0 slots and disables rendering.
		if (this.tileCount == 0)
			this.valid = false;

		this.cacheSlots = new IntArrayCursor[this.tileCount];

		for (int i = 0; i < this.tileCount; i++) {
			this.cacheSlots[i] = new IntArrayCursor(new int[this.tileCols * this.tileRows]);
		}

		// One LookupTable per tile, each filled by loadTile the first time renderRows needs it.
		this.tileBuffers = new LookupTable[tileColumns];

		for (int i = 0; i < tileColumns; i++) {
			this.tileBuffers[i] = new LookupTable();
		}
	}

	/**
	 * A full-size block replaces imageData with the caller's array itself, so later writes to that
	 * array show through. Smaller blocks are copied into the existing imageData and need an
	 * earlier full-size call.
	 */
	@Override
	public void writeRows(final int[] src, final int dstX, final int dstY, final int width, final int height) {
		if (!this.valid)
			return;

		// From here on render reads imageData directly rather than the tile cache.
		this.dirty = false;

		if (width == this.imageWidth && height == this.imageHeight) {
			this.imageData = src;
			return;
		}

		// Row i of the block, width pixels long in src, lands at image row dstY + i starting at
		// column dstX.
		for (int i = 0; i < height; i++) {
			System.arraycopy(src, i * width, this.imageData, (dstY + i) * this.imageWidth + dstX, width);
		}
	}

	/**
	 * Attaches the back buffer, rebuilds the per-row tables and settles the view; setImageSize has
	 * to run first because projScale feeds the band tables.
	 */
	@Override
	public void resize(final int width, final int height, final int[] backBuffer, final Component component) {
		this.screenWidth = width;
		this.screenHeight = height;

		// Screens narrower than 64 pixels or with no height turn the renderer off.
		if (this.screenWidth < 64 || this.screenHeight <= 0) {
			// Half of 64 is 32 pixels, two 16-pixel bands in the shallow class; isVisible reads
			// bands bandCount - 2 and bandCount - 1, so it needs at least two bands.
			this.valid = false;
		}

		// The buffer is kept by reference, and render writes into it in place.
		this.pixelBuffer = backBuffer;
		this.pixelCount = pixelBuffer.length;

		// Every pixel gets one constant value before any frame is drawn.
		for (int i = 0; i < pixelCount; i++) {
			this.pixelBuffer[i] = 0xF0AF;
		}

		this.edgeSamples = new int[6];
		this.edgeIndices = new int[6];
		// Example: width 641 gives 321 and 320; width 640 gives 320 and 320.
		this.halfScreenWidthCeil = this.screenWidth + 1 >> 1;
		this.halfScreenWidth = this.screenWidth / 2;

		if (this.screenHeight > 0) {
			this.initTileTables(this.projScale, this.screenWidth, this.screenHeight);
		}

		// adjustAngles clamps the stored view into the limits and may itself clear valid.
		if (this.fovMax >= this.fovMin && this.valid) {
			this.adjustAngles(this.yaw, this.pitch, this.fov);
			return;
		}

		this.valid = false;
	}

	/**
	 * Derives the cylinder geometry, the lookup tables and the row and column limits for the given
	 * image size; the tiled flag sets the initial value of dirty.
	 */
	@Override
	public boolean setImageSize(final int width, final int height, final boolean tiled) {
		if (isValid(width, height)) {
			this.imageWidth = width;
			this.imageHeight = height;
			this.zoomRatio = this.imageWidth / this.radius;

			// updateGeometry sets circumference, panoHeight, offsetX and halfSpan, all of which
			// are read below.
			updateGeometry();

			if (tiled) {
				this.dirty = true;
			} else {
				this.dirty = false;
			}

			this.fixedScale = this.zoomRatio * 256.0;
			this.wrapWidth = this.circumference * 256;
			// initLookupTables has to run before maxOffsetY is set: it sets tileScale, which is
			// still 0 on the first call.
			this.initLookupTables(this.circumference, this.panoHeight);
			this.maxOffsetY = -this.tileScale * this.offsetX;
			this.offsetY = this.imageHeight + this.offsetX;
			// Example: circumference 4096 and panoHeight 1200 give 262144 / 4096 = 64.
			this.projScale = 262144.0 / Math.max(this.circumference, this.panoHeight);

			// The pitch limits are pulled inside the image's angular span, which runs from
			// centerAngle at the top to centerAngle - halfSpan at the bottom.
			if (this.pitchMax > this.centerAngle)
				this.pitchMax = this.centerAngle;

			if (this.pitchMin < this.centerAngle - this.halfSpan) {
				this.pitchMin = this.centerAngle - this.halfSpan;
			}

			// The min and max repeat the clamps above, so this is the middle of the clamped pitch
			// range.
			this.midAngle = (Math.min(this.centerAngle, this.pitchMax) + Math.max(this.centerAngle - this.halfSpan, this.pitchMin)) * 0.5;

			double upTan = Math.tan(this.pitchMax) * this.zoomRatio;
			double bottomTan = Math.tan(this.pitchMin) * this.zoomRatio;

			// A row is measured down from the top of the panoHeight band as its middle minus
			// tan(angle) · zoomRatio, rounded, minus one. Example: panoHeight 1200, pitchMax 0.5
			// and zoomRatio 652 give 600 - 356.2 + 0.5, so 244, so row 243.
			this.pitchMaxRow = (int) (this.panoHeight * 0.5 - upTan + 0.5) - 1;
			this.pitchMinRow = (int) (this.panoHeight * 0.5 - bottomTan + 0.5) - 1;

			// The clip rows are the narrower of the pitch-limit rows and the rows the image
			// actually covers.
			this.clipTop = this.pitchMaxRow > this.offsetX ? this.pitchMaxRow : this.offsetX;
			this.clipBottom = this.pitchMinRow < this.offsetY ? this.pitchMinRow : this.offsetY;

			// Example: circumference 4096 and yawMin π/2 give index 1024.
			this.yawMinIndex = (int) (this.circumference * this.yawMin / (Math.PI * 2.0) + 0.5);
			this.yawMaxIndex = (int) (this.circumference * this.yawMax / (Math.PI * 2.0) + 0.5);

			this.yawMaxIndex = this.yawMaxIndex < this.imageWidth ? this.yawMaxIndex : this.imageWidth;

			return true;
		}
		return false;
	}

	@Override
	public double getPitch() {
		return this.pitch;
	}

	@Override
	public double getFov() {
		return this.fov;
	}

	@Override
	public double getYaw() {
		return this.yaw;
	}

	/**
	 * Wraps the angle into 0..2π and adopts it only if the resulting view passes isVisible and
	 * isInView; the return value is the yaw now in effect.
	 */
	@Override
	public double setYaw(double yaw) {
		// Example: 7.0 becomes about 0.717 and -1.0 about 5.283; exactly 2π is left unchanged.
		while (yaw > Math.PI * 2.0) {
			yaw -= Math.PI * 2.0;
		}

		while (yaw < 0.0) {
			yaw += Math.PI * 2.0;
		}

		// isInView reads the edge arrays that isVisible has just filled, so the two calls must
		// stay in this order.
		if (this.yaw != yaw && this.valid) {
			if (isVisible(this.screenHeight, this.projScale, this.circumference, this.imageHeight, this.projDistance, this.pitch, this.sinPitch, this.cosPitch, this.halfAngle, yaw, this.cacheOffset)) {
				if (isInView())
					this.yaw = yaw;
			}
		}

		return this.yaw;
	}

	/**
	 * Each rejected pitch returns the old pitch unchanged.
	 */
	@Override
	public double setPitch(final double pitch) {
		if (this.pitch != pitch && this.valid) {

			// Rejects a pitch whose upper view edge, pitch + halfAngle, would rise above the
			// image's top angle centerAngle.
			if (pitch > this.centerAngle - this.halfAngle)
				return this.pitch;

			// Likewise for the lower view edge, pitch - halfAngle, against the image's bottom
			// angle centerAngle - halfSpan.
			if (pitch < this.centerAngle - this.halfSpan + this.halfAngle)
				return this.pitch;

			// cos and sin are computed once here and cached only if the pitch is accepted.
			final double cosPitch = Math.cos(pitch);
			final double sinPitch = Math.sin(pitch);

			if (!isVisible(this.screenHeight, this.projScale, this.circumference, this.imageHeight, this.projDistance, pitch, sinPitch, cosPitch, this.halfAngle, this.yaw, this.cacheOffset))
				return this.pitch;

			if (!this.isInView())
				return this.pitch;

			this.pitch = pitch;
			this.cosPitch = cosPitch;
			this.sinPitch = sinPitch;
		}

		return this.pitch;
	}

	/**
	 * Clamps the request into fovMin..fovMax and tries it with the current pitch; only an in-range
	 * request that fails gets a second try with the pitch moved. An accepted fov always updates
	 * projDistance and halfAngle with it.
	 */
	@Override
	public double setFov(double newFov) {
		if (this.fov != newFov && this.valid) {

			if (newFov > this.fovMax) {
				newFov = this.fovMax;
				// projDist is the distance to the image plane in pixels and halfAngle the vertical
				// half-angle. Example: width 800, height 600 and fov π/2 give tan 1, projDist 400
				// and halfAngle atan(0.75) ≈ 0.644.
				final double projDist = this.screenWidth * 0.5 / Math.tan(newFov * 0.5);
				final double halfAngle = Math.atan(this.screenHeight * Math.tan(newFov * 0.5) / this.screenWidth);

				if (this.isVisible(this.screenHeight, this.projScale, this.circumference, this.imageHeight, projDist, this.pitch, this.sinPitch, this.cosPitch, halfAngle, this.yaw, this.cacheOffset)) {
					if (this.isInView()) {
						this.projDistance = projDist;
						this.fov = newFov;
						this.halfAngle = halfAngle;
					}
				}
				return this.fov;
			}

			// Same as the fovMax branch with the lower limit; if the clamped value fails, fov
			// stays unchanged.
			if (newFov < this.fovMin) {
				newFov = this.fovMin;
				final double projDist = this.screenWidth * 0.5 / Math.tan(newFov * 0.5);
				final double halfAngle = Math.atan(this.screenHeight * Math.tan(newFov * 0.5) / this.screenWidth);

				if (this.isVisible(this.screenHeight, this.projScale, this.circumference, this.imageHeight, projDist, this.pitch, this.sinPitch, this.cosPitch, halfAngle, this.yaw, this.cacheOffset)) {
					if (this.isInView()) {
						this.projDistance = projDist;
						this.fov = newFov;
						this.halfAngle = halfAngle;
					}
				}
				return this.fov;
			}

			final double projectionDistance = this.screenWidth * 0.5 / Math.tan(newFov * 0.5);
			final double halfAngle = Math.atan(this.screenHeight * Math.tan(newFov * 0.5) / this.screenWidth);

			if (this.isVisible(this.screenHeight, this.projScale, this.circumference, this.imageHeight, projectionDistance, this.pitch, this.sinPitch, this.cosPitch, halfAngle, this.yaw, this.cacheOffset)) {
				if (this.isInView()) {
					this.projDistance = projectionDistance;
					this.fov = newFov;
					this.halfAngle = halfAngle;
					return this.fov;
				}
			}

			// move the pitch towards the middle of the range so the wider view fits
			double newPitch = this.pitch;

			// Example: halfAngle growing from 0.50 to 0.60 moves a pitch above midAngle down by
			// 0.20 and one below it up by 0.20; a pitch exactly at midAngle is kept.
			if (newPitch > this.midAngle) {
				newPitch -= (halfAngle - this.halfAngle) * 2.0;
			} else if (newPitch < this.midAngle) {
				newPitch += (halfAngle - this.halfAngle) * 2.0;
			}

			final double cosNewPitch = Math.cos(newPitch);
			final double sinNewPitch = Math.sin(newPitch);

			if (this.isVisible(this.screenHeight, this.projScale, this.circumference, this.imageHeight, projectionDistance, newPitch, sinNewPitch, cosNewPitch, halfAngle, this.yaw, this.cacheOffset)) {
				if (this.isInView()) {
					this.projDistance = projectionDistance;
					this.fov = newFov;
					this.pitch = newPitch;
					this.cosPitch = cosNewPitch;
					this.sinPitch = sinNewPitch;
					this.halfAngle = halfAngle;
				}
			}
		}

		return this.fov;
	}

	@Override
	public void setLod(final int lod) {
		this.lod = lod;
	}

	/**
	 * Draws nothing unless valid is set and isInView holds; isInView here judges the edge data
	 * left by the most recent isVisible call.
	 */
	@Override
	public void render(final boolean tileCacheHigh) {
		if (!this.valid || !this.isInView())
			return;

		this.renderRows(this.screenHeight, this.projScale, this.circumference, this.projDistance, this.pitch, this.sinPitch, this.cosPitch, this.halfAngle, this.yaw, this.cacheOffset, this.lod, this.dirty,
				this.log2Cols, this.rowStartTable, this.wrapIndex, this.tileBuffers, this.tiles, this.cacheSlots, this.lastTileCol);
	}

	/**
	 * Drops the image, the back buffer and the lookup tables, keeps the tiles array and the sqrt
	 * table, and requests a garbage collection.
	 */
	@Override
	public void release() {
		this.imageData = null;
		this.pixelBuffer = null;
		this.rightRowStart = null;
		this.leftRowStart = null;
		this.rowBoundsA = null;
		this.rowOffsetsA = null;
		this.rowBoundsB = null;
		this.rowOffsetsB = null;
		this.rowBoundsC = null;
		this.rowOffsetsC = null;
		this.tileSpansA = null;
		this.tileSpansB = null;
		this.tileSpansC = null;
		this.lookupTable = null;
		this.wrapIndex = null;
		this.rowStartTable = null;
		this.edgeSamples = null;
		this.edgeIndices = null;
		// The edge arrays are replaced with fresh all-zero ones, so isInView keeps working after
		// the release.
		this.edgeSamples = new int[6];
		this.edgeIndices = new int[6];
		this.cacheSlots = null;
		this.tileBuffers = null;
		System.gc();
	}

	/**
	 * Adding offsetX + 1 turns an image row into a panorama row before the point is projected.
	 */
	@Override
	public void moveTo(final int x, final int y) {
		drawAt(this.imageWidth, this.screenWidth, this.screenHeight, this.projDistance, this.yaw, this.pitch, x, y + this.offsetX + 1, this.radius);
	}

	// projects a panorama point onto the screen and stores it in projectedX / projectedY
	private void drawAt(final int width, final int viewWidth, final int viewHeight, final double distance, final double viewYaw, final double viewPitch, final int x, final int y, final double span) {

		// The sum tested below is the dot product of the view direction with the point's
		// direction; it is positive only for points in front of the viewer.
		double yawAngle = viewYaw - Math.PI;
		double cosYaw = Math.cos(yawAngle);
		double sinYaw = Math.sin(yawAngle);
		double cosPitch = Math.cos(viewPitch);
		double sinPitch = Math.sin(viewPitch);

		// a is the point's horizontal angle from the image centre, scaled by span; b is its
		// elevation from the middle of panoHeight, at 2π / circumference radians per row.
		double a = (x - width / 2.0) / width * span;
		double b = (panoHeight / 2.0 - y) / circumference * (Math.PI * 2.0);

		double cosA = Math.cos(a);
		double sinA = Math.sin(a);
		double cosB = Math.cos(b);
		double sinB = Math.sin(b);

		if (cosYaw * cosPitch * cosA * cosB + sinYaw * cosPitch * sinA * cosB + sinPitch * sinB > 0.0) {
			// Dividing distance by that dot product scales the direction so that it meets the
			// image plane.
			double scale = distance / (cosYaw * cosPitch * cosA * cosB + sinYaw * cosPitch * sinA * cosB + sinPitch * sinB);
			double dy = scale * sinB;

			projectedX = (int) (scale * cosB * Math.sin(a - yawAngle) + viewWidth / 2.0);
			projectedY = (int) (viewHeight / 2.0 - (int) ((dy - distance * sinPitch) / cosPitch));
		} else {
			// Points behind the viewer get coordinates 100000 pixels past the screen's far corner.
			projectedX = viewWidth + 100000;
			projectedY = viewHeight + 100000;
		}
	}

	// traces the top and bottom screen rows and records their edge positions in edgeIndices / edgeSamples
	private final boolean isVisible(final int rows, final double scale, final int width, final int height, final double distance, final double pitch, final double sinPitch, final double cosPitch,
			final double halfAngle, final double yaw, final int centerRow) {

		// Rejects a view whose top or bottom would pass straight up or straight down.
		if (halfAngle + pitch > Math.PI * 0.5)
			return false;

		if (pitch - halfAngle < -Math.PI * 0.5)
			return false;

		// Repeats the updateView checks so that a degenerate or disabled setup never yields a
		// visible view.
		if (this.yawMax == this.yawMin)
			return false;

		if (this.pitchMax == this.pitchMin)
			return false;

		if (!this.valid)
			return false;

		// The tilt-class choice matches renderRows, so the edges come from the same bands and the
		// same interpolation the renderer will draw.
		int step = 2;
		final double tilt = (pitch < 0.0 ? -pitch : pitch) + halfAngle;
		final int bandCount;
		final int[] spans;
		final int[] bounds;
		final int[] offsets;

		if (tilt < Math.PI * 0.25) {
			step = 4;
			bandCount = this.bandCountNear;
			spans = this.tileSpansC;
			bounds = this.rowBoundsC;
			offsets = this.rowOffsetsC;
		} else if (tilt < Math.PI * 0.5) {
			step = 3;
			bandCount = this.bandCountMid;
			spans = this.tileSpansB;
			bounds = this.rowBoundsB;
			offsets = this.rowOffsetsB;
		} else {
			bandCount = this.bandCountFar;
			spans = this.tileSpansA;
			bounds = this.rowBoundsA;
			offsets = this.rowOffsetsA;
		}

		// yawColumn is the yaw in 8-bit fixed-point columns, offset by half the circumference and
		// wrapped into 0..wrapWidth - 1; the double remainder also handles negative products.
		// Example: circumference 4096 and yaw 0 give 524288 - 128 = 524160.
		final int yawColumn = ((int) (this.fixedScale * yaw + this.wrapWidth / 2.0) % this.wrapWidth + this.wrapWidth) % this.wrapWidth - 128;
		final int[] atanTable = this.lookupTable;
		final int[] sqrt = this.sqrtTable;
		final int[] columns = this.wrapIndex;
		// depth and lateral are the ray components of a screen row after rotation by pitch, scaled
		// by projScale; the top row lies rows >> 1 rows above the centre, and each row further
		// down adds depthStep and lateralStep.
		final double startDepth = scale * (distance * cosPitch - (rows >> 1) * sinPitch + 0.5);
		final double startLateral = scale * (distance * sinPitch + (rows >> 1) * cosPitch - 0.5);
		final double depthStep = scale * sinPitch;
		final double lateralStep = -scale * cosPitch;

		// top screen row
		int depth = (int) startDepth;
		int lateral = (int) startLateral;

		// Depth 0 is raised to 1 so the divisions by depth below cannot divide by zero.
		if (depth == 0)
			depth = 1;

		// The index (bound << 12) / (depth + bound) is B / (D + B) in 12-bit fixed point, and the
		// atan table turns it into atan(B / D) in columns; the entry at bandCount uses the centre
		// bound.
		int columnOffset = atanTable[offsets[bandCount] / (depth + bounds[bandCount])];
		int maxScale;

		// maxScale is hypot(depth, bound): dividing the smaller by the larger keeps the sqrt index
		// within 0..4096. Example: depth 3 and bound 4 give index 3072, sqrt entry 5120 and 4 ·
		// 5120 >> 12 = 5.
		if (bounds[bandCount] < depth) {
			maxScale = Math.max(1, depth * sqrt[offsets[bandCount] / depth] >> 12);
		} else {
			maxScale = Math.max(1, bounds[bandCount] * sqrt[(depth << 12) / bounds[bandCount]] >> 12);
		}

		boolean positive;
		double scaled;
		int rowFixed;

		// The row offset is lateral / hypot · texelsPerRad, the elevation's tangent in fixed-point
		// rows; the sign of lateral puts it above or below centerRow.
		if (lateral < 0) {
			lateral = -lateral;
			positive = false;
			scaled = (lateral << 12) * this.texelsPerRad;
			rowFixed = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
		} else {
			positive = true;
			scaled = (lateral << 12) * this.texelsPerRad;
			rowFixed = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
		}

		int vertical = this.maxOffsetY + rowFixed;
		int nextColumnOffset = atanTable[offsets[0] / (depth + bounds[0])];

		if (bounds[0] < depth) {
			maxScale = Math.max(1, depth * sqrt[offsets[0] / depth] >> 12);
		} else {
			maxScale = Math.max(1, bounds[0] * sqrt[(depth << 12) / bounds[0]] >> 12);
		}

		int nextRow;
		if (positive) {
			nextRow = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
		} else {
			nextRow = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
		}

		int nextVertical = this.maxOffsetY + nextRow;
		int columnStep = nextColumnOffset - columnOffset >> step;
		int verticalStep = nextVertical - vertical >> step;
		int count = spans[0];
		// The source row is the fixed-point position less half a texel, shifted down by 8; a row
		// outside 0..height - 1 rejects the view.
		int row = vertical - 128 >> 8;

		if (row < 0)
			return false;
		if (row >= height)
			return false;

		this.edgeIndices[1] = row;

		// Columns are wrapped once around the circumference, by adding or subtracting width.
		int column = yawColumn - columnOffset - 128 >> 8;
		if (column < 0)
			column += width;
		this.edgeSamples[1] = columns[column];

		column = yawColumn + columnOffset - 128 >> 8;
		if (column >= width)
			column -= width;
		this.edgeSamples[1] = columns[column];

		// The outermost pixel is found the way renderRows reaches it: start at band bandCount - 2,
		// step toward band bandCount - 1, and stop after spans[bandCount - 1] - 1 steps.
		columnOffset = atanTable[offsets[bandCount - 2] / (depth + bounds[bandCount - 2])];

		if (bounds[bandCount - 2] < depth) {
			maxScale = Math.max(1, depth * sqrt[offsets[bandCount - 2] / depth] >> 12);
		} else {
			maxScale = Math.max(1, bounds[bandCount - 2] * sqrt[(depth << 12) / bounds[bandCount - 2]] >> 12);
		}

		int bandRow;
		if (positive) {
			bandRow = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
		} else {
			bandRow = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
		}

		int bandVertical = this.maxOffsetY + bandRow;
		int lastColumnOffset = atanTable[offsets[bandCount - 1] / (depth + bounds[bandCount - 1])];

		if (bounds[bandCount - 1] < depth) {
			maxScale = Math.max(1, depth * sqrt[offsets[bandCount - 1] / depth] >> 12);
		} else {
			maxScale = Math.max(1, bounds[bandCount - 1] * sqrt[(depth << 12) / bounds[bandCount - 1]] >> 12);
		}

		int lastRow;
		if (positive) {
			lastRow = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
		} else {
			lastRow = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
		}

		int lastVertical = this.maxOffsetY + lastRow;
		int lastColumnStep = lastColumnOffset - columnOffset >> step;
		int lastVerticalStep = lastVertical - bandVertical >> step;
		int lastCount = spans[bandCount - 1];
		int edgeColumn = columnOffset + lastColumnStep * (lastCount - 1);

		row = bandVertical + lastVerticalStep * (lastCount - 1) - 128 >> 8;

		if (row < 0)
			return false;
		if (row >= height)
			return false;

		// Top line layout: indices 0 and 2 hold the outer-edge row and index 1 the centre row;
		// sample 2 comes from yawColumn - edgeColumn and sample 0 from yawColumn + edgeColumn.
		this.edgeIndices[0] = row;
		this.edgeIndices[2] = row;

		column = yawColumn - edgeColumn - 128 >> 8;
		if (column < 0)
			column += width;
		this.edgeSamples[2] = columns[column];

		column = yawColumn + edgeColumn - 128 >> 8;
		if (column >= width)
			column -= width;
		this.edgeSamples[0] = columns[column];

		// bottom screen row
		depth = (int) (startDepth + depthStep * (rows - 1));
		// Bottom line: the same steps after rows - 1 increments, stored in indices 3, 4 and 5 with
		// the same layout.
		lateral = (int) (startLateral + lateralStep * (rows - 1));

		if (depth == 0)
			depth = 1;

		columnOffset = atanTable[offsets[bandCount] / (depth + bounds[bandCount])];

		if (bounds[bandCount] < depth) {
			maxScale = Math.max(1, depth * sqrt[offsets[bandCount] / depth] >> 12);
		} else {
			maxScale = Math.max(1, bounds[bandCount] * sqrt[(depth << 12) / bounds[bandCount]] >> 12);
		}

		if (lateral < 0) {
			lateral = -lateral;
			positive = false;
			scaled = (lateral << 12) * this.texelsPerRad;
			rowFixed = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
		} else {
			positive = true;
			scaled = (lateral << 12) * this.texelsPerRad;
			rowFixed = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
		}

		vertical = this.maxOffsetY + rowFixed;
		nextColumnOffset = atanTable[offsets[0] / (depth + bounds[0])];

		if (bounds[0] < depth) {
			maxScale = Math.max(1, depth * sqrt[offsets[0] / depth] >> 12);
		} else {
			maxScale = Math.max(1, bounds[0] * sqrt[(depth << 12) / bounds[0]] >> 12);
		}

		if (positive) {
			nextRow = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
		} else {
			nextRow = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
		}

		nextVertical = this.maxOffsetY + nextRow;
		columnStep = nextColumnOffset - columnOffset >> step;
		verticalStep = nextVertical - vertical >> step;
		count = spans[0];
		row = vertical - 128 >> 8;

		if (row < 0)
			return false;
		if (row >= height)
			return false;

		this.edgeIndices[4] = row;

		column = yawColumn - columnOffset - 128 >> 8;
		if (column < 0)
			column += width;
		this.edgeSamples[4] = columns[column];

		column = yawColumn + columnOffset - 128 >> 8;
		if (column >= width)
			column -= width;
		this.edgeSamples[4] = columns[column];

		columnOffset = atanTable[offsets[bandCount - 2] / (depth + bounds[bandCount - 2])];

		if (bounds[bandCount - 2] < depth) {
			maxScale = Math.max(1, depth * sqrt[offsets[bandCount - 2] / depth] >> 12);
		} else {
			maxScale = Math.max(1, bounds[bandCount - 2] * sqrt[(depth << 12) / bounds[bandCount - 2]] >> 12);
		}

		if (positive) {
			bandRow = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
		} else {
			bandRow = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
		}

		bandVertical = this.maxOffsetY + bandRow;
		lastColumnOffset = atanTable[offsets[bandCount - 1] / (depth + bounds[bandCount - 1])];

		if (bounds[bandCount - 1] < depth) {
			maxScale = Math.max(1, depth * sqrt[offsets[bandCount - 1] / depth] >> 12);
		} else {
			maxScale = Math.max(1, bounds[bandCount - 1] * sqrt[(depth << 12) / bounds[bandCount - 1]] >> 12);
		}

		if (positive) {
			lastRow = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
		} else {
			lastRow = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
		}

		lastVertical = this.maxOffsetY + lastRow;
		lastColumnStep = lastColumnOffset - columnOffset >> step;
		lastVerticalStep = lastVertical - bandVertical >> step;
		lastCount = spans[bandCount - 1];
		edgeColumn = columnOffset + lastColumnStep * (lastCount - 1);

		row = bandVertical + lastVerticalStep * (lastCount - 1) - 128 >> 8;

		if (row < 0)
			return false;
		if (row >= height)
			return false;

		this.edgeIndices[3] = row;
		this.edgeIndices[5] = row;

		column = yawColumn - edgeColumn - 128 >> 8;
		if (column < 0)
			column += width;
		this.edgeSamples[5] = columns[column];

		column = yawColumn + edgeColumn - 128 >> 8;
		if (column >= width)
			column -= width;
		this.edgeSamples[3] = columns[column];

		// With the view tilted up, outer-edge rows above the centre rows on both lines reject the
		// view; with it tilted down, outer-edge rows below them do.
		if (pitch > 0.0) {
			if (this.edgeIndices[0] < this.edgeIndices[1] && this.edgeIndices[3] < this.edgeIndices[4])
				return false;
		}

		if (pitch < 0.0) {
			if (this.edgeIndices[0] > this.edgeIndices[1] && this.edgeIndices[3] > this.edgeIndices[4])
				return false;
		}

		return true;
	}

	/**
	 * Judges the edge data left by the last isVisible call: the four stored rows, shifted by
	 * offsetX, must lie strictly between clipTop and clipBottom.
	 */
	private boolean isInView() {
		if (edgeIndices[0] + offsetX > clipTop && edgeIndices[0] + offsetX < clipBottom
				&& edgeIndices[1] + offsetX > clipTop && edgeIndices[1] + offsetX < clipBottom
				&& edgeIndices[3] + offsetX < clipBottom && edgeIndices[3] + offsetX > clipTop
				&& edgeIndices[4] + offsetX < clipBottom && edgeIndices[4] + offsetX > clipTop) {

			// Unless the yaw range covers the whole circumference, each line's columns must be
			// ordered with sample 0 ≤ sample 1 ≤ sample 2 and sample 3 ≤ sample 4 ≤ sample 5.
			if (yawMaxIndex - yawMinIndex != circumference) {
				if (edgeSamples[1] > edgeSamples[2])
					return false;
				if (edgeSamples[1] < edgeSamples[0])
					return false;
			}

			if (yawMaxIndex - yawMinIndex != circumference) {
				if (edgeSamples[4] > edgeSamples[5])
					return false;
				if (edgeSamples[4] < edgeSamples[3])
					return false;
			}

			// Every tested edge column must fall within yawMinIndex..yawMaxIndex; samples 2 and 5
			// are checked only against the upper bound.
			if (edgeSamples[0] >= yawMinIndex && edgeSamples[0] <= yawMaxIndex && edgeSamples[2] <= yawMaxIndex
					&& edgeSamples[3] >= yawMinIndex && edgeSamples[3] <= yawMaxIndex && edgeSamples[5] <= yawMaxIndex) {
				// Finally, the top line's centre row must lie above the bottom line's.
				return edgeIndices[1] < edgeIndices[4];
			}
		}

		return false;
	}

	/**
	 * True until a full-size writeRows call supplies imageData, and again after release.
	 */
	public boolean isEmpty() {
		if (this.imageData == null)
			return true;
		return false;
	}

	/**
	 * Clamps into 0..2π.
	 */
	private void setYawMax(double yawMax) {
		if (yawMax > Math.PI * 2.0)
			yawMax = Math.PI * 2.0;

		if (yawMax < 0.0)
			yawMax = 0.0;

		this.yawMax = yawMax;
	}

	private void setYawMin(double yawMin) {
		if (yawMin > Math.PI * 2.0)
			yawMin = Math.PI * 2.0;

		if (yawMin < 0.0)
			yawMin = 0.0;

		this.yawMin = yawMin;
	}

	/**
	 * Clamped to at most π/2, straight up.
	 */
	private void setPitchMax(final double pitchMax) {
		this.pitchMax = pitchMax;

		if (pitchMax > Math.PI * 0.5)
			this.pitchMax = Math.PI * 0.5;
	}

	private void setPitchMin(final double pitchMin) {
		this.pitchMin = pitchMin;

		if (pitchMin < -Math.PI * 0.5) {
			this.pitchMin = -Math.PI * 0.5;
		}
	}

	/**
	 * Example: a yaw range of 1.0 caps fovMax at 1.0 - 0.01745 ≈ 0.9825, whenever that is below
	 * the fixed upper bound.
	 */
	private void setFovLimit(double value) {
		fovMax = value;
		value = Math.min(2.6179938779914944, yawMax - yawMin - 0.017453292519943295);

		if (fovMax > value) {
			fovMax = value;
		}
	}

	private void setFovMin(final double fovMin) {
		this.fovMin = fovMin;

		// The floor is fovFloor, 18 degrees.
		if (fovMin < fovFloor)
			this.fovMin = fovFloor;
	}

	private void setCenter(final double newCenter) {
		centerAngle = newCenter;
	}

	private void setRadius(final double newRadius) {
		radius = newRadius;
	}

	/**
	 * Brings a stored view into the limits and falls back to a centred view if it still fails; the
	 * result is committed even when valid has been cleared.
	 */
	private void adjustAngles(double yaw, double pitch, double fov) {
		while (yaw > Math.PI * 2.0) {
			yaw -= Math.PI * 2.0;
		}

		while (yaw < 0.0) {
			yaw += Math.PI * 2.0;
		}

		if (fov < fovMin)
			fov = fovMin;

		if (fov > fovMax)
			fov = fovMax;

		// angleOffset is the vertical half-angle and pixelSize the projection distance for this
		// fov.
		double angleOffset = Math.atan(screenHeight * Math.tan(fov * 0.5) / screenWidth);
		double pixelSize = halfScreenWidth / Math.tan(fov * 0.5);

		// Pitch is clamped so that the view's top and bottom stay within pitchMax and pitchMin.
		if (pitch > pitchMax - angleOffset) {
			pitch = pitchMax - angleOffset;
		} else if (pitch < pitchMin + angleOffset) {
			pitch = pitchMin + angleOffset;
		}

		double cosPitch = Math.cos(pitch);
		double sinPitch = Math.sin(pitch);

		boolean visible = isVisible(screenHeight, projScale, circumference, imageHeight, pixelSize, pitch, sinPitch, cosPitch, angleOffset, yaw, cacheOffset);

		if (!visible || !isInView()) {
			// fall back to a centered view that fits into the allowed range
			pitch = midAngle;
			cosPitch = Math.cos(pitch);
			sinPitch = Math.sin(pitch);

			// angleOffset becomes half the usable pitch range less a small margin, and fov the
			// horizontal angle whose vertical half-angle that is. Example: a range of 1.0 at 4:3
			// gives 0.486, then tan 0.528 · 4/3 ≈ 0.704, then fov ≈ 2 · 0.613 = 1.226.
			angleOffset = Math.abs(Math.min(centerAngle, pitchMax) - Math.max(centerAngle - halfSpan, pitchMin)) * 0.5 - 0.013962634015954637;
			fov = Math.atan(screenWidth * Math.tan(angleOffset) / screenHeight) * 2.0;
			pixelSize = screenWidth * 0.5 / Math.tan(fov * 0.5);

			// A fov that is too wide is clamped; one below fovFloor disables rendering; one
			// between fovFloor and fovMin lowers the minimum to fovFloor so that this fov stays
			// allowed.
			if (fov > fovMax) {
				fov = fovMax;
			} else if (fov < fovFloor) {
				valid = false;
			} else if (fov < fovMin) {
				fovMin = fovFloor;
			}

			// A view taller than the pitch range disables rendering; if clipTop lies below or
			// clipBottom lies above row panoHeight / 2 - 1, the fov drops to fovFloor.
			if (angleOffset * 2.0 > pitchMax - pitchMin) {
				valid = false;
			} else if (clipTop > panoHeight / 2 - 1) {
				fov = fovFloor;
			} else if (clipBottom < panoHeight / 2 - 1) {
				fov = fovFloor;
			}

			pixelSize = screenWidth * 0.5 / Math.tan(fov * 0.5);
			angleOffset = Math.atan(screenHeight * Math.tan(fov * 0.5) / screenWidth);
			// Yaw moves to the middle of the allowed column range, converted back to radians.
			// Example: indices 0 and 2048 of 4096 give π/2.
			yaw = (yawMaxIndex + yawMinIndex) * (Math.PI * 2.0) / circumference * 0.5;
		}

		// The allowed yaw range has to be wider than the fov.
		if ((yawMaxIndex - yawMinIndex) * (Math.PI * 2.0) / circumference <= fov)
			valid = false;

		// Final check; a failure clears valid, but the values are still stored below.
		if (isVisible(screenHeight, projScale, circumference, imageHeight, pixelSize, pitch, sinPitch, cosPitch, angleOffset, yaw, cacheOffset)) {
			if (!this.isInView())
				valid = false;
		} else {
			valid = false;
		}

		this.fov = fov;
		this.yaw = yaw;
		this.pitch = pitch;
		this.sinPitch = sinPitch;
		this.cosPitch = cosPitch;
		projDistance = pixelSize;
		halfAngle = angleOffset;
	}

	/**
	 * Floor of log2: 512 gives 9, 600 gives 9, and 0 or 1 give 0.
	 */
	private int log2(final int value) {
		int remaining = value;
		int result = 0;

		while (remaining > 1) {
			remaining >>= 1;
			result++;
		}

		return result;
	}

	/**
	 * Builds the per-row start indices and, for each tilt class, the band spans and bounds that
	 * renderRows walks from the centre of a row outward.
	 */
	private void initTileTables(final double scale, final int stride, final int rows) {
		rightRowStart = new int[rows];
		leftRowStart = new int[rows];

		int leftStart = halfScreenWidth;
		// focalLength is projScale rounded; each band reaches focalLength · span further in
		// projected units.
		int focalLength = (int) (scale + 0.5);
		int innerBound = 1;

		// On an even width the two halves start at adjacent pixels and the centre bound is half
		// the focal length; on an odd width both start on the middle pixel with bound 1. Example:
		// width 640 starts at 319 and 320.
		if (stride % 2 == 0) {
			innerBound = focalLength + 1 >> 1;
			leftStart = halfScreenWidth - 1;
		}

		int innerOffset = innerBound << 12;

		rightRowStart[0] = halfScreenWidth;
		leftRowStart[0] = leftStart;

		// Each row's starts lie one stride after those of the row above.
		for (int i = 1; i < rows; i++) {
			rightRowStart[i] = stride + rightRowStart[i - 1];
			leftRowStart[i] = stride + leftRowStart[i - 1];
		}

		// count is the number of span-wide bands needed to cover halfScreenWidthCeil, rounded up;
		// the last band is cut to the remainder. Example: 321 pixels with span 4 give 81 bands,
		// the last one 1 pixel wide.
		int count = 0;
		int span = 1 << 2;

		for (int covered = 0; covered < halfScreenWidthCeil; covered += span) {
			count++;
		}

		tileSpansA = new int[count];

		int total = 0;

		for (int i = 0; i < count; i++) {
			tileSpansA[i] = span;
			total += span;

			if (total > halfScreenWidthCeil) {
				tileSpansA[i] = halfScreenWidthCeil - (total - span);
			}
		}

		// The arrays get one extra entry, at index count, for the centre bound; decrementing
		// bandCountFar afterwards makes bandCountFar index that entry.
		bandCountFar = count + 1;
		rowBoundsA = new int[bandCountFar];
		rowOffsetsA = new int[bandCountFar];
		rowBoundsA[count] = innerBound;
		rowOffsetsA[count] = innerOffset;

		// Band i's outer bound is innerBound + (i + 1) · bandDepth, and each offset is that bound
		// shifted left by 12 for the atan index.
		int bandDepth = focalLength * span;

		rowBoundsA[0] = innerBound + bandDepth;
		rowOffsetsA[0] = rowBoundsA[0] << 12;

		for (int i = 1; i < count; i++) {
			rowBoundsA[i] = bandDepth + rowBoundsA[i - 1];
			rowOffsetsA[i] = rowBoundsA[i] << 12;
		}

		bandCountFar--;
		count = 0;
		// Same construction with 8-pixel bands for the middle tilt class.
		span = 1 << 3;

		for (int covered = 0; covered < halfScreenWidthCeil; covered += span) {
			count++;
		}

		tileSpansB = new int[count];
		total = 0;

		for (int i = 0; i < count; i++) {
			tileSpansB[i] = span;
			total += span;

			if (total > halfScreenWidthCeil) {
				tileSpansB[i] = halfScreenWidthCeil - (total - span);
			}
		}

		bandCountMid = count + 1;
		rowBoundsB = new int[bandCountMid];
		rowOffsetsB = new int[bandCountMid];
		rowBoundsB[count] = innerBound;
		rowOffsetsB[count] = innerOffset;

		bandDepth = focalLength * span;

		rowBoundsB[0] = innerBound + bandDepth;
		rowOffsetsB[0] = rowBoundsB[0] << 12;

		for (int i = 1; i < count; i++) {
			rowBoundsB[i] = bandDepth + rowBoundsB[i - 1];
			rowOffsetsB[i] = rowBoundsB[i] << 12;
		}

		bandCountMid--;
		count = 0;
		// Same construction with 16-pixel bands for the shallow tilt class.
		span = 1 << 4;

		for (int covered = 0; covered < halfScreenWidthCeil; covered += span) {
			count++;
		}

		tileSpansC = new int[count];
		total = 0;

		for (int i = 0; i < count; i++) {
			tileSpansC[i] = span;
			total += span;

			if (total > halfScreenWidthCeil) {
				tileSpansC[i] = halfScreenWidthCeil - (total - span);
			}
		}

		bandCountNear = count + 1;
		rowBoundsC = new int[bandCountNear];
		rowOffsetsC = new int[bandCountNear];
		rowBoundsC[count] = innerBound;
		rowOffsetsC[count] = innerOffset;

		bandDepth = focalLength * span;

		rowBoundsC[0] = innerBound + bandDepth;
		rowOffsetsC[0] = rowBoundsC[0] << 12;

		for (int i = 1; i < count; i++) {
			rowBoundsC[i] = bandDepth + rowBoundsC[i - 1];
			rowOffsetsC[i] = rowBoundsC[i] << 12;
		}

		bandCountNear--;
	}

	/**
	 * Entry i holds sqrt(1 + (i / 4096)²) in 12-bit fixed point, rounded; the table is built only
	 * once.
	 */
	private void initSqrtTable() {
		double step = 0.000244140625;
		double pos = 0.0;

		if (this.sqrtTable == null) {
			this.sqrtTable = new int[4097];

			for (int i = 0; i < 4096; i++) {
				this.sqrtTable[i] = (int) (Math.sqrt(1.0 + pos * pos) * 4096.0 + 0.5);
				pos += step;
			}

			// The loop stops at 4095, so the entry for t = 1 is set on its own.
			this.sqrtTable[4096] = (int) (Math.sqrt(2.0) * 4096.0);
		}
	}

	private boolean initLookupTables(final int cols, final int rows) {
		double step = 0.000244140625;
		double pos = 0.0;

		this.lookupTable = new int[4097];
		this.wrapIndex = new int[this.circumference + 1];
		this.rowStartTable = new int[this.imageHeight + 1];
		this.tileColIndex = new int[this.circumference / 8 + 1];
		this.tileRowStart = new int[this.imageHeight / 8 + 1];

		// wrapIndex maps each column to itself; the extra last entry repeats the final column so
		// that reading column + 1 at the end stays in range.
		for (int i = 0; i < this.circumference; i++) {
			this.wrapIndex[i] = i;
		}

		this.wrapIndex[this.circumference] = this.circumference - 1;

		for (int i = 0; i < this.circumference / 8; i++) {
			this.tileColIndex[i] = i;
		}

		// Same for the coarse column table, one entry per 8 columns.
		this.tileColIndex[this.circumference >> 3] = this.circumference / 8 - 1;

		int start = 0;

		// rowStartTable[i] is i · imageWidth; the extra entry repeats the last row so that srcRow
		// + 1 on the bottom row stays inside the image.
		for (int i = 0; i < this.imageHeight; i++) {
			this.rowStartTable[i] = start;
			start += this.imageWidth;
		}

		this.rowStartTable[this.imageHeight] = start - this.imageWidth;

		start = 0;

		// tileRowStart steps by imageWidth / 8 for every 8 rows, so together with tileColIndex it
		// addresses imageData as a grid an eighth as wide and an eighth as high.
		for (int i = 0; i < this.imageHeight / 8; i++) {
			this.tileRowStart[i] = start;
			start += this.imageWidth / 8;
		}

		this.tileRowStart[this.imageHeight >> 3] = start - this.imageWidth / 8;

		int shift = 8;

		this.tileScale = 1 << shift;

		int baseOffset = shift > 0 ? 1 << shift - 1 : 0;
		// center is half the circumference in fixed point, cols · 128.
		int center = (cols << shift) / 2;

		// texelsPerRad is the cylinder radius in fixed-point pixels, cols / 2π · 256.
		this.texelsPerRad = cols / (Math.PI * 2.0) * this.tileScale;

		// Example: panoHeight 1200 gives 1200 · 128 + 128 = 153728.
		this.cacheOffset = (int) (rows * this.tileScale * 0.5) + baseOffset;

		// Entry i stores center minus atan(p / (1 - p)) in fixed-point columns, with p = i / 4096.
		for (int i = 0; i < 4096; i++) {
			int value = (int) (Math.atan(pos / (1.0 - pos)) * this.texelsPerRad + 0.5);

			this.lookupTable[i] = center - value;
			pos += step;
		}

		// p = 1 would divide by zero, so the last entry uses the limit π/2 directly.
		this.lookupTable[4096] = center - (int) (this.texelsPerRad * Math.PI * 0.5 + 0.5);

		return true;
	}

	/**
	 * Fills the back buffer one screen row at a time: project depth and lateral, then walk the
	 * bands outward, stepping the column offset and source row linearly across each band and
	 * writing one pixel on each side per step.
	 */
	private final void renderRows(final int rows, final double scale, final int width, final double distance, final double pitch, final double sinPitch, final double cosPitch, final double halfAngle,
			final double yaw, final int centerRow, final int quality, final boolean tiled, final int tileShift, final int[] rowStarts, final int[] columns, final LookupTable[] buffers,
			final PixelSink[] tiles, final IntArrayCursor[] slots, final int lastColumn) {

		int step = 2;
		double tilt = (pitch < 0.0 ? -pitch : pitch) + halfAngle;

		int bandCount;
		int[] spans;
		int[] bounds;
		int[] offsets;

		if (tilt < Math.PI * 0.25) {
			step = 4;
			bandCount = this.bandCountNear;
			spans = this.tileSpansC;
			bounds = this.rowBoundsC;
			offsets = this.rowOffsetsC;
		} else if (tilt < Math.PI * 0.5) {
			step = 3;
			bandCount = this.bandCountMid;
			spans = this.tileSpansB;
			bounds = this.rowBoundsB;
			offsets = this.rowOffsetsB;
		} else {
			bandCount = this.bandCountFar;
			spans = this.tileSpansA;
			bounds = this.rowBoundsA;
			offsets = this.rowOffsetsA;
		}

		// Same fixed-point yaw column as in isVisible, so the drawn view matches the one that was
		// tested.
		int yawColumn = ((int) (this.fixedScale * yaw + this.wrapWidth / 2.0) % this.wrapWidth + this.wrapWidth) % this.wrapWidth - 128;

		int[] atanTable = this.lookupTable;
		int[] sqrt = this.sqrtTable;
		int[] image = this.imageData;
		int[] rightStart = this.rightRowStart;
		int[] leftStart = this.leftRowStart;

		double depthPos = scale * (distance * cosPitch - (rows >> 1) * sinPitch + 0.5);
		double lateralPos = scale * (distance * sinPitch + (rows >> 1) * cosPitch - 0.5);
		double depthStep = scale * sinPitch;
		double lateralStep = -scale * cosPitch;

		// quality 1 blends four neighbouring texels; the other branch takes the single texel under
		// the position.
		if (quality == 1) {
			for (int line = 0; line < rows; line++) {
				int depth = (int) depthPos;
				int lateral = (int) lateralPos;

				// The accumulators advance before the row is drawn; this row uses the truncated
				// values read above.
				depthPos += depthStep;
				lateralPos += lateralStep;

				if (depth == 0) {
					depth = 1;
				}

				int columnOffset = atanTable[offsets[bandCount] / (depth + bounds[bandCount])];
				int maxScale;

				if (bounds[bandCount] < depth) {
					maxScale = Math.max(1, depth * sqrt[offsets[bandCount] / depth] >> 12);
				} else {
					maxScale = Math.max(1, bounds[bandCount] * sqrt[(depth << 12) / bounds[bandCount]] >> 12);
				}

				double scaled;
				int rowFixed;
				boolean positive;

				if (lateral < 0) {
					scaled = (-lateral << 12) * this.texelsPerRad;
					rowFixed = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
					positive = false;
				} else {
					scaled = (lateral << 12) * this.texelsPerRad;
					rowFixed = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
					positive = true;
				}

				int vertical = this.maxOffsetY + rowFixed;
				// right and left are framebuffer indices that move away from the row's centre.
				int right = rightStart[line];
				int left = leftStart[line];

				for (int band = 0; band < bandCount; band++) {
					int nextOffset = atanTable[offsets[band] / (depth + bounds[band])];
					int bandScale;

					if (bounds[band] < depth) {
						bandScale = Math.max(1, depth * sqrt[offsets[band] / depth] >> 12);
					} else {
						bandScale = Math.max(1, bounds[band] * sqrt[(depth << 12) / bounds[band]] >> 12);
					}

					int bandRow;

					if (positive) {
						bandRow = centerRow - (int) ((scaled / bandScale + 0.5) / 4096.0);
					} else {
						bandRow = centerRow + (int) ((scaled / bandScale + 0.5) / 4096.0);
					}

					int nextVertical = this.maxOffsetY + bandRow;
					// Shifting by step divides by the class's full span (4, 8 or 16), also for a
					// shortened last band.
					int columnStep = nextOffset - columnOffset >> step;
					int verticalStep = nextVertical - vertical >> step;
					int count = spans[band];

					while (count-- > 0) {
						int fy = vertical - 128;
						// The low 8 bits of the half-texel-adjusted position are the vertical
						// blend weight, out of 256.
						int fracY = fy & 0xff;
						int invFracY = 256 - fracY;
						int srcRow = fy >> 8;

						// Rows outside the image are clamped to its first or last row.
						if (srcRow < 0) {
							srcRow = 0;
						} else if (srcRow >= imageHeight) {
							srcRow = imageHeight - 1;
						}

						int rowStart = rowStarts[srcRow];
						int nextRowStart = rowStarts[srcRow + 1];

						int fx = yawColumn + columnOffset - 128;
						int fracX = fx & 0xff;
						int invFracX = 256 - fracX;
						int srcCol = fx >> 8;

						// Columns past the circumference wrap once.
						if (srcCol >= width) {
							srcCol -= width;
						}

						int col = columns[srcCol];
						int nextCol = columns[srcCol + 1];
						int p00;
						int p10;
						int p01;
						int p11;

						// In tiled mode a texel comes from its tile's cached table when the tile
						// source reports ready, loading the tile into a slot first if it has no
						// table; otherwise a coarse sample from imageData is used.
						if (tiled) {
							int tile = tileIndex(col, tileShift);

							if (tiles[tile].isReady()) {
								if (buffers[tile].getTable() == null) {
									loadTile(tile, tiles[tile], slots, buffers);
								}

								p00 = buffers[tile].lookup(rowStart, col, width, tileShift, lastColumn);
								p10 = buffers[tile].lookup(nextRowStart, col, width, tileShift, lastColumn);
							} else {
								p00 = image[tileRowStart[srcRow >> 3] + tileColIndex[srcCol >> 3]];
								p10 = image[tileRowStart[srcRow + 1 >> 3] + tileColIndex[srcCol >> 3]];
							}

							// The neighbouring column may lie in the next tile, so its tile is
							// resolved separately.
							int nextTile = tileIndex(nextCol, tileShift);

							if (tiles[nextTile].isReady()) {
								if (buffers[nextTile].getTable() == null) {
									loadTile(nextTile, tiles[nextTile], slots, buffers);
								}

								p01 = buffers[nextTile].lookup(rowStart, nextCol, width, tileShift, lastColumn);
								p11 = buffers[nextTile].lookup(nextRowStart, nextCol, width, tileShift, lastColumn);
							} else {
								p01 = image[tileRowStart[srcRow >> 3] + tileColIndex[srcCol + 1 >> 3]];
								p11 = image[tileRowStart[srcRow + 1 >> 3] + tileColIndex[srcCol + 1 >> 3]];
							}
						} else {
							p00 = image[rowStart + col];
							p01 = image[rowStart + nextCol];
							p10 = image[nextRowStart + col];
							p11 = image[nextRowStart + nextCol];
						}

						// fixed-point blend of the four neighbouring pixels
						this.pixelBuffer[left--] = ((p00 & 0xff00ff) * invFracX + (p01 & 0xff00ff) * fracX >> 8 & 0xff00ff) * invFracY
								+ ((p10 & 0xff00ff) * invFracX + (p11 & 0xff00ff) * fracX >> 8 & 0xff00ff) * fracY >> 8 & 0xff00ff
								| ((p00 & 0xff00) * invFracX + (p01 & 0xff00) * fracX) * invFracY
								+ ((p10 & 0xff00) * invFracX + (p11 & 0xff00) * fracX) * fracY >> 16 & 0xff00 | 0xff000000;

						// The mirror sample at yawColumn - columnOffset goes to the rightward
						// index and reuses the source rows and vertical weights computed above.
						int fxLeft = yawColumn - columnOffset - 128;
						int fracXLeft = fxLeft & 0xff;
						int invFracXLeft = 256 - fracXLeft;
						int srcColLeft = fxLeft >> 8;

						// Negative columns wrap once by adding the circumference.
						if (srcColLeft < 0) {
							srcColLeft += width;
						}

						int colLeft = columns[srcColLeft];
						int nextColLeft = columns[srcColLeft + 1];
						int q00;
						int q10;
						int q01;
						int q11;

						if (tiled) {
							int tile = tileIndex(colLeft, tileShift);

							if (tiles[tile].isReady()) {
								if (buffers[tile].getTable() == null) {
									loadTile(tile, tiles[tile], slots, buffers);
								}

								q00 = buffers[tile].lookup(rowStart, colLeft, width, tileShift, lastColumn);
								q10 = buffers[tile].lookup(nextRowStart, colLeft, width, tileShift, lastColumn);
							} else {
								q00 = image[tileRowStart[srcRow >> 3] + tileColIndex[srcColLeft >> 3]];
								q10 = image[tileRowStart[srcRow + 1 >> 3] + tileColIndex[srcColLeft >> 3]];
							}

							int nextTile = tileIndex(nextColLeft, tileShift);

							if (tiles[nextTile].isReady()) {
								if (buffers[nextTile].getTable() == null) {
									loadTile(nextTile, tiles[nextTile], slots, buffers);
								}

								q01 = buffers[nextTile].lookup(rowStart, nextColLeft, width, tileShift, lastColumn);
								q11 = buffers[nextTile].lookup(nextRowStart, nextColLeft, width, tileShift, lastColumn);
							} else {
								q01 = image[tileRowStart[srcRow >> 3] + tileColIndex[srcColLeft + 1 >> 3]];
								q11 = image[tileRowStart[srcRow + 1 >> 3] + tileColIndex[srcColLeft + 1 >> 3]];
							}
						} else {
							q00 = image[rowStart + colLeft];
							q01 = image[rowStart + nextColLeft];
							q10 = image[nextRowStart + colLeft];
							q11 = image[nextRowStart + nextColLeft];
						}

						// Red and blue are blended together under the mask 0xff00ff and green on
						// its own, each weighted out of 256 horizontally and then vertically;
						// alpha is forced to 0xff. Example: channel values 0 and 255 with fracX 64
						// give (0 · 192 + 255 · 64) >> 8 = 63.
						this.pixelBuffer[right++] = ((q00 & 0xff00ff) * invFracXLeft + (q01 & 0xff00ff) * fracXLeft >> 8 & 0xff00ff) * invFracY
								+ ((q10 & 0xff00ff) * invFracXLeft + (q11 & 0xff00ff) * fracXLeft >> 8 & 0xff00ff) * fracY >> 8 & 0xff00ff
								| ((q00 & 0xff00) * invFracXLeft + (q01 & 0xff00) * fracXLeft) * invFracY
								+ ((q10 & 0xff00) * invFracXLeft + (q11 & 0xff00) * fracXLeft) * fracY >> 16 & 0xff00 | 0xff000000;

						columnOffset += columnStep;
						vertical += verticalStep;
					}

					// Each band restarts from its exact end values, so rounding in the stepped
					// values does not carry into the next band.
					columnOffset = nextOffset;
					vertical = nextVertical;
				}
			}
		} else {
			// Nearest-texel variant: the same projection and band walk, with one texel per side
			// and no weights.
			for (int line = 0; line < rows; line++) {
				int depth = (int) depthPos;
				int lateral = (int) lateralPos;

				depthPos += depthStep;
				lateralPos += lateralStep;

				if (depth == 0) {
					depth = 1;
				}

				int columnOffset = atanTable[offsets[bandCount] / (depth + bounds[bandCount])];
				int maxScale;

				if (bounds[bandCount] < depth) {
					maxScale = Math.max(1, depth * sqrt[offsets[bandCount] / depth] >> 12);
				} else {
					maxScale = Math.max(1, bounds[bandCount] * sqrt[(depth << 12) / bounds[bandCount]] >> 12);
				}

				double scaled;
				int rowFixed;
				boolean positive;

				if (lateral < 0) {
					scaled = (-lateral << 12) * this.texelsPerRad;
					rowFixed = centerRow + (int) ((scaled / maxScale + 0.5) / 4096.0);
					positive = false;
				} else {
					scaled = (lateral << 12) * this.texelsPerRad;
					rowFixed = centerRow - (int) ((scaled / maxScale + 0.5) / 4096.0);
					positive = true;
				}

				int vertical = this.maxOffsetY + rowFixed;
				int right = rightStart[line];
				int left = leftStart[line];

				for (int band = 0; band < bandCount; band++) {
					int nextOffset = atanTable[offsets[band] / (depth + bounds[band])];
					int bandScale;

					if (bounds[band] < depth) {
						bandScale = Math.max(1, depth * sqrt[offsets[band] / depth] >> 12);
					} else {
						bandScale = Math.max(1, bounds[band] * sqrt[(depth << 12) / bounds[band]] >> 12);
					}

					int bandRow;

					if (positive) {
						bandRow = centerRow - (int) ((scaled / bandScale + 0.5) / 4096.0);
					} else {
						bandRow = centerRow + (int) ((scaled / bandScale + 0.5) / 4096.0);
					}

					int nextVertical = this.maxOffsetY + bandRow;
					int columnStep = nextOffset - columnOffset >> step;
					int verticalStep = nextVertical - vertical >> step;
					int count = spans[band];

					while (count-- > 0) {
						int srcRow = vertical - 128 >> 8;

						if (srcRow < 0) {
							srcRow = 0;
						} else if (srcRow >= imageHeight) {
							srcRow = imageHeight - 1;
						}

						int rowStart = rowStarts[srcRow];
						int srcCol = yawColumn + columnOffset - 128 >> 8;

						if (srcCol >= width) {
							srcCol -= width;
						}

						int col = columns[srcCol];
						int pixel;

						if (tiled) {
							int tile = tileIndex(col, tileShift);

							if (tiles[tile].isReady()) {
								if (buffers[tile].getTable() == null) {
									loadTile(tile, tiles[tile], slots, buffers);
								}

								pixel = buffers[tile].lookup(rowStart, col, width, tileShift, lastColumn);
							} else {
								pixel = image[tileRowStart[srcRow >> 3] + tileColIndex[srcCol >> 3]];
							}
						} else {
							pixel = image[rowStart + col];
						}

						this.pixelBuffer[left--] = pixel;

						int srcColLeft = yawColumn - columnOffset - 128 >> 8;

						if (srcColLeft < 0) {
							srcColLeft += width;
						}

						int colLeft = columns[srcColLeft];
						int pixelLeft;

						if (tiled) {
							int tile = tileIndex(colLeft, tileShift);

							if (tiles[tile].isReady()) {
								if (buffers[tile].getTable() == null) {
									loadTile(tile, tiles[tile], slots, buffers);
								}

								pixelLeft = buffers[tile].lookup(rowStart, colLeft, width, tileShift, lastColumn);
							} else {
								pixelLeft = image[tileRowStart[srcRow >> 3] + tileColIndex[srcColLeft >> 3]];
							}
						} else {
							pixelLeft = image[rowStart + colLeft];
						}

						this.pixelBuffer[right++] = pixelLeft;

						columnOffset += columnStep;
						vertical += verticalStep;
					}

					columnOffset = nextOffset;
					vertical = nextVertical;
				}
			}
		}
	}

	/**
	 * Returns true for every width and height.
	 */
	private boolean isValid(final int xIndex, final int yIndex) {
		return true;
	}

	/**
	 * Places the image on a cylinder of radius zoomRatio pixels with its top row at elevation
	 * centerAngle, then sizes a band symmetric about the horizon that contains the image.
	 */
	private void updateGeometry() {
		circumference = (int) (Math.PI * 2.0 * zoomRatio + 0.5);

		// halfCircFactor is the height of the image's top above the horizon in pixels;
		// halfSpanHeight is the height of its bottom.
		final double halfCircFactor = Math.tan(centerAngle) * circumference / (Math.PI * 2.0);
		final double halfSpanHeight = halfCircFactor - imageHeight;

		// halfSpan is the angle from the top edge down to the bottom edge.
		halfSpan = centerAngle - Math.atan(halfSpanHeight * (Math.PI * 2.0) / circumference);
		panoHeight = (int) (2.0 * Math.max(Math.abs(halfCircFactor), Math.abs(halfSpanHeight)) + 0.5);
		// Example: top 300 and bottom -700 give panoHeight 1400 and offsetX (int) 400.5 - 1 = 399.
		offsetX = (int) (Math.max(Math.abs(halfCircFactor), Math.abs(halfSpanHeight)) - halfCircFactor + 0.5) - 1;
	}

	/**
	 * Tile number of a column, where cols is the log2 of the tile width.
	 */
	private int tileIndex(final int col, final int cols) {
		return col >> cols;
	}

	// reuses cache slots round-robin and detaches the tile that previously owned the slot
	private void loadTile(final int tileIndex, final PixelSink tile, final IntArrayCursor[] ds, final LookupTable[] es) {
		// When the last slot was filled most recently, the counter wraps to slot 0 and that slot's
		// current owner loses its table, so renderRows reloads it on its next use.
		if (tileCount - 1 == currentTile) {
			es[ds[0].getIndex()].setTable(null);

			currentTile = 0;

			es[tileIndex].setTable(ds[0].transform(tile));
			ds[0].setIndex(tileIndex);
			return;
		}

		// Otherwise the next slot is taken; an index of -1 marks a slot that has not yet held a
		// tile.
		int previous = ds[++currentTile].getIndex();

		if (previous != -1) {
			es[previous].setTable(null);
		}

		// The slot's storage is handed to the new tile, and the slot records that tile as its
		// owner.
		es[tileIndex].setTable(ds[currentTile].transform(tile));

		ds[currentTile].setIndex(tileIndex);
	}
}
