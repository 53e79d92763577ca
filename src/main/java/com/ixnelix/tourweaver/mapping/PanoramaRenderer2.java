/*
 * Projects a perspective view of a panorama, whose columns span 2π of yaw and rows π of pitch,
 * into a caller-supplied pixel buffer, reading either one whole image or tiles backed by a
 * one-eighth image and a fixed pool of slot buffers. updateView sets the limits and builds the
 * angle tables through setImageSize; resize then builds per-row sample grids and fits the stored
 * view with setView. setYaw, setPitch and setFov run computeEdges on a candidate, which fills the
 * shared edge arrays, and keep it only if isVisible accepts them. A valid flag, once cleared, is
 * never set again here and stops setYaw, setPitch, setFov and render.
 */
package com.ixnelix.tourweaver.mapping;

import java.awt.Component;

public final class PanoramaRenderer2 extends RenderBase {

    /**
     * Smallest FOV, in radians, that setView's fallback may settle on; a smaller result clears
     * valid instead.
     */
    private final double fovFloor = Math.PI / 10;
    /**
     * Level-of-detail switch read only by render and renderBlend: 0 selects nearest-neighbour
     * sampling, any other value selects bilinear sampling.
     */
    private int interpolation = 0;

    // Sizes of the canvas and the panorama
    private int canvasWidth, canvasHeight, circumference, panoHeight;
    // Output buffer, subdivision levels and tile parameters
    private int bufferWidth, bufferHeight, halfBufferWidth,
            lvl2Count, lvl3Count, lvl4Count, tableScale, halfBufferCeil,
            halfBufferHeight, clipTop, clipBottom, colMin, colMax,
            tileRows, tileCols, tileHeight, colShift, rowShift,
            circumferenceFixed, imageTopRow, imageBottomRow, pitchMaxRow,
            pitchMinRow, scrollOffset, maxCachedTiles, slotCursor = -1, maxTileX,
            maxTileY;
    // View limits and the current view (radians)
    private double yawMax, yawMin, yaw, maxPitch, minPitch, pitch,
            maxFov, minFov, fov = 0, centerPitch,
            pitchCeil = Math.PI / 2, pitchFloor = -Math.PI / 2, cosPitch, sinPitch, projDistance,
            centerAngle, halfAngle, fixedRadianScale, scale;
    // Cached values
    private double pixelsPerRadian, fixedPointScale, fovVertical, fovHorizontal;
    // Where each row's output pixels start
    private int[] colStarts, rowStarts;
    // Sample points of the three subdivision levels
    private int[] lvl2X, lvl2XFixed, lvl3X, lvl3XFixed, lvl4X, lvl4XFixed;
    /**
     * Per-segment pixel counts stored as negative numbers, so the inner render loops count up from
     * step[k] to zero; all equal -factor except possibly the last, which is shortened so that a
     * half row sums to halfBufferCeil pixels.
     */
    private int[] lvl2Step, lvl3Step, lvl4Step;
    // Angle lookup tables and row and column indices
    private int[] negAngleTable, posAngleTable, leftBounds, rightBounds,
            colIndex, rowIndex, colTileIndex, rowTileIndex;

    // Edges
    private int[] edgeColumns = new int[6];
    /**
     * Filled by computeEdges and read by checkEdgesVisible, checkPixelsVisible and setView: slots
     * 0 to 2 hold the first output row's left, centre and right sample, slots 3 to 5 the same for
     * the last row, as panorama rows and columns. A refused candidate view leaves its own edges
     * here.
     */
    private int[] edgeRows = new int[6];
    /**
     * outPixels is the buffer given to resize and written in place by the renderers; sourcePixels
     * is the whole image in untiled mode, and in tiled mode it is read at one eighth of the
     * resolution in each direction wherever a tile is not ready.
     */
    private int[] outPixels, sourcePixels;

    // Square root table and tile row starts
    private int[] sqrtTable = null, tileRowStart;

    // Tiles
    private LookupTable[] tileCache;
    /**
     * Fixed pool of maxCachedTiles pixel buffers built by setTiles; each records through getIndex
     * which tile it currently holds, with -1 taken to mean none, and assignSlot reuses them in
     * ring order.
     */
    private IntArrayCursor[] slotTables;
    /**
     * Tile sources in row-major order, indexed by lookupTile; their isReady result decides between
     * tile pixels and fallback pixels in renderTiled and renderTiledDebug.
     */
    private PixelSink[] tiles;

    // Whether the panorama is tiled
    private boolean tiled = false, valid = true;

    /**
     * Set once by the static block below and printed between the pixel count and the view values
     * in renderTiledDebug's console line.
     */
    private static String logSeparator;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five keys picked by its position modulo five,
            // and the resulting text is interned into logSeparator.
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        logSeparator = new String(chars).intern();
    }

    public PanoramaRenderer2() {
        // The square-root table depends on no view or size, so it is built once at construction.
        buildSqrtTable();
    }

    @Override
    public void updateView(int width, int height, double maxPitch, double minPitch,
            double yawMax, double yawMin, double maxFov, double minFov, double horizontalFov, double centerPitch,
            double fov, double pitch, double yaw, boolean tiled, int maxTileX, int maxTileY,
            Component component) {

        // Horizontal FOV and centre pitch are set first because setYawMax clamps against
        // fovHorizontal and setImageSize reads both; the yaw limits must also precede setMaxFov,
        // which caps maxFov by yawMax - yawMin.
        setHorizontalFov(horizontalFov);
        setCenterPitch(centerPitch);
        if (valid) {
            // valid latches false: a zero yaw span or zero pitch span in the raw arguments clears
            // it, and nothing in this class sets it back to true.
            valid &= (yawMax != yawMin) & (maxPitch != minPitch);
        } else {
            valid = false;
        }

        setMaxPitch(maxPitch);
        setMinPitch(minPitch);
        setYawMax(yawMax);
        setYawMin(yawMin);
        setMaxFov(maxFov);
        setMinFov(minFov);
        // With valid cleared, setImageSize is skipped, so the panorama size and lookup tables stay
        // as they were.
        if (valid) {
            setImageSize(width, height, tiled);
        }
        // Stored unclamped; resize hands them to setView, which wraps yaw and clamps pitch and FOV
        // to the limits set above.
        this.yaw = yaw;
        this.pitch = pitch;
        this.fov = fov;
    }

    @Override
    public void setLod(int interpolation) {
        // Only stored; it takes effect at the next render call.
        this.interpolation = interpolation;
    }

    @Override
    public void setTiles(PixelSink[] tiles, int tileSize) { // sets the tiles

        // Must run after setImageSize, since canvasWidth and canvasHeight size the tiles. tileSize
        // acts as the number of tiles per tile row: tiles.length / tileSize gives the tile rows
        // and tileRowStart steps by it, while tileCols and tileHeight come out as one tile's pixel
        // width and height. Example: 32 tiles, tileSize 8 and a 4096 by 2048 canvas give 4 tile
        // rows of 512 by 512 tiles.
        this.tiles = tiles;
        tiled = true;

        tileRows = tiles.length / tileSize;
        tileCols = canvasWidth / tileSize;
        tileHeight = canvasHeight / tileRows;
        // One less than the tile width and height, passed on to lookupMasked on every tiled read.
        maxTileX = tileCols - 1;
        maxTileY = tileHeight - 1;
        tileRowStart = new int[tileRows];
        tileRowStart[0] = 0;
        for (int i = 1; i < tileRows; i++) {
            tileRowStart[i] = tileRowStart[i - 1] + tileSize;
        }

        // log2 rounds down, so the shifts in lookupTile only find the right tile when tile width
        // and height are powers of two; 512 by 512 tiles give shifts of 9.
        colShift = log2(tileCols);
        rowShift = log2(tileHeight);
        int totalTiles = tiles.length;
        // Cache memory limit
        maxCachedTiles = 16777216 / (4 * tileCols * tileHeight);
        // The pool holds 16777216 bytes of 4-byte ints, e.g. 16 tiles of 512 by 512; a tile larger
        // than the whole budget leaves zero slots and clears valid.
        if (maxCachedTiles == 0) {
            valid = false;
        }
        // All slot buffers are allocated up front, so rendering reuses them and never allocates
        // per tile.
        slotTables = new IntArrayCursor[maxCachedTiles];
        for (int i = 0; i < maxCachedTiles; i++) {
            slotTables[i] = new IntArrayCursor(new int[tileCols * tileHeight]);
        }

        // One LookupTable per tile; the renderers call assignSlot for a tile whenever its getTable
        // returns null.
        tileCache = new LookupTable[totalTiles];
        for (int i = 0; i < totalTiles; i++) {
            tileCache[i] = new LookupTable();
        }
    }

    @Override
    public void writeRows(int[] data, int offsetX, int offsetY, int srcW, int srcH) {
        // Any call switches render to the untiled renderBlend path.
        tiled = false;
        // A full-size block is adopted by reference, not copied, so later changes the caller makes
        // to data show up in renderings, and later partial writes land in that same array.
        if (srcW == canvasWidth && srcH == canvasHeight) {
            sourcePixels = data;
            return;
        }
        // Partial blocks are copied row by row into sourcePixels, which must already exist from an
        // earlier full-size call. Example: srcW 256, offsetX 512, offsetY 100 and canvasWidth 4096
        // put source row 0 at index 512 + 100 * 4096 = 410112.
        for (int y = 0; y < srcH; y++) {
            System.arraycopy(data, y * srcW,
                    sourcePixels,
                    offsetX + (y + offsetY) * canvasWidth,
                    srcW);
        }
    }

    @Override
    public void resize(int outputWidth, int outputHeight,
            int[] outputPixels, Component component) {
        bufferWidth = outputWidth;
        bufferHeight = outputHeight;
        // Buffer widths under 17 or non-positive heights clear valid, after which table building
        // and view fitting below are skipped.
        if (bufferWidth < 17 || bufferHeight <= 0) {
            valid = false;
        }

        // Kept by reference; every render writes straight into this array.
        outPixels = outputPixels;
        // Quick fill: fully transparent
        for (int i = 0; i < outPixels.length; i++) {
            outPixels[i] = 61455;
        }

        // halfBufferCeil is the pixel count a half-row walk must cover, rounding odd widths up:
        // width 801 gives 401 against halfBufferWidth 400.
        halfBufferCeil = (bufferWidth + 1) >> 1;
        halfBufferWidth = bufferWidth / 2;
        halfBufferHeight = bufferHeight / 2;
        // Build the render tables
        if (bufferHeight > 0 && valid) {
            // buildTileGrid needs scale from setImageSize, so updateView must have run with valid
            // limits first; the buffer width and height arrive as its halfBuffer and fullBuffer
            // arguments.
            buildTileGrid(scale, bufferWidth, bufferHeight);
        }

        if (valid) {
            // Refits the stored view to the new buffer shape, because the vertical half-angle and
            // projection distance depend on width and height.
            setView(yaw, pitch, fov);
        }
    }

    @Override
    public boolean setImageSize(int width, int height, boolean tiled) {

        // checkBounds accepts every size, so this early return is never taken and the method
        // always returns true.
        if (!checkBounds(width, height)) {
            return false;
        }

        canvasWidth = width;
        canvasHeight = height;

        // Everything below depends on circumference and panoHeight, so they are derived first.
        // Example: canvasWidth 4096 and horizontal FOV 2π give circumference 4096 and panoHeight
        // 2048; horizontal FOV π gives 8192 and 4096.
        updateDimensions();
        if (tiled) {
            this.tiled = true;
        } else {
            this.tiled = false;
        }

        // Vertical FOV of the stored image from its aspect: 2048 rows of a 4096-wide image
        // covering 2π span π.
        fovVertical = (canvasHeight * fovHorizontal) / canvasWidth;
        // Pixels per radian of the panorama and the same in 8.8 fixed point: circumference 4096
        // gives about 651.9 and 166886; the renderers and computeEdges turn yaw into a start
        // column with the fixed value.
        pixelsPerRadian = circumference / (2 * Math.PI);
        fixedPointScale = pixelsPerRadian * 256.0;

        // Build the angle lookup tables
        buildAngleTables(circumference, panoHeight);

        // Scale factor
        scale = ((1 << 12) * 64.0) / Math.max(circumference, panoHeight);

        pixelsPerRadian = circumference / (2 * Math.PI);
        fixedPointScale = pixelsPerRadian * 256.0;

        // Row bounds
        imageTopRow = (int) (panoHeight / 2 - panoHeight * centerPitch / Math.PI + 0.5) - 1;
        // imageTopRow is the panorama row just above the stored image; scrollOffset is minus the
        // next row in 8.8 fixed point, added to every row reference so panorama rows become rows
        // of sourcePixels. Example: panoHeight 2048 and centerPitch π/4 give imageTopRow 511 and
        // scrollOffset -131072; centerPitch π/2 gives -1 and 0.
        scrollOffset = -tableScale * (imageTopRow + 1);
        // Last panorama row covered by the stored image, counting canvasHeight rows down from
        // imageTopRow + 1.
        imageBottomRow = canvasHeight + imageTopRow;
        // Panorama row of each pitch limit, less one: maxPitch π/2 with panoHeight 2048 gives -1,
        // and minPitch -π/2 gives 2047.
        pitchMaxRow = (int) (panoHeight * 0.5 - panoHeight * maxPitch / Math.PI) - 1;
        pitchMinRow = (int) (panoHeight * 0.5 - panoHeight * minPitch / Math.PI) - 1;
        // The clip band is the overlap of the pitch limits and the stored image; the visibility
        // checks accept rows r with clipTop < r <= clipBottom.
        clipTop = pitchMaxRow > imageTopRow ? pitchMaxRow : imageTopRow;
        clipBottom = pitchMinRow < imageBottomRow ? pitchMinRow : imageBottomRow;

        // Panorama limits and the centre latitude
        if (clipBottom + 1 == panoHeight && clipTop != -1 && yawMax - yawMin == 2 * Math.PI) {
            // The image reaches the bottom row but starts below the top over a full yaw span, so
            // setView's fallback pitch looks straight down.
            centerAngle = -Math.PI / 2;
        } else if (clipBottom != panoHeight - 1 && clipTop == -1 && yawMax - yawMin == 2 * Math.PI) {
            // Mirror case: the image starts at the top row but ends above the bottom, so the
            // fallback pitch looks straight up.
            centerAngle = Math.PI / 2;
        } else {
            // Otherwise the fallback is the middle of the band both the pitch limits and the image
            // allow. Example: centerPitch π/4, fovVertical π/2 and limits ±π/2 give (π/4 + -π/4) /
            // 2 = 0.
            centerAngle = (Math.min(centerPitch, maxPitch) + Math.max(centerPitch - fovVertical, minPitch)) * 0.5;
        }

        // Column range of the yaw limits, rounded to nearest: yawMin 0, yawMax 2π and
        // circumference 4096 give 0 and 4095; setView treats colMax - colMin == circumference - 1
        // as a full turn.
        colMin = (int) (circumference * yawMin / (2 * Math.PI) + 0.5);
        colMax = (int) (circumference * yawMax / (2 * Math.PI) + 0.5) - 1;
        colMax = colMax < canvasWidth ? colMax : canvasWidth;
        return true;
    }

    @Override
    public double getPitch() {

        return pitch;
    }

    @Override
    public double getFov() {

        return fov;
    }

    @Override
    public double getYaw() {

        return yaw;
    }

    @Override
    public double setYaw(double val) {

        // Wrap the angle into [0, 2 pi]
        while (val > 2 * Math.PI) {
            // Handles any number of whole turns, e.g. 7.0 becomes about 0.717; exactly 2π is kept
            // rather than mapped to 0.
            val -= 2 * Math.PI;
        }

        while (val < 0) {
            // Negative angles come up the same way: -0.5 becomes about 5.783.
            val += 2 * Math.PI;
        }

        // An unchanged angle or a cleared valid returns the current yaw without touching the
        // edges.
        if (yaw == val || !valid) {
            return yaw;
        }

        // The candidate is tested with the current pitch, distance and half-angle; computeEdges
        // overwrites the shared edge arrays even if the yaw is then refused.
        computeEdges(bufferHeight, halfBufferHeight,
                scale, circumference, projDistance, pitch,
                sinPitch, cosPitch, halfAngle, val,
                scrollOffset, colIndex);
        // A refused yaw keeps the old one, and the caller learns that only from the return value.
        if (isVisible(halfAngle, pitch)) {
            yaw = val;
        }
        return yaw;
    }

    @Override
    public double setPitch(double val) {

        if (pitch == val || !valid) {
            return pitch;
        }

        // Beyond a pole the pitch snaps to ±π/2 only when that limit itself reaches the pole, and
        // this path skips the visibility test. If the limit stops short, the value falls through
        // to the tested branch below.
        if (val > pitchCeil && maxPitch >= pitchCeil) {
            pitch = pitchCeil;
            cosPitch = Math.cos(pitch);
            sinPitch = Math.sin(pitch);
        } else if (val < pitchFloor && minPitch <= pitchFloor) {
            pitch = pitchFloor;
            cosPitch = Math.cos(pitch);
            sinPitch = Math.sin(pitch);
        } else {
            // Sine and cosine are computed for the candidate and committed together with it,
            // keeping cosPitch and sinPitch in step with pitch.
            double cos = Math.cos(val);
            double sin = Math.sin(val);
            computeEdges(bufferHeight, halfBufferHeight,
                    scale, circumference, projDistance, val,
                    sin, cos, halfAngle, yaw,
                    scrollOffset, colIndex);
            if (isVisible(halfAngle, val)) {
                pitch = val;
                cosPitch = cos;
                sinPitch = sin;
            }
        }
        return pitch;
    }

    @Override
    public double setFov(double val) {

        if (fov == val || !valid) {
            return fov;
        }

        // Both out-of-range branches clamp to the limit and commit only if the clamped FOV passes
        // the visibility test; otherwise fov, projDistance and halfAngle stay unchanged.
        if (val > maxFov) {
            val = maxFov;
            // Vertical half-angle from the horizontal FOV and buffer aspect, and distance in
            // pixels from eye to image plane. Example: an 800 by 600 buffer and FOV π/2 give tan
            // 1, half-angle atan(0.75) ≈ 0.6435 and distance 400.
            double halfVFov = Math.atan(bufferHeight * Math.tan(val * 0.5) / bufferWidth);
            double distance = halfBufferWidth / Math.tan(val * 0.5);
            computeEdges(bufferHeight, halfBufferHeight,
                    scale, circumference, distance, pitch,
                    sinPitch, cosPitch, halfVFov, yaw,
                    scrollOffset, colIndex);
            if (isVisible(halfVFov, pitch)) {
                projDistance = distance;
                fov = val;
                halfAngle = halfVFov;
            }
        } else if (val < minFov) {
            val = minFov;
            double halfVFov = Math.atan(bufferHeight * Math.tan(val * 0.5) / bufferWidth);
            double distance = halfBufferWidth / Math.tan(val * 0.5);
            computeEdges(bufferHeight, halfBufferHeight,
                    scale, circumference, distance, pitch,
                    sinPitch, cosPitch, halfVFov, yaw,
                    scrollOffset, colIndex);
            if (isVisible(halfVFov, pitch)) {
                projDistance = distance;
                fov = val;
                halfAngle = halfVFov;
            }
        } else {
            double distance = halfBufferWidth / Math.tan(val * 0.5);
            double halfVFov = Math.atan(bufferHeight * Math.tan(val * 0.5) / bufferWidth);
            computeEdges(bufferHeight, halfBufferHeight,
                    scale, circumference, distance, pitch,
                    sinPitch, cosPitch, halfVFov, yaw,
                    scrollOffset, colIndex);
            // An in-range FOV that fits is committed and returned at once.
            if (isVisible(halfVFov, pitch)) {
                projDistance = distance;
                fov = val;
                halfAngle = halfVFov;
                return fov;
            }
            // When not visible, move the pitch towards the centre latitude
            double newPitch = pitch;
            // A view that fails is retried with the pitch moved toward centerAngle by twice the
            // growth in vertical half-angle: a half-angle going from 0.5 to 0.6 moves it 0.2. A
            // pitch equal to centerAngle is not moved.
            if (newPitch > centerAngle) {
                newPitch -= (halfVFov - halfAngle) * 2.0;
            } else if (newPitch < centerAngle) {
                newPitch += (halfVFov - halfAngle) * 2.0;
            }
            double cos = Math.cos(newPitch);
            double sin = Math.sin(newPitch);
            double newDistance = bufferWidth * 0.5 / Math.tan(val * 0.5);
            computeEdges(bufferHeight, halfBufferHeight,
                    scale, circumference, newDistance, newPitch,
                    sin, cos, halfVFov, yaw,
                    scrollOffset, colIndex);
            // Pitch, its sine and cosine, FOV, distance and half-angle are committed together only
            // if the moved view is visible; otherwise nothing changes.
            if (isVisible(halfVFov, newPitch)) {
                projDistance = newDistance;
                fov = val;
                pitch = newPitch;
                cosPitch = cos;
                sinPitch = sin;
                halfAngle = halfVFov;
            }
        }
        return fov;
    }

    @Override
    public void render(boolean inner) { // main render entry

        // Nothing is drawn while valid is cleared, leaving outPixels as last written.
        if (!valid) {
            return;
        }

        // Whole-image mode; renderBlend chooses nearest or bilinear sampling itself. Every
        // renderer receives bufferHeight as its row count, halfBufferHeight, scale, circumference
        // as the panorama width, canvasHeight as the row wrap, projDistance, and scrollOffset as
        // the row offset.
        if (!tiled) { // not tiled
            renderBlend(bufferHeight, halfBufferHeight,
                    scale, circumference, canvasHeight, projDistance, pitch,
                    sinPitch, cosPitch, halfAngle, yaw,
                    scrollOffset, rowIndex, colIndex);
            return;
        }

        // Tiled nearest-neighbour, using the one-eighth image for tiles that are not ready.
        if (interpolation == 0) { // quick render
            renderTiled(bufferHeight, halfBufferHeight,
                    scale, circumference, canvasHeight, projDistance, pitch,
                    sinPitch, cosPitch, halfAngle, yaw,
                    scrollOffset, colShift, rowIndex,
                    colIndex, tileCache, tiles, slotTables, rowShift,
                    canvasWidth, tileRowStart, maxTileY, maxTileX, maxCachedTiles);
        } else if (!inner) {
            // Tiled bilinear when inner is false: each of the four neighbours checks its own
            // tile's readiness, and one line is printed to standard output per call.
            renderTiledDebug(bufferHeight, halfBufferHeight,
                    scale, circumference, canvasHeight, projDistance, pitch,
                    sinPitch, cosPitch, halfAngle, yaw,
                    scrollOffset, colShift, rowIndex,
                    colIndex, tileCache, tiles, slotTables, rowShift,
                    canvasWidth, tileRowStart, maxTileY, maxTileX, maxCachedTiles);
        } else { // bilinear interpolation
            renderTiledUncached(bufferHeight, halfBufferHeight,
                    scale, circumference, canvasHeight, projDistance, pitch,
                    sinPitch, cosPitch, halfAngle, yaw,
                    scrollOffset, colShift, rowIndex,
                    colIndex, tileCache, tiles, slotTables, rowShift,
                    canvasWidth, tileRowStart, maxTileY, maxTileX, maxCachedTiles);
        }
    }

    @Override
    public void release() {

        // Drops the large arrays so they can be collected; sqrtTable, tiles and the scalar view
        // state are kept. Rendering again needs updateView for the angle and index tables, resize
        // for the output and grid tables, and writeRows or setTiles for pixels.
        sourcePixels = null;
        outPixels = null;
        colStarts = null;
        rowStarts = null;
        lvl2X = null;
        lvl2XFixed = null;
        lvl3X = null;
        lvl3XFixed = null;
        lvl4X = null;
        lvl4XFixed = null;
        lvl2Step = null;
        lvl3Step = null;
        lvl4Step = null;
        negAngleTable = null;
        posAngleTable = null;
        leftBounds = null;
        rightBounds = null;
        colIndex = null;
        rowIndex = null;
        edgeColumns = null;
        edgeRows = null;
        // The edge arrays are recreated instead of left null, because computeEdges and the
        // visibility checks index them without a null check.
        edgeColumns = new int[6];
        edgeRows = new int[6];
        slotTables = null;
        tileCache = null;
        // Only a request; the JVM is free to ignore it.
        System.gc();
    }

    @Override
    public void moveTo(int x, int y) {

        // Maps a point of the stored image to output-buffer coordinates; y is shifted by
        // imageTopRow + 1 into a panorama row, and the result lands in projectedX and projectedY.
        projectPoint(
                x, y + imageTopRow + 1,
                yaw, pitch, canvasWidth, canvasHeight,
                fovHorizontal, fovVertical, projDistance, panoHeight,
                bufferWidth, bufferHeight);
    }

    private void projectPoint(int x, int y, double yaw, double pitch,
            int canvasWidth, int canvasHeight, double fovHorizontal, double fovVertical,
            double projDistance, int panoHeight, int bufferWidth, int bufferHeight) {

        // Yaw is offset by π, and both the view and the point are turned into unit direction
        // vectors from their angles.
        double yawAngle = yaw - Math.PI;
        double cosYaw = Math.cos(yawAngle);
        double sinYaw = Math.sin(yawAngle);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        // Avoid the singularity at the poles
        if (sinPitch == 1) {
            // At exactly ±π/2 cosPitch would be near zero and the division in projectedY would
            // explode, so the pitch is nudged by a small fixed angle toward the equator.
            sinPitch = Math.sin(pitch - 0.017453292519943295);
            cosPitch = Math.cos(pitch - 0.017453292519943295);
        }
        if (sinPitch == -1) {
            sinPitch = Math.sin(pitch + 0.017453292519943295);
            cosPitch = Math.cos(pitch + 0.017453292519943295);
        }
        // Angles of the point from the image centre, scaled by the image's FOV over its size: a
        // point at the right edge of a 2π-wide image lies π to the right.
        double columnAngle = (x - canvasWidth / 2.0) / canvasWidth * fovHorizontal;
        double rowAngle = (panoHeight / 2.0 - y) / canvasHeight * fovVertical;
        double cosColumn = Math.cos(columnAngle), cosRow = Math.cos(rowAngle),
                sinColumn = Math.sin(columnAngle), sinRow = Math.sin(rowAngle);
        // Dot product of the two directions, the cosine of the angle between them; a negative
        // value means the point lies behind the viewer.
        double scale = cosYaw * cosPitch * cosColumn * cosRow + sinYaw * cosPitch * sinColumn * cosRow + sinPitch * sinRow;
        if (scale >= 0) {
            // Distance along the point's ray to the image plane at projDistance, used to place it
            // on screen.
            scale = projDistance / scale;
            double rowScale = scale * cosRow;
            double screenX = rowScale * Math.sin(columnAngle - yawAngle) + bufferWidth / 2.0;
            double screenY = scale * sinRow - projDistance * sinPitch;
            this.projectedX = (int) screenX;
            this.projectedY = (int) (bufferHeight / 2.0 - (int) (screenY / cosPitch));

        } else {
            // Behind the viewer: both coordinates are pushed 10000 pixels past the buffer so
            // callers find them off screen.
            this.projectedX = bufferWidth + 10000;
            this.projectedY = bufferHeight + 10000;

        }
    }

    private void setYawMax(double value) {
        // Clamped to [0, 2π] and then to fovHorizontal, so updateView must set the horizontal FOV
        // first. Example: fovHorizontal π and value 2π give π.
        if (value > 2 * Math.PI) {
            value = 2 * Math.PI;
        }
        if (value < 0.0) {
            value = 0.0;
        }
        if (value > fovHorizontal) {
            value = fovHorizontal;
        }
        yawMax = value;
    }

    private void setYawMin(double value) {
        // Only [0, 2π] clamping; no ordering against yawMax is enforced here.
        if (value > 2 * Math.PI) {
            value = 2 * Math.PI;
        }
        if (value < 0.0) {
            value = 0.0;
        }
        yawMin = value;
    }

    private void setMaxPitch(double value) {
        // Caps pitch at π/2; the lower side is handled by setMinPitch.
        maxPitch = value > Math.PI / 2 ? Math.PI / 2 : value;
    }

    private void setMinPitch(double value) {
        minPitch = value < -Math.PI / 2 ? -Math.PI / 2 : value;
    }

    private void setMaxFov(double value) {
        // Capped by the smaller of about 2.618 rad and the yaw span, so a 1.0 rad span caps maxFov
        // at 1.0; the yaw limits must be set before this runs.
        maxFov = value;
        double limit = Math.min(2.6179938779914944, yawMax - yawMin);
        if (value > limit) {
            maxFov = limit;
        }
    }

    private void setMinFov(double value) {
        // Floors minFov at about 0.5236 rad; nothing compares it with maxFov, and setView then
        // lets maxFov win.
        minFov = value < 0.5235987755982988 ? 0.5235987755982988 : value;
    }

    private void setCenterPitch(double value) {
        centerPitch = value;
    }

    private void setHorizontalFov(double value) {
        fovHorizontal = value;
    }

    /**
     * Fits a requested view to the limits and commits it to the fields at the end, even when it
     * clears valid. If the clamped view fails isVisible it falls back to centerAngle with the
     * widest vertical extent the band allows, then recentres yaw when a partial yaw range is left,
     * and finally clears valid if even that view fails.
     */
    private void setView(double yaw, double pitch, double fov) { // sets the view

        // Wrap the angle into [0, 2 pi]
        while (yaw > 2 * Math.PI) {
            yaw -= 2 * Math.PI;
        }

        while (yaw < 0) {
            yaw += 2 * Math.PI;
        }

        // Clamped to minFov first and maxFov last, so if the two cross, maxFov wins.
        fov = fov < minFov ? minFov : fov;
        fov = fov > maxFov ? maxFov : fov;

        // Same vertical half-angle and projection distance formulas as setFov, for this FOV and
        // buffer.
        double halfVFov = Math.atan(bufferHeight * Math.tan(fov * 0.5) / bufferWidth);
        double projectionDistance = halfBufferWidth / Math.tan(fov * 0.5);
        if (pitch > maxPitch) {
            pitch = maxPitch;
        } else if (pitch < minPitch) {
            pitch = minPitch;
        }
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);

        computeEdges(bufferHeight, halfBufferHeight,
                scale, circumference, projectionDistance, pitch,
                sinPitch, cosPitch, halfVFov, yaw,
                scrollOffset, colIndex);
        boolean visible = isVisible(halfVFov, pitch);

        if (!visible) {
            // Straight-up fallback: the smaller of half maxFov and the distance from the pitch
            // floor to the pole is turned into a vertical half-angle, less a small margin.
            if (centerAngle == Math.PI / 2) {
                halfVFov = Math.atan(bufferHeight * Math.tan(Math.min(maxFov * 0.5,
                        Math.PI / 2 - minPitch)) / bufferWidth) - 0.008726646259971648;
            } else if (centerAngle == -Math.PI / 2) {
                halfVFov = Math.atan(bufferHeight * Math.tan(Math.min(maxFov * 0.5,
                        Math.PI / 2 + maxPitch)) / bufferWidth) - 0.008726646259971648;
            } else {
                // General case: half the height of the allowed band less the same margin, e.g. a
                // band from -0.5 to 0.5 rad gives about 0.4913.
                halfVFov = Math.abs(Math.min(centerPitch, maxPitch)
                        - Math.max(centerPitch - fovVertical, minPitch)) * 0.5 - 0.008726646259971648;
            }
            pitch = centerAngle;
            cosPitch = Math.cos(pitch);
            sinPitch = Math.sin(pitch);
            // Inverse of the half-angle formula, turning the vertical half-angle back into a
            // horizontal FOV: 800 by 600 and 0.6435 give π/2.
            fov = Math.atan(bufferWidth * Math.tan(halfVFov) / bufferHeight) * 2.0;
            // Tiled panoramas fall back to minFov, overriding the value just derived.
            if (tiled) {
                fov = minFov;
            }
            if (fov > maxFov) {
                fov = maxFov;
            }
            // Below fovFloor the view is given up; if the clip band lies wholly below or wholly
            // above the middle row, a fixed FOV of about 0.5236 rad is used instead.
            if (fov < fovFloor) {
                valid = false;
            } else if (clipTop > panoHeight / 2 - 1) {
                fov = 0.5235987755982988;
            } else if (clipBottom < panoHeight / 2 - 1) {
                fov = 0.5235987755982988;
            }

            // Recomputed from the final fov so the half-angle and distance match it.
            halfVFov = Math.atan(bufferHeight * Math.tan(fov * 0.5) / bufferWidth);
            projectionDistance = halfBufferWidth / Math.tan(fov * 0.5);
        }

        // Edges of the fallback, or of the view that already passed, feed the yaw-range test
        // below.
        computeEdges(bufferHeight, halfBufferHeight,
                scale, circumference, projectionDistance, pitch,
                sinPitch, cosPitch, halfVFov, yaw, scrollOffset, colIndex);

        // When the edges leave the yaw range, move the yaw to the middle of the range
        boolean insideYawRange = edgeColumns[0] < colMax && edgeColumns[0] > colMin
                && edgeColumns[3] < colMax && edgeColumns[3] > colMin
                && edgeColumns[2] < colMax && edgeColumns[2] > colMin
                && edgeColumns[5] < colMax && edgeColumns[5] > colMin
                && edgeColumns[0] < edgeColumns[2]
                && edgeColumns[3] < edgeColumns[5];
        // Skipped for a full turn, where colMax - colMin equals circumference - 1 (0 to 4095 for
        // 4096). Otherwise the outer edges must sit strictly inside the column range and rise left
        // to right on both rows, or yaw moves to the middle of the range.
        if (!insideYawRange && colMax - colMin != circumference - 1) {
            yaw = (yawMax + yawMin) * 0.5;
        }

        // Edges again for the possibly moved yaw, so the final test and later setters see this
        // view's edges.
        computeEdges(bufferHeight, halfBufferHeight,
                scale, circumference, projectionDistance, pitch,
                sinPitch, cosPitch, halfVFov, yaw, scrollOffset, colIndex);

        // A view that still fails clears valid for good.
        if (!isVisible(halfVFov, pitch)) {
            valid = false;
        }

        // All fields are written together so sinPitch, cosPitch, projDistance and halfAngle always
        // match pitch and fov.
        this.fov = fov;
        this.yaw = yaw;
        this.pitch = pitch;
        this.sinPitch = sinPitch;
        this.cosPitch = cosPitch;
        this.projDistance = projectionDistance;
        this.halfAngle = halfVFov;
    }

    // Builds each row's pixel starts and the sample points of the three subdivision levels
    private void buildTileGrid(double centerScale, int halfBuffer, int fullBuffer) {

        // resize passes bufferWidth as halfBuffer and bufferHeight as fullBuffer, so there is one
        // start pair per output row. colStarts[i] is the first pixel right of the row's middle and
        // rowStarts[i] the first to its left; the renderers write outward from them.
        colStarts = new int[fullBuffer];
        rowStarts = new int[fullBuffer];
        int centerX = halfBufferWidth;
        int centerY = halfBufferWidth;
        // centerColumn is scale rounded, the sample spacing per output pixel in the renderers' x
        // and y units; circumference 4096 gives scale 64. For even widths baseX puts the centre
        // sample half a spacing from the middle and the left start moves one pixel left; for odd
        // widths both starts share the middle pixel.
        int centerColumn = (int) (centerScale + 0.5);
        int baseX = 1;
        if (halfBuffer % 2 == 0) {
            baseX = (centerColumn + 1) >> 1;
            centerY = halfBufferWidth - 1;
        }
        int baseXFixed = baseX << 12;
        // Example: width 800 gives starts 400 and 399 in row 0, then 1200 and 1199 in row 1.
        colStarts[0] = centerX;
        rowStarts[0] = centerY;
        for (int i = 1; i < fullBuffer; i++) {
            colStarts[i] = halfBuffer + colStarts[i - 1];
            rowStarts[i] = halfBuffer + rowStarts[i - 1];
        }

        // Second level: a step every 4 pixels
        int factor = 1 << 2;
        int count = 0;
        int offset;
        // Counts the segments needed to cover halfBufferCeil pixels: 400 pixels at factor 4 need
        // 100.
        for (offset = 0; offset < halfBufferCeil; offset += factor) {
            count++;
        }
        lvl2Step = new int[count];
        offset = 0;
        // Each segment runs factor pixels; the one crossing halfBufferCeil is cut to the
        // remainder. Example at factor 16: 401 pixels give 26 segments, 25 of 16 and a last of 1,
        // while 400 give 25 of 16.
        for (int k = 0; k < count; k++) {
            lvl2Step[k] = -factor;
            offset += factor;
            if (offset > halfBufferCeil) {
                lvl2Step[k] = -halfBufferCeil + (offset - factor);
            }
        }
        // Arrays get one extra slot: index count holds the centre sample baseX, and indexes 0 to
        // count - 1 hold the segment ends, each one stride further out. The Fixed copies, shifted
        // left by 12, serve as dividends in the renderers' table lookups.
        lvl2Count = count + 1;
        lvl2X = new int[lvl2Count];
        lvl2XFixed = new int[lvl2Count];
        lvl2X[count] = baseX;
        lvl2XFixed[count] = baseXFixed;
        int stride = centerColumn * factor;
        lvl2X[0] = baseX + stride;
        lvl2XFixed[0] = lvl2X[0] << 12;
        for (int k = 1; k < count; k++) {
            lvl2X[k] = stride + lvl2X[k - 1];
            lvl2XFixed[k] = lvl2X[k] << 12;
        }
        // Set back to the segment count, so index lvl2Count names the centre sample in every
        // renderer and in computeEdges.
        lvl2Count = count;

        // Third level: a step every 8 pixels
        count = 0;
        // Same construction with 8-pixel segments.
        factor = 1 << 3;
        for (offset = 0; offset < halfBufferCeil; offset += factor) {
            count++;
        }
        lvl3Step = new int[count];
        offset = 0;
        for (int k = 0; k < count; k++) {
            lvl3Step[k] = -factor;
            offset += factor;
            if (offset > halfBufferCeil) {
                lvl3Step[k] = -halfBufferCeil + (offset - factor);
            }
        }
        lvl3Count = count + 1;
        lvl3X = new int[lvl3Count];
        lvl3XFixed = new int[lvl3Count];
        lvl3X[count] = baseX;
        lvl3XFixed[count] = baseXFixed;
        stride = centerColumn * factor;
        lvl3X[0] = baseX + stride;
        lvl3XFixed[0] = lvl3X[0] << 12;
        for (int k = 1; k < count; k++) {
            lvl3X[k] = stride + lvl3X[k - 1];
            lvl3XFixed[k] = lvl3X[k] << 12;
        }
        lvl3Count = count;

        // Fourth level: a step every 16 pixels
        count = 0;
        // Same construction with 16-pixel segments, the coarsest level.
        factor = 1 << 4;
        for (offset = 0; offset < halfBufferCeil; offset += factor) {
            count++;
        }
        lvl4Step = new int[count];
        offset = 0;
        for (int k = 0; k < count; k++) {
            lvl4Step[k] = -factor;
            offset += factor;
            if (offset > halfBufferCeil) {
                lvl4Step[k] = -halfBufferCeil + (offset - factor);
            }
        }
        lvl4Count = count + 1;
        lvl4X = new int[lvl4Count];
        lvl4XFixed = new int[lvl4Count];
        lvl4X[count] = baseX;
        lvl4XFixed[count] = baseXFixed;
        stride = centerColumn * factor;
        lvl4X[0] = baseX + stride;
        lvl4XFixed[0] = lvl4X[0] << 12;
        for (int k = 1; k < count; k++) {
            lvl4X[k] = stride + lvl4X[k - 1];
            lvl4XFixed[k] = lvl4X[k] << 12;
        }
        lvl4Count = count;
    }

    // Builds the fixed-point lookup table of sqrt(1 + t^2)
    private void buildSqrtTable() {

        // Entry k holds sqrt(1 + (k/4096)^2) in 12-bit fixed point, rounded: k 0 gives 4096 and k
        // 2048 gives 4579. The renderers use it to get a 2D length from its larger component and
        // the ratio of the two.
        int sqrtCeilIndex = 4096;
        double l = 0.000244140625;
        double i1 = 0.0;

        // Built only if absent, so a second call keeps the existing table.
        if (sqrtTable == null) {
            sqrtTable = new int[sqrtCeilIndex + 1];
            for (int k = 0; k < sqrtCeilIndex; k++) {
                sqrtTable[k] = (int) (Math.sqrt(1.0 + i1 * i1) * 4096.0 + 0.5);
                i1 += l;
            }
            // The last entry, for a ratio of 1, is sqrt 2 truncated rather than rounded: 5792.
            sqrtTable[sqrtCeilIndex] = (int) (Math.sqrt(2.0) * 4096.0);
        }
    }

    /**
     * Called from setImageSize with circumference and panoHeight. Builds four 4097-entry tables
     * indexed by 4096·a/(a+b), whose angle atan(a/b) the renderers need; this form keeps the index
     * within 0 to 4096 and never divides by zero. It also builds the row and column index tables
     * that address sourcePixels, and always returns true.
     */
    private boolean buildAngleTables(int width, int height) {

        // Angle lookup tables
        double l = 0.000244140625;
        double i1 = 0.0;

        negAngleTable = new int[4096 + 1];
        posAngleTable = new int[4096 + 1];
        leftBounds = new int[4096 + 1];
        rightBounds = new int[4096 + 1];
        // colIndex maps a panorama column to a sourcePixels column; its extra last entry repeats
        // column width - 1, so the right-hand neighbour read by bilinear sampling at the last
        // column stays in range.
        colIndex = new int[width + 1];
        rowIndex = new int[canvasHeight + 1];
        // Tile indices
        if (tiled) {
            // Tile-mode tables address sourcePixels at one eighth of the resolution in each
            // direction; the renderers index them with the row and column shifted right by 3.
            colTileIndex = new int[width / 8 + 1];
            rowTileIndex = new int[canvasHeight / 8 + 1];
        }
        for (int k = 0; k < width; k++) {
            colIndex[k] = k;
        }
        colIndex[circumference] = width - 1;
        if (tiled) {
            for (int k = 0; k < width / 8; k++) {
                colTileIndex[k] = k;
            }
            colTileIndex[circumference / 8] = width / 8 - 1;
        }
        int offset = 0;
        // rowIndex[k] is the flat offset k * canvasWidth; the extra last entry repeats the last
        // row so rowIdx + 1 stays in range for bilinear sampling.
        for (int k = 0; k < canvasHeight; k++) {
            rowIndex[k] = offset;
            offset += canvasWidth;
        }
        rowIndex[canvasHeight] = offset - canvasWidth;
        offset = 0;
        if (tiled) {
            for (int k = 0; k < canvasHeight / 8; k++) {
                rowTileIndex[k] = offset;
                offset += canvasWidth >> 3;
            }
            rowTileIndex[canvasHeight >> 3] = offset - (canvasWidth >> 3);
        }

        // Scale
        int shift = 8;
        // Angles are stored in 8.8 fixed-point panorama pixels; point, 128, is the half-pixel
        // rounding offset.
        tableScale = 1 << shift;
        int point = shift > 0 ? 1 << (shift - 1) : 0;
        // k2 is half the circumference in fixed point and c the middle row plus point. Example:
        // circumference 4096 and panoHeight 2048 give k2 524288, c 262272 and limit 524288.
        int k2 = (width << shift) / 2;
        fixedRadianScale = width / (2 * Math.PI) * tableScale;
        int c = (int) (height * 0.5) * tableScale + point;
        int limit = height << shift;
        for (int k = 0; k < 4096; k++) {
            // With t = k/4096, atan(t / (1 - t)) is the angle whose tangent is a/b when k =
            // 4096·a/(a+b). Example: k 2048 is π/4, or 131072 fixed pixels at circumference 4096;
            // posAngleTable then holds 393216, leftBounds 131200 and rightBounds 393344.
            int k1 = (int) (Math.atan(i1 / (1.0 - i1)) * fixedRadianScale + 0.5);
            negAngleTable[k] = k1;
            // posAngleTable counts from the opposite side of the panorama, which with yawStart's
            // half-turn shift lands forward samples beside the yaw column; negAngleTable, used for
            // samples behind, holds the plain angle.
            posAngleTable[k] = k2 - k1;
            // Row tables give the panorama row of a latitude above (left) or below (right) the
            // middle row, clamped to [point, limit - 1] so lookups stay inside the panorama.
            leftBounds[k] = c - k1;
            rightBounds[k] = c + k1;
            if (leftBounds[k] < point) {
                leftBounds[k] = point;
            }
            if (rightBounds[k] < point) {
                rightBounds[k] = point;
            }
            if (leftBounds[k] >= limit) {
                leftBounds[k] = limit - 1;
            }
            if (rightBounds[k] >= limit) {
                rightBounds[k] = limit - 1;
            }
            i1 += l;
        }
        // Entry 4096 is set directly to π/2 instead of evaluating t / (1 - t) with 1 - t equal to
        // 0.
        negAngleTable[4096] = (int) (fixedRadianScale * (Math.PI / 2) + 0.5);
        posAngleTable[4096] = k2 - negAngleTable[4096];
        leftBounds[4096] = c - negAngleTable[4096];
        rightBounds[4096] = c + negAngleTable[4096];
        if (leftBounds[4096] < point) {
            leftBounds[4096] = point;
        }
        if (rightBounds[4096] < point) {
            rightBounds[4096] = point;
        }
        if (leftBounds[4096] >= limit) {
            leftBounds[4096] = limit - 1;
        }
        if (rightBounds[4096] >= limit) {
            rightBounds[4096] = limit - 1;
        }
        return true;
    }

    // Tiled, nearest-neighbour sampling
    private final void renderTiled(int canvasWidth, int halfWidth, double angularScale, int panoWidth,
            int panoHeight, double centerX, double pitch, double sinPitch, double cosPitch, double visibleFov,
            double yaw, int yawOffset, int colShift, int[] rowOffsets, int[] colIndices,
            LookupTable[] tileTables, PixelSink[] tiles, IntArrayCursor[] slotTables, int rowShift,
            int imageWidth, int[] tileRowStart, int maxTileY, int maxTileX, int maxCachedTiles) {

        // render passes bufferHeight as canvasWidth, so the outer loop runs once per output row;
        // halfWidth is halfBufferHeight, centerX the projection distance, yawOffset the row offset
        // scrollOffset, panoHeight the canvas row count and imageWidth the canvas width. The
        // steepest view angle, |pitch| plus the half-angle, picks the subdivision.
        double effectivePitch = (pitch < 0 ? -pitch : pitch) + visibleFov;
        int level;
        int lvl;
        int[] step;
        int[] bounds;
        int[] boundsFixed;
        // Below π/4 exact positions are computed every 16 pixels (level 4) and interpolated
        // between; up to π/2 every 8, beyond that every 4. level is also the shift that divides a
        // segment's change among its pixels.
        if (effectivePitch < Math.PI / 4) {
            level = 4;
            lvl = lvl4Count;
            step = lvl4Step;
            bounds = lvl4X;
            boundsFixed = lvl4XFixed;
        } else if (effectivePitch < Math.PI / 2) {
            level = 3;
            lvl = lvl3Count;
            step = lvl3Step;
            bounds = lvl3X;
            boundsFixed = lvl3XFixed;
        } else {
            level = 2;
            lvl = lvl2Count;
            step = lvl2Step;
            bounds = lvl2X;
            boundsFixed = lvl2XFixed;
        }

        // Scaled direction of the first output row in the pitch-rotated frame: x is the forward
        // horizontal part and y the height, from distance and row height rotated by pitch. Each
        // lower row changes x by scale·sinPitch and y by -scale·cosPitch.
        double x = angularScale * (centerX * cosPitch - halfWidth * sinPitch + 0.5);
        double y = angularScale * (centerX * sinPitch + halfWidth * cosPitch - 0.5);
        double stepX = angularScale * sinPitch;
        double stepY = -angularScale * cosPitch;
        int[] pixels = sourcePixels;
        // Yaw as a fixed-point column shifted by half a turn, reduced into [0, circumferenceFixed)
        // even for negative products, less 128 for rounding. Example: yaw 0 and circumference 4096
        // give 524160.
        int yawStart = ((int) (fixedPointScale * yaw + circumferenceFixed / 2.0) % circumferenceFixed
                + circumferenceFixed) % circumferenceFixed - 128;
        // Starts with the upper-half table; since stepY is never positive for pitches within ±π/2,
        // once y turns negative it stays so, and the switch to rightBounds below is not undone.
        int[] rowTable = leftBounds;
        for (int row = 0; row < canvasWidth; row++) {
            int xi = (int) x;
            int yi = (int) y;
            x += stepX;
            y += stepY;
            int[] angleTable;
            // A negative forward part means the row looks behind, so the plain-angle table is used
            // with the part mirrored; a zero part is treated as 1 and looked up in front.
            if (xi >= 0) {
                angleTable = posAngleTable;
                if (xi == 0) {
                    xi = 1;
                }
            } else {
                angleTable = negAngleTable;
                xi = -xi;
            }
            // Angle of the centre sample: bounds[lvl] is the centre offset, and boundsFixed / (xi
            // + bounds) is 4096·b/(xi + b), the index whose table angle has tangent b/xi.
            int colRef = angleTable[boundsFixed[lvl] / (xi + bounds[lvl])];
            if (yi < 0) {
                yi = -yi;
                rowTable = rightBounds;
            }
            int yiFixed = yi << 12;
            // Latitude index 4096·yi/(yi + h), where h is the horizontal length sqrt(xi² + b²)
            // taken from sqrtTable with the larger component as base, keeping the table index at
            // most 4096; Math.max keeps the divisor non-zero. scrollOffset then turns the panorama
            // row into a canvas row.
            int rowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl] < xi
                    ? xi * sqrtTable[boundsFixed[lvl] / xi]
                    : bounds[lvl] * sqrtTable[(xi << 12) / bounds[lvl]]) >> 12))] + yawOffset;
            // The left half-row is written leftward from rowStarts and the right half rightward
            // from colStarts, both for the same offset from the centre.
            int rightPixelIdx = colStarts[row];
            int leftPixelIdx = rowStarts[row];
            // Segment i7 runs from the previous sample outward to bounds[i7], with exact positions
            // at each end and linear steps between.
            for (int i7 = 0; i7 < lvl; i7++) {
                int nextColRef = angleTable[boundsFixed[i7] / (xi + bounds[i7])];
                int nextRowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[i7] < xi
                        ? xi * sqrtTable[boundsFixed[i7] / xi]
                        : bounds[i7] * sqrtTable[(xi << 12) / bounds[i7]]) >> 12))] + yawOffset;
                // Change per pixel over a segment's 2^level pixels, e.g. 1160 - 1000 = 160 at
                // level 4 gives 10; the arithmetic shift rounds toward minus infinity.
                int colStep = nextColRef - colRef >> level;
                int rowStep = nextRowRef - rowRef >> level;
                // step[i7] is negative, so this runs |step[i7]| times; only the last segment may
                // be shorter.
                for (int n = step[i7]; n < 0; n++) {
                    // Fixed-point row to canvas row, wrapped once by the row count passed as
                    // panoHeight.
                    int rowIdx = rowRef - 128 >> 8;
                    if (rowIdx < 0) {
                        rowIdx += panoHeight;
                    } else if (rowIdx >= panoHeight) {
                        rowIdx -= panoHeight;
                    }
                    int rowOffset = rowOffsets[rowIdx];
                    // The left pixel reads column yawStart + colRef and the right pixel yawStart -
                    // colRef, one angle on each side of the view's yaw; a single subtraction
                    // brings this one back into range.
                    int colIdx = yawStart + colRef + 128 >> 8;
                    if (colIdx >= panoWidth) {
                        colIdx -= panoWidth;
                    }
                    int col = colIndices[colIdx];
                    // Tile holding this row offset and column; see lookupTile.
                    int tileKey = lookupTile(rowOffset, col, rowShift, colShift, imageWidth, tileRowStart);
                    // A ready tile without a slot gets one before the lookup; a tile that is not
                    // ready falls back to the one-eighth image at the same position.
                    if (tiles[tileKey].isReady()) {
                        if (tileTables[tileKey].getTable() == null) {
                            assignSlot(tileKey, tiles[tileKey], slotTables, tileTables, maxCachedTiles);
                        }
                        outPixels[leftPixelIdx] = tileTables[tileKey].lookupMasked(colShift, rowOffset, col,
                                imageWidth, maxTileY, maxTileX);
                    } else {
                        outPixels[leftPixelIdx] = pixels[rowTileIndex[rowIdx >> 3] + colTileIndex[colIdx >> 3]];
                    }
                    leftPixelIdx--;
                    // Mirror column for the right half; one addition wraps it back into range.
                    int colIdx2 = yawStart - colRef - 128 >> 8;
                    if (colIdx2 < 0) {
                        colIdx2 += panoWidth;
                    }
                    int col2 = colIndices[colIdx2];
                    int tileKey2 = lookupTile(rowOffset, col2, rowShift, colShift, imageWidth, tileRowStart);
                    if (tiles[tileKey2].isReady()) {
                        if (tileTables[tileKey2].getTable() == null) {
                            assignSlot(tileKey2, tiles[tileKey2], slotTables, tileTables, maxCachedTiles);
                        }
                        outPixels[rightPixelIdx] = tileTables[tileKey2].lookupMasked(colShift, rowOffset, col2,
                                imageWidth, maxTileY, maxTileX);
                    } else {
                        outPixels[rightPixelIdx] = pixels[rowTileIndex[rowIdx >> 3] + colTileIndex[colIdx2 >> 3]];
                    }
                    rightPixelIdx++;
                    colRef += colStep;
                    rowRef += rowStep;
                }
                // Each segment ends on the exact table values, so rounding in the per-pixel steps
                // does not carry into the next segment.
                colRef = nextColRef;
                rowRef = nextRowRef;
            }
        }
    }

    // Not tiled: nearest-neighbour or bilinear sampling, as the interpolation setting says
    private final void renderBlend(int canvasWidth, int halfWidth, double angularScale, int panoWidth,
            int panoHeight, double centerX, double pitch, double sinPitch, double cosPitch, double visibleFov,
            double yaw, int yawOffset, int[] rowOffsets, int[] colIndices) {

        // Same geometry, level choice and outward walk as renderTiled, reading sourcePixels
        // directly through rowOffsets and colIndices.
        double effectivePitch = (pitch < 0 ? -pitch : pitch) + visibleFov;
        int level;
        int lvl;
        int[] step;
        int[] bounds;
        int[] boundsFixed;
        if (effectivePitch < Math.PI / 4) {
            level = 4;
            lvl = lvl4Count;
            step = lvl4Step;
            bounds = lvl4X;
            boundsFixed = lvl4XFixed;
        } else if (effectivePitch < Math.PI / 2) {
            level = 3;
            lvl = lvl3Count;
            step = lvl3Step;
            bounds = lvl3X;
            boundsFixed = lvl3XFixed;
        } else {
            level = 2;
            lvl = lvl2Count;
            step = lvl2Step;
            bounds = lvl2X;
            boundsFixed = lvl2XFixed;
        }
        double x = angularScale * (centerX * cosPitch - halfWidth * sinPitch + 0.5);
        double y = angularScale * (centerX * sinPitch + halfWidth * cosPitch - 0.5);
        double stepX = angularScale * sinPitch;
        double stepY = -angularScale * cosPitch;
        int[] pixels = sourcePixels;
        int yawStart = ((int) (fixedPointScale * yaw + circumferenceFixed / 2.0) % circumferenceFixed
                + circumferenceFixed) % circumferenceFixed - 128;
        int[] rowTable = leftBounds;
        // Read once per call, so a setLod change applies from the next render.
        boolean bilinear = interpolation != 0;
        for (int row = 0; row < canvasWidth; row++) {
            int xi = (int) x;
            int yi = (int) y;
            x += stepX;
            y += stepY;
            int[] angleTable;
            if (xi >= 0) {
                angleTable = posAngleTable;
                if (xi == 0) {
                    xi = 1;
                }
            } else {
                angleTable = negAngleTable;
                xi = -xi;
            }
            int colRef = angleTable[boundsFixed[lvl] / (xi + bounds[lvl])];
            if (yi < 0) {
                yi = -yi;
                rowTable = rightBounds;
            }
            int yiFixed = yi << 12;
            int rowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl] < xi
                    ? xi * sqrtTable[boundsFixed[lvl] / xi]
                    : bounds[lvl] * sqrtTable[(xi << 12) / bounds[lvl]]) >> 12))] + yawOffset;
            int rightPixelIdx = colStarts[row];
            int leftPixelIdx = rowStarts[row];
            for (int i7 = 0; i7 < lvl; i7++) {
                int nextColRef = angleTable[boundsFixed[i7] / (xi + bounds[i7])];
                int nextRowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[i7] < xi
                        ? xi * sqrtTable[boundsFixed[i7] / xi]
                        : bounds[i7] * sqrtTable[(xi << 12) / bounds[i7]]) >> 12))] + yawOffset;
                int colStep = nextColRef - colRef >> level;
                int rowStep = nextRowRef - rowRef >> level;
                for (int n = step[i7]; n < 0; n++) {
                    if (bilinear) {
                        // The low 8 bits of the row and column positions weight the lower and
                        // right neighbours, 0 to 255 out of 256. Example: colFrac 64 weights p01
                        // by 64 and p00 by 192.
                        int rowPos = rowRef - 128;
                        int rowFrac = rowPos & 0xff;
                        int rowInv = 256 - rowFrac;
                        int rowIdx = rowPos >> 8;
                        if (rowIdx < 0) {
                            rowIdx += panoHeight;
                        } else if (rowIdx >= panoHeight) {
                            rowIdx -= panoHeight;
                        }
                        int rowOffset0 = rowOffsets[rowIdx];
                        // rowIdx + 1 and colIdx + 1 may reach the extra last entries of rowIndex
                        // and colIndex, which repeat the final row and column.
                        int rowOffset1 = rowOffsets[rowIdx + 1];
                        int colPos = yawStart + colRef + 128;
                        int colFrac = colPos & 0xff;
                        int colInv = 256 - colFrac;
                        int colIdx = colPos >> 8;
                        if (colIdx >= panoWidth) {
                            colIdx -= panoWidth;
                        }
                        int col0 = colIndices[colIdx];
                        int col1 = colIndices[colIdx + 1];
                        int p00 = pixels[rowOffset0 + col0];
                        int p01 = pixels[rowOffset0 + col1];
                        int p10 = pixels[rowOffset1 + col0];
                        int p11 = pixels[rowOffset1 + col1];
                        // Red and blue are blended together under mask 0xff00ff, first across
                        // columns then across rows, each stage shifted by 8 and re-masked to drop
                        // spill between channels; green is blended in one product and shifted by
                        // 16, and alpha is forced to 0xff.
                        outPixels[leftPixelIdx] = ((p00 & 0xff00ff) * colInv + (p01 & 0xff00ff) * colFrac >> 8
                                & 0xff00ff) * rowInv
                                + ((p10 & 0xff00ff) * colInv + (p11 & 0xff00ff) * colFrac >> 8 & 0xff00ff)
                                        * rowFrac >> 8
                                & 0xff00ff | ((p00 & 0xff00) * colInv + (p01 & 0xff00) * colFrac) * rowInv
                                        + ((p10 & 0xff00) * colInv + (p11 & 0xff00) * colFrac) * rowFrac >> 16
                                        & 0xff00
                                | 0xff000000;
                        leftPixelIdx--;
                        // Right half: the same blend at the mirrored column, sharing the two
                        // source rows and the row weights.
                        int colPos2 = yawStart - colRef - 128;
                        int colFrac2 = colPos2 & 0xff;
                        int colInv2 = 256 - colFrac2;
                        int colIdx2 = colPos2 >> 8;
                        if (colIdx2 < 0) {
                            colIdx2 += panoWidth;
                        }
                        int col20 = colIndices[colIdx2];
                        int col21 = colIndices[colIdx2 + 1];
                        int q00 = pixels[rowOffset0 + col20];
                        int q01 = pixels[rowOffset0 + col21];
                        int q10 = pixels[rowOffset1 + col20];
                        int q11 = pixels[rowOffset1 + col21];
                        outPixels[rightPixelIdx] = ((q00 & 0xff00ff) * colInv2 + (q01 & 0xff00ff) * colFrac2 >> 8
                                & 0xff00ff) * rowInv
                                + ((q10 & 0xff00ff) * colInv2 + (q11 & 0xff00ff) * colFrac2 >> 8 & 0xff00ff)
                                        * rowFrac >> 8
                                & 0xff00ff | ((q00 & 0xff00) * colInv2 + (q01 & 0xff00) * colFrac2) * rowInv
                                        + ((q10 & 0xff00) * colInv2 + (q11 & 0xff00) * colFrac2) * rowFrac >> 16
                                        & 0xff00
                                | 0xff000000;
                        rightPixelIdx++;
                    } else {
                        // Nearest-neighbour: the rounded row and column index sourcePixels
                        // directly.
                        int rowIdx = rowRef - 128 >> 8;
                        if (rowIdx < 0) {
                            rowIdx += panoHeight;
                        } else if (rowIdx >= panoHeight) {
                            rowIdx -= panoHeight;
                        }
                        int rowOffset = rowOffsets[rowIdx];
                        int colIdx = yawStart + colRef + 128 >> 8;
                        if (colIdx >= panoWidth) {
                            colIdx -= panoWidth;
                        }
                        outPixels[leftPixelIdx] = pixels[rowOffset + colIndices[colIdx]];
                        leftPixelIdx--;
                        int colIdx2 = yawStart - colRef - 128 >> 8;
                        if (colIdx2 < 0) {
                            colIdx2 += panoWidth;
                        }
                        outPixels[rightPixelIdx] = pixels[rowOffset + colIndices[colIdx2]];
                        rightPixelIdx++;
                    }
                    colRef += colStep;
                    rowRef += rowStep;
                }
                colRef = nextColRef;
                rowRef = nextRowRef;
            }
        }
    }

    // Tiled, bilinear sampling; where a tile is not ready, the thumbnail is read instead
    private final void renderTiledDebug(int canvasWidth, int halfWidth, double angularScale, int panoWidth,
            int panoHeight, double centerX, double pitch, double sinPitch, double cosPitch, double visibleFov,
            double yaw, int yawOffset, int colShift, int[] rowOffsets, int[] colIndices,
            LookupTable[] tileTables, PixelSink[] tiles, IntArrayCursor[] slotTables, int rowShift,
            int imageWidth, int[] tileRowStart, int maxTileY, int maxTileX, int maxCachedTiles) {

        // Bilinear over tiles like renderBlend's bilinear path, with renderTiled's tile handling
        // applied to each of the four neighbours separately, so one output pixel can mix tile
        // values and one-eighth image values.
        double effectivePitch = (pitch < 0 ? -pitch : pitch) + visibleFov;
        int level;
        int lvl;
        int[] step;
        int[] bounds;
        int[] boundsFixed;
        if (effectivePitch < Math.PI / 4) {
            level = 4;
            lvl = lvl4Count;
            step = lvl4Step;
            bounds = lvl4X;
            boundsFixed = lvl4XFixed;
        } else if (effectivePitch < Math.PI / 2) {
            level = 3;
            lvl = lvl3Count;
            step = lvl3Step;
            bounds = lvl3X;
            boundsFixed = lvl3XFixed;
        } else {
            level = 2;
            lvl = lvl2Count;
            step = lvl2Step;
            bounds = lvl2X;
            boundsFixed = lvl2XFixed;
        }
        double x = angularScale * (centerX * cosPitch - halfWidth * sinPitch + 0.5);
        double y = angularScale * (centerX * sinPitch + halfWidth * cosPitch - 0.5);
        double stepX = angularScale * sinPitch;
        double stepY = -angularScale * cosPitch;
        int[] pixels = sourcePixels;
        // Prints the source length, logSeparator and the view values to standard output on every
        // call.
        System.out.println(pixels.length + logSeparator + yaw + " " + pitch + " " + fov + " " + canvasWidth
                + " " + bufferWidth);
        int yawStart = ((int) (fixedPointScale * yaw + circumferenceFixed / 2.0) % circumferenceFixed
                + circumferenceFixed) % circumferenceFixed - 128;
        int[] rowTable = leftBounds;
        for (int row = 0; row < canvasWidth; row++) {
            int xi = (int) x;
            int yi = (int) y;
            x += stepX;
            y += stepY;
            int[] angleTable;
            if (xi >= 0) {
                angleTable = posAngleTable;
                if (xi == 0) {
                    xi = 1;
                }
            } else {
                angleTable = negAngleTable;
                xi = -xi;
            }
            int colRef = angleTable[boundsFixed[lvl] / (xi + bounds[lvl])];
            if (yi < 0) {
                yi = -yi;
                rowTable = rightBounds;
            }
            int yiFixed = yi << 12;
            int rowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl] < xi
                    ? xi * sqrtTable[boundsFixed[lvl] / xi]
                    : bounds[lvl] * sqrtTable[(xi << 12) / bounds[lvl]]) >> 12))] + yawOffset;
            int rightPixelIdx = colStarts[row];
            int leftPixelIdx = rowStarts[row];
            for (int i7 = 0; i7 < lvl; i7++) {
                int nextColRef = angleTable[boundsFixed[i7] / (xi + bounds[i7])];
                int nextRowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[i7] < xi
                        ? xi * sqrtTable[boundsFixed[i7] / xi]
                        : bounds[i7] * sqrtTable[(xi << 12) / bounds[i7]]) >> 12))] + yawOffset;
                int colStep = nextColRef - colRef >> level;
                int rowStep = nextRowRef - rowRef >> level;
                for (int n = step[i7]; n < 0; n++) {
                    int rowPos = rowRef - 128;
                    int rowFrac = rowPos & 0xff;
                    int rowInv = 256 - rowFrac;
                    int rowIdx = rowPos >> 8;
                    if (rowIdx < 0) {
                        rowIdx += panoHeight;
                    } else if (rowIdx >= panoHeight) {
                        rowIdx -= panoHeight;
                    }
                    int rowOffset0 = rowOffsets[rowIdx];
                    int rowOffset1 = rowOffsets[rowIdx + 1];
                    int colPos = yawStart + colRef + 128;
                    int colFrac = colPos & 0xff;
                    int colInv = 256 - colFrac;
                    int colIdx = colPos >> 8;
                    if (colIdx >= panoWidth) {
                        colIdx -= panoWidth;
                    }
                    int col0 = colIndices[colIdx];
                    int col1 = colIndices[colIdx + 1];
                    // Corner p00; p01, p10 and p11 repeat this with the next column, the next row
                    // or both. Each lookup follows its own null check, so a tile evicted by a
                    // later corner's assignSlot is reloaded when next used.
                    int key00 = lookupTile(rowOffset0, col0, rowShift, colShift, imageWidth, tileRowStart);
                    int p00;
                    if (tiles[key00].isReady()) {
                        if (tileTables[key00].getTable() == null) {
                            assignSlot(key00, tiles[key00], slotTables, tileTables, maxCachedTiles);
                        }
                        p00 = tileTables[key00].lookupMasked(colShift, rowOffset0, col0, imageWidth, maxTileY,
                                maxTileX);
                    } else {
                        p00 = pixels[rowTileIndex[rowIdx >> 3] + colTileIndex[colIdx >> 3]];
                    }
                    int key01 = lookupTile(rowOffset0, col1, rowShift, colShift, imageWidth, tileRowStart);
                    int p01;
                    if (tiles[key01].isReady()) {
                        if (tileTables[key01].getTable() == null) {
                            assignSlot(key01, tiles[key01], slotTables, tileTables, maxCachedTiles);
                        }
                        p01 = tileTables[key01].lookupMasked(colShift, rowOffset0, col1, imageWidth, maxTileY,
                                maxTileX);
                    } else {
                        // The fallback shifts the neighbour's column right by 3, landing in the
                        // same or the next one-eighth pixel.
                        p01 = pixels[rowTileIndex[rowIdx >> 3] + colTileIndex[colIdx + 1 >> 3]];
                    }
                    int key10 = lookupTile(rowOffset1, col0, rowShift, colShift, imageWidth, tileRowStart);
                    int p10;
                    if (tiles[key10].isReady()) {
                        if (tileTables[key10].getTable() == null) {
                            assignSlot(key10, tiles[key10], slotTables, tileTables, maxCachedTiles);
                        }
                        p10 = tileTables[key10].lookupMasked(colShift, rowOffset1, col0, imageWidth, maxTileY,
                                maxTileX);
                    } else {
                        p10 = pixels[rowTileIndex[rowIdx + 1 >> 3] + colTileIndex[colIdx >> 3]];
                    }
                    int key11 = lookupTile(rowOffset1, col1, rowShift, colShift, imageWidth, tileRowStart);
                    int p11;
                    if (tiles[key11].isReady()) {
                        if (tileTables[key11].getTable() == null) {
                            assignSlot(key11, tiles[key11], slotTables, tileTables, maxCachedTiles);
                        }
                        p11 = tileTables[key11].lookupMasked(colShift, rowOffset1, col1, imageWidth, maxTileY,
                                maxTileX);
                    } else {
                        p11 = pixels[rowTileIndex[rowIdx + 1 >> 3] + colTileIndex[colIdx + 1 >> 3]];
                    }
                    outPixels[leftPixelIdx] = ((p00 & 0xff00ff) * colInv + (p01 & 0xff00ff) * colFrac >> 8
                            & 0xff00ff) * rowInv
                            + ((p10 & 0xff00ff) * colInv + (p11 & 0xff00ff) * colFrac >> 8 & 0xff00ff)
                                    * rowFrac >> 8
                            & 0xff00ff | ((p00 & 0xff00) * colInv + (p01 & 0xff00) * colFrac) * rowInv
                                    + ((p10 & 0xff00) * colInv + (p11 & 0xff00) * colFrac) * rowFrac >> 16
                                    & 0xff00
                            | 0xff000000;
                    leftPixelIdx--;
                    // The right half repeats the four tile lookups at the mirrored columns.
                    int colPos2 = yawStart - colRef - 128;
                    int colFrac2 = colPos2 & 0xff;
                    int colInv2 = 256 - colFrac2;
                    int colIdx2 = colPos2 >> 8;
                    if (colIdx2 < 0) {
                        colIdx2 += panoWidth;
                    }
                    int col20 = colIndices[colIdx2];
                    int col21 = colIndices[colIdx2 + 1];
                    int keyQ00 = lookupTile(rowOffset0, col20, rowShift, colShift, imageWidth, tileRowStart);
                    int q00;
                    if (tiles[keyQ00].isReady()) {
                        if (tileTables[keyQ00].getTable() == null) {
                            assignSlot(keyQ00, tiles[keyQ00], slotTables, tileTables, maxCachedTiles);
                        }
                        q00 = tileTables[keyQ00].lookupMasked(colShift, rowOffset0, col20, imageWidth, maxTileY,
                                maxTileX);
                    } else {
                        q00 = pixels[rowTileIndex[rowIdx >> 3] + colTileIndex[colIdx2 >> 3]];
                    }
                    int keyQ01 = lookupTile(rowOffset0, col21, rowShift, colShift, imageWidth, tileRowStart);
                    int q01;
                    if (tiles[keyQ01].isReady()) {
                        if (tileTables[keyQ01].getTable() == null) {
                            assignSlot(keyQ01, tiles[keyQ01], slotTables, tileTables, maxCachedTiles);
                        }
                        q01 = tileTables[keyQ01].lookupMasked(colShift, rowOffset0, col21, imageWidth, maxTileY,
                                maxTileX);
                    } else {
                        q01 = pixels[rowTileIndex[rowIdx >> 3] + colTileIndex[colIdx2 + 1 >> 3]];
                    }
                    int keyQ10 = lookupTile(rowOffset1, col20, rowShift, colShift, imageWidth, tileRowStart);
                    int q10;
                    if (tiles[keyQ10].isReady()) {
                        if (tileTables[keyQ10].getTable() == null) {
                            assignSlot(keyQ10, tiles[keyQ10], slotTables, tileTables, maxCachedTiles);
                        }
                        q10 = tileTables[keyQ10].lookupMasked(colShift, rowOffset1, col20, imageWidth, maxTileY,
                                maxTileX);
                    } else {
                        q10 = pixels[rowTileIndex[rowIdx + 1 >> 3] + colTileIndex[colIdx2 >> 3]];
                    }
                    int keyQ11 = lookupTile(rowOffset1, col21, rowShift, colShift, imageWidth, tileRowStart);
                    int q11;
                    if (tiles[keyQ11].isReady()) {
                        if (tileTables[keyQ11].getTable() == null) {
                            assignSlot(keyQ11, tiles[keyQ11], slotTables, tileTables, maxCachedTiles);
                        }
                        q11 = tileTables[keyQ11].lookupMasked(colShift, rowOffset1, col21, imageWidth, maxTileY,
                                maxTileX);
                    } else {
                        q11 = pixels[rowTileIndex[rowIdx + 1 >> 3] + colTileIndex[colIdx2 + 1 >> 3]];
                    }
                    outPixels[rightPixelIdx] = ((q00 & 0xff00ff) * colInv2 + (q01 & 0xff00ff) * colFrac2 >> 8
                            & 0xff00ff) * rowInv
                            + ((q10 & 0xff00ff) * colInv2 + (q11 & 0xff00ff) * colFrac2 >> 8 & 0xff00ff)
                                    * rowFrac >> 8
                            & 0xff00ff | ((q00 & 0xff00) * colInv2 + (q01 & 0xff00) * colFrac2) * rowInv
                                    + ((q10 & 0xff00) * colInv2 + (q11 & 0xff00) * colFrac2) * rowFrac >> 16
                                    & 0xff00
                            | 0xff000000;
                    rightPixelIdx++;
                    colRef += colStep;
                    rowRef += rowStep;
                }
                colRef = nextColRef;
                rowRef = nextRowRef;
            }
        }
    }

    // Tiled, bilinear sampling, always read from the tiles
    private final void renderTiledUncached(int canvasWidth, int halfWidth, double angularScale, int panoWidth,
            int panoHeight, double centerX, double pitch, double sinPitch, double cosPitch, double visibleFov,
            double yaw, int yawOffset, int colShift, int[] rowOffsets, int[] colIndices,
            LookupTable[] tileTables, PixelSink[] tiles, IntArrayCursor[] slotTables, int rowShift,
            int imageWidth, int[] tileRowStart, int maxTileY, int maxTileX, int maxCachedTiles) {

        // Same as renderTiledDebug without the isReady checks or the printout: every neighbour's
        // tile gets a slot and is read, whatever its readiness.
        double effectivePitch = (pitch < 0 ? -pitch : pitch) + visibleFov;
        int level;
        int lvl;
        int[] step;
        int[] bounds;
        int[] boundsFixed;
        if (effectivePitch < Math.PI / 4) {
            level = 4;
            lvl = lvl4Count;
            step = lvl4Step;
            bounds = lvl4X;
            boundsFixed = lvl4XFixed;
        } else if (effectivePitch < Math.PI / 2) {
            level = 3;
            lvl = lvl3Count;
            step = lvl3Step;
            bounds = lvl3X;
            boundsFixed = lvl3XFixed;
        } else {
            level = 2;
            lvl = lvl2Count;
            step = lvl2Step;
            bounds = lvl2X;
            boundsFixed = lvl2XFixed;
        }
        double x = angularScale * (centerX * cosPitch - halfWidth * sinPitch + 0.5);
        double y = angularScale * (centerX * sinPitch + halfWidth * cosPitch - 0.5);
        double stepX = angularScale * sinPitch;
        double stepY = -angularScale * cosPitch;
        // No local copy of sourcePixels is taken, since this path never reads it.
        int yawStart = ((int) (fixedPointScale * yaw + circumferenceFixed / 2.0) % circumferenceFixed
                + circumferenceFixed) % circumferenceFixed - 128;
        int[] rowTable = leftBounds;
        for (int row = 0; row < canvasWidth; row++) {
            int xi = (int) x;
            int yi = (int) y;
            x += stepX;
            y += stepY;
            int[] angleTable;
            if (xi >= 0) {
                angleTable = posAngleTable;
                if (xi == 0) {
                    xi = 1;
                }
            } else {
                angleTable = negAngleTable;
                xi = -xi;
            }
            int colRef = angleTable[boundsFixed[lvl] / (xi + bounds[lvl])];
            if (yi < 0) {
                yi = -yi;
                rowTable = rightBounds;
            }
            int yiFixed = yi << 12;
            int rowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl] < xi
                    ? xi * sqrtTable[boundsFixed[lvl] / xi]
                    : bounds[lvl] * sqrtTable[(xi << 12) / bounds[lvl]]) >> 12))] + yawOffset;
            int rightPixelIdx = colStarts[row];
            int leftPixelIdx = rowStarts[row];
            for (int i7 = 0; i7 < lvl; i7++) {
                int nextColRef = angleTable[boundsFixed[i7] / (xi + bounds[i7])];
                int nextRowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[i7] < xi
                        ? xi * sqrtTable[boundsFixed[i7] / xi]
                        : bounds[i7] * sqrtTable[(xi << 12) / bounds[i7]]) >> 12))] + yawOffset;
                int colStep = nextColRef - colRef >> level;
                int rowStep = nextRowRef - rowRef >> level;
                for (int n = step[i7]; n < 0; n++) {
                    int rowPos = rowRef - 128;
                    int rowFrac = rowPos & 0xff;
                    int rowInv = 256 - rowFrac;
                    int rowIdx = rowPos >> 8;
                    if (rowIdx < 0) {
                        rowIdx += panoHeight;
                    } else if (rowIdx >= panoHeight) {
                        rowIdx -= panoHeight;
                    }
                    int rowOffset0 = rowOffsets[rowIdx];
                    int rowOffset1 = rowOffsets[rowIdx + 1];
                    int colPos = yawStart + colRef + 128;
                    int colFrac = colPos & 0xff;
                    int colInv = 256 - colFrac;
                    int colIdx = colPos >> 8;
                    if (colIdx >= panoWidth) {
                        colIdx -= panoWidth;
                    }
                    int col0 = colIndices[colIdx];
                    int col1 = colIndices[colIdx + 1];
                    int key00 = lookupTile(rowOffset0, col0, rowShift, colShift, imageWidth, tileRowStart);
                    // A slot is assigned only when the tile's table is null, so tiles already
                    // cached are read directly.
                    if (tileTables[key00].getTable() == null) {
                        assignSlot(key00, tiles[key00], slotTables, tileTables, maxCachedTiles);
                    }
                    int p00 = tileTables[key00].lookupMasked(colShift, rowOffset0, col0, imageWidth, maxTileY,
                            maxTileX);
                    int key01 = lookupTile(rowOffset0, col1, rowShift, colShift, imageWidth, tileRowStart);
                    if (tileTables[key01].getTable() == null) {
                        assignSlot(key01, tiles[key01], slotTables, tileTables, maxCachedTiles);
                    }
                    int p01 = tileTables[key01].lookupMasked(colShift, rowOffset0, col1, imageWidth, maxTileY,
                            maxTileX);
                    int key10 = lookupTile(rowOffset1, col0, rowShift, colShift, imageWidth, tileRowStart);
                    if (tileTables[key10].getTable() == null) {
                        assignSlot(key10, tiles[key10], slotTables, tileTables, maxCachedTiles);
                    }
                    int p10 = tileTables[key10].lookupMasked(colShift, rowOffset1, col0, imageWidth, maxTileY,
                            maxTileX);
                    int key11 = lookupTile(rowOffset1, col1, rowShift, colShift, imageWidth, tileRowStart);
                    if (tileTables[key11].getTable() == null) {
                        assignSlot(key11, tiles[key11], slotTables, tileTables, maxCachedTiles);
                    }
                    int p11 = tileTables[key11].lookupMasked(colShift, rowOffset1, col1, imageWidth, maxTileY,
                            maxTileX);
                    outPixels[leftPixelIdx] = ((p00 & 0xff00ff) * colInv + (p01 & 0xff00ff) * colFrac >> 8
                            & 0xff00ff) * rowInv
                            + ((p10 & 0xff00ff) * colInv + (p11 & 0xff00ff) * colFrac >> 8 & 0xff00ff)
                                    * rowFrac >> 8
                            & 0xff00ff | ((p00 & 0xff00) * colInv + (p01 & 0xff00) * colFrac) * rowInv
                                    + ((p10 & 0xff00) * colInv + (p11 & 0xff00) * colFrac) * rowFrac >> 16
                                    & 0xff00
                            | 0xff000000;
                    leftPixelIdx--;
                    // Mirrored column for the right-hand pixel, sharing rows and row weights with
                    // the left one.
                    int colPos2 = yawStart - colRef - 128;
                    int colFrac2 = colPos2 & 0xff;
                    int colInv2 = 256 - colFrac2;
                    int colIdx2 = colPos2 >> 8;
                    if (colIdx2 < 0) {
                        colIdx2 += panoWidth;
                    }
                    int col20 = colIndices[colIdx2];
                    int col21 = colIndices[colIdx2 + 1];
                    int keyQ00 = lookupTile(rowOffset0, col20, rowShift, colShift, imageWidth, tileRowStart);
                    if (tileTables[keyQ00].getTable() == null) {
                        assignSlot(keyQ00, tiles[keyQ00], slotTables, tileTables, maxCachedTiles);
                    }
                    int q00 = tileTables[keyQ00].lookupMasked(colShift, rowOffset0, col20, imageWidth, maxTileY,
                            maxTileX);
                    int keyQ01 = lookupTile(rowOffset0, col21, rowShift, colShift, imageWidth, tileRowStart);
                    if (tileTables[keyQ01].getTable() == null) {
                        assignSlot(keyQ01, tiles[keyQ01], slotTables, tileTables, maxCachedTiles);
                    }
                    int q01 = tileTables[keyQ01].lookupMasked(colShift, rowOffset0, col21, imageWidth, maxTileY,
                            maxTileX);
                    int keyQ10 = lookupTile(rowOffset1, col20, rowShift, colShift, imageWidth, tileRowStart);
                    if (tileTables[keyQ10].getTable() == null) {
                        assignSlot(keyQ10, tiles[keyQ10], slotTables, tileTables, maxCachedTiles);
                    }
                    int q10 = tileTables[keyQ10].lookupMasked(colShift, rowOffset1, col20, imageWidth, maxTileY,
                            maxTileX);
                    int keyQ11 = lookupTile(rowOffset1, col21, rowShift, colShift, imageWidth, tileRowStart);
                    if (tileTables[keyQ11].getTable() == null) {
                        assignSlot(keyQ11, tiles[keyQ11], slotTables, tileTables, maxCachedTiles);
                    }
                    int q11 = tileTables[keyQ11].lookupMasked(colShift, rowOffset1, col21, imageWidth, maxTileY,
                            maxTileX);
                    outPixels[rightPixelIdx] = ((q00 & 0xff00ff) * colInv2 + (q01 & 0xff00ff) * colFrac2 >> 8
                            & 0xff00ff) * rowInv
                            + ((q10 & 0xff00ff) * colInv2 + (q11 & 0xff00ff) * colFrac2 >> 8 & 0xff00ff)
                                    * rowFrac >> 8
                            & 0xff00ff | ((q00 & 0xff00) * colInv2 + (q01 & 0xff00) * colFrac2) * rowInv
                                    + ((q10 & 0xff00) * colInv2 + (q11 & 0xff00) * colFrac2) * rowFrac >> 16
                                    & 0xff00
                            | 0xff000000;
                    rightPixelIdx++;
                    colRef += colStep;
                    rowRef += rowStep;
                }
                colRef = nextColRef;
                rowRef = nextRowRef;
            }
        }
    }

    // Finds the panorama row and column of 6 edge points: both ends and the centre of the first and the last row
    private final void computeEdges(int steps, int halfWidth, double angularScale, int panoWidth,
            double projDistance, double pitch, double sinPitch, double cosPitch, double visibleFov, double yaw,
            int yawOffset, int[] colIndices) {

        // Returns without touching the edges while valid is cleared, so the visibility checks then
        // see the previous edges.
        if (!valid) {
            return;
        }

        // Picks the level exactly as the renderers do, so the edges match what render draws for
        // the same pitch and half-angle.
        double effectivePitch = (pitch < 0 ? -pitch : pitch) + visibleFov;
        int level;
        int lvl;
        int[] step;
        int[] bounds;
        int[] boundsFixed;
        if (effectivePitch < Math.PI / 4) {
            level = 4;
            lvl = lvl4Count;
            step = lvl4Step;
            bounds = lvl4X;
            boundsFixed = lvl4XFixed;
        } else if (effectivePitch < Math.PI / 2) {
            level = 3;
            lvl = lvl3Count;
            step = lvl3Step;
            bounds = lvl3X;
            boundsFixed = lvl3XFixed;
        } else {
            level = 2;
            lvl = lvl2Count;
            step = lvl2Step;
            bounds = lvl2X;
            boundsFixed = lvl2XFixed;
        }
        // Row setup as in the renderers, with steps the output row count and halfWidth the half
        // height.
        double xf = angularScale * (projDistance * cosPitch - halfWidth * sinPitch + 0.5);
        double yf = angularScale * (projDistance * sinPitch + halfWidth * cosPitch - 0.5);
        double stepX = angularScale * sinPitch;
        double stepY = -angularScale * cosPitch;
        int yawStart = ((int) (fixedPointScale * yaw + circumferenceFixed / 2.0) % circumferenceFixed
                + circumferenceFixed) % circumferenceFixed - 128;
        int[] rowTable = leftBounds;

        // First row
        int xi = (int) xf;
        int yi = (int) yf;
        int[] angleTable;
        if (xi >= 0) {
            angleTable = posAngleTable;
            if (xi == 0) {
                xi = 1;
            }
        } else {
            angleTable = negAngleTable;
            xi = -xi;
        }
        // Centre sample of the first row, as in the renderers.
        int colRef = angleTable[boundsFixed[lvl] / (xi + bounds[lvl])];
        if (yi < 0) {
            yi = -yi;
            rowTable = rightBounds;
        }
        int yiFixed = yi << 12;
        int rowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl] < xi
                ? xi * sqrtTable[boundsFixed[lvl] / xi]
                : bounds[lvl] * sqrtTable[(xi << 12) / bounds[lvl]]) >> 12))] + yawOffset;
        int nextColRef = angleTable[boundsFixed[0] / (xi + bounds[0])];
        int nextRowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[0] < xi
                ? xi * sqrtTable[boundsFixed[0] / xi]
                : bounds[0] * sqrtTable[(xi << 12) / bounds[0]]) >> 12))] + yawOffset;
        int colStep = nextColRef - colRef >> level;
        int rowStep = nextRowRef - rowRef >> level;
        // Edge rows are panorama rows: adding imageTopRow + 1 undoes scrollOffset so they compare
        // with clipTop and clipBottom.
        edgeRows[1] = (rowRef - 128 >> 8) + imageTopRow + 1;
        int colIdx = yawStart + colRef + 128 >> 8;
        if (colIdx >= panoWidth) {
            colIdx -= panoWidth;
        }
        colIdx = yawStart - colRef - 128 >> 8;
        if (colIdx < 0) {
            colIdx += panoWidth;
        }
        // Edge 1 takes the centre column on the yawStart - colRef side.
        edgeColumns[1] = colIndices[colIdx];
        // The outermost pixel is extrapolated from the start of the last segment, bounds[lvl - 2],
        // with the slope toward bounds[lvl - 1]; reading index lvl - 2 assumes the chosen level
        // has at least two segments.
        colRef = angleTable[boundsFixed[lvl - 2] / (xi + bounds[lvl - 2])];
        rowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl - 2] < xi
                ? xi * sqrtTable[boundsFixed[lvl - 2] / xi]
                : bounds[lvl - 2] * sqrtTable[(xi << 12) / bounds[lvl - 2]]) >> 12))] + yawOffset;
        nextColRef = angleTable[boundsFixed[lvl - 1] / (xi + bounds[lvl - 1])];
        nextRowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl - 1] < xi
                ? xi * sqrtTable[boundsFixed[lvl - 1] / xi]
                : bounds[lvl - 1] * sqrtTable[(xi << 12) / bounds[lvl - 1]]) >> 12))] + yawOffset;
        colStep = nextColRef - colRef >> level;
        rowStep = nextRowRef - rowRef >> level;
        int lastCount = step[lvl - 1];
        // lastCount is negative, so this moves |lastCount| - 1 steps outward. Example: colRef
        // 200000, colStep 500 and lastCount -16 give 207500.
        int endCol = colRef - colStep * (lastCount + 1);
        int endRow = rowRef - rowStep * (lastCount + 1) - 128 >> 8;
        // Both outer edges of a row share one row, since the two halves are symmetric.
        edgeRows[2] = endRow + imageTopRow + 1;
        edgeRows[0] = endRow + imageTopRow + 1;
        colIdx = yawStart + endCol + 128 >> 8;
        if (colIdx >= panoWidth) {
            colIdx -= panoWidth;
        }
        // Edge 0 is the yawStart + endCol side, edge 2 the yawStart - endCol side.
        edgeColumns[0] = colIndices[colIdx];
        colIdx = yawStart - endCol - 128 >> 8;
        if (colIdx < 0) {
            colIdx += panoWidth;
        }
        edgeColumns[2] = colIndices[colIdx];

        // Last row
        xi = (int) (xf + stepX * (steps - 1));
        // Last row, reached directly by steps - 1 row steps instead of walking every row.
        yi = (int) (yf + stepY * (steps - 1));
        if (xi >= 0) {
            angleTable = posAngleTable;
            if (xi == 0) {
                xi = 1;
            }
        } else {
            angleTable = negAngleTable;
            xi = -xi;
        }
        colRef = angleTable[boundsFixed[lvl] / (xi + bounds[lvl])];
        if (yi < 0) {
            yi = -yi;
            rowTable = rightBounds;
        }
        yiFixed = yi << 12;
        rowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl] < xi
                ? xi * sqrtTable[boundsFixed[lvl] / xi]
                : bounds[lvl] * sqrtTable[(xi << 12) / bounds[lvl]]) >> 12))] + yawOffset;
        nextColRef = angleTable[boundsFixed[0] / (xi + bounds[0])];
        nextRowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[0] < xi
                ? xi * sqrtTable[boundsFixed[0] / xi]
                : bounds[0] * sqrtTable[(xi << 12) / bounds[0]]) >> 12))] + yawOffset;
        colStep = nextColRef - colRef >> level;
        rowStep = nextRowRef - rowRef >> level;
        // Slots 3 to 5 are filled like 0 to 2, for this row.
        edgeRows[4] = (rowRef - 128 >> 8) + imageTopRow + 1;
        colIdx = yawStart + colRef + 128 >> 8;
        if (colIdx >= panoWidth) {
            colIdx -= panoWidth;
        }
        colIdx = yawStart - colRef - 128 >> 8;
        if (colIdx < 0) {
            colIdx += panoWidth;
        }
        edgeColumns[4] = colIndices[colIdx];
        colRef = angleTable[boundsFixed[lvl - 2] / (xi + bounds[lvl - 2])];
        rowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl - 2] < xi
                ? xi * sqrtTable[boundsFixed[lvl - 2] / xi]
                : bounds[lvl - 2] * sqrtTable[(xi << 12) / bounds[lvl - 2]]) >> 12))] + yawOffset;
        nextColRef = angleTable[boundsFixed[lvl - 1] / (xi + bounds[lvl - 1])];
        nextRowRef = rowTable[yiFixed / (yi + Math.max(1, (bounds[lvl - 1] < xi
                ? xi * sqrtTable[boundsFixed[lvl - 1] / xi]
                : bounds[lvl - 1] * sqrtTable[(xi << 12) / bounds[lvl - 1]]) >> 12))] + yawOffset;
        colStep = nextColRef - colRef >> level;
        rowStep = nextRowRef - rowRef >> level;
        lastCount = step[lvl - 1];
        endCol = colRef - colStep * (lastCount + 1);
        endRow = rowRef - rowStep * (lastCount + 1) - 128 >> 8;
        edgeRows[3] = endRow + imageTopRow + 1;
        edgeRows[5] = endRow + imageTopRow + 1;
        colIdx = yawStart + endCol + 128 >> 8;
        if (colIdx >= panoWidth) {
            colIdx -= panoWidth;
        }
        edgeColumns[3] = colIndices[colIdx];
        colIdx = yawStart - endCol - 128 >> 8;
        if (colIdx < 0) {
            colIdx += panoWidth;
        }
        edgeColumns[5] = colIndices[colIdx];
    }

    private int lookupTile(int row, int col, int shift1, int shift2, int colLimit, int[] blockRowIndices) {

        // row is a flat offset from rowIndex, so dividing by the image width gives the pixel row;
        // shift1 turns it into a tile row, whose first tile index comes from blockRowIndices, and
        // shift2 turns the column into a tile column. Example: width 4096, offset 600·4096, column
        // 1000, shifts 9 and tile rows starting every 8 give 8 + 1 = 9.
        return blockRowIndices[row / colLimit >> shift1] + (col >> shift2);
    }

    private boolean checkBounds(int canvasW, int canvasH) {

        return true;
    }

    private int log2(int n) {

        // Floor of log2 for n >= 1: 512 gives 9, 600 also gives 9, and 1 or anything smaller gives
        // 0.
        int result = 0;
        while (n > 1) {
            n >>= 1;
            result += 1;
        }

        return result;
    }

    private void updateDimensions() {

        // The circumference is the rounded width a full 2π turn would have at the image's pixels
        // per radian; panoHeight is half of it for π of pitch, and circumferenceFixed is the
        // circumference in 8.8 fixed point.
        circumference = (int) ((2 * Math.PI * canvasWidth) / fovHorizontal + .5);
        panoHeight = circumference >> 1;
        circumferenceFixed = circumference * (1 << 8);
    }

    private boolean isVisible(double halfFov, double pitch) {

        // The pitch test runs only when the edge test passes; both read the edges left by the last
        // computeEdges call, so that call must come first.
        if (checkEdgesVisible()) {
            return checkPixelsVisible(halfFov, pitch);
        }

        return false;
    }

    private boolean checkEdgesVisible() {

        // Every one of the six edge points must lie in rows clipTop + 1 to clipBottom and in
        // columns colMin to colMax inclusive.
        if (edgeRows[0] > clipTop && edgeRows[0] <= clipBottom
                && edgeColumns[0] <= colMax && edgeColumns[0] >= colMin
                && edgeRows[1] > clipTop && edgeRows[1] <= clipBottom
                && edgeColumns[1] <= colMax && edgeColumns[1] >= colMin
                && edgeRows[2] > clipTop && edgeRows[2] <= clipBottom
                && edgeColumns[2] <= colMax && edgeColumns[2] >= colMin
                && edgeRows[3] > clipTop && edgeRows[3] <= clipBottom
                && edgeColumns[3] <= colMax && edgeColumns[3] >= colMin
                && edgeRows[4] > clipTop && edgeRows[4] <= clipBottom
                && edgeColumns[4] <= colMax && edgeColumns[4] >= colMin
                && edgeRows[5] > clipTop && edgeRows[5] <= clipBottom
                && edgeColumns[5] <= colMax && edgeColumns[5] >= colMin) {
            // Only an exact 2π yaw span skips the column-order test, having no seam to cross.
            if (yawMax - yawMin == 2 * Math.PI) {
                return true;
            }
            // Otherwise columns must rise left, centre, right on both rows; a view that wraps past
            // column 0 breaks that order and is refused.
            if (edgeColumns[0] < edgeColumns[1]
                    && edgeColumns[1] < edgeColumns[2]
                    && edgeColumns[3] < edgeColumns[4]
                    && edgeColumns[4] < edgeColumns[5]) {
                return true;
            }
        }

        return false;
    }

    private boolean checkPixelsVisible(double halfFov, double pitch) {

        // Pitch bounds of the usable band, each pulled in by a small margin and scaled by 4096 so
        // they compare as truncated integers with the view's top and bottom pitch.
        double upper = 4096.0
                * (Math.min(centerPitch, maxPitch) - 0.008726646259971648);
        double lower = 4096.0
                * (Math.max(centerPitch - fovVertical, minPitch) + 0.008726646259971648);
        // Repeats the position test of checkEdgesVisible.
        if (edgeRows[0] > clipTop && edgeRows[0] <= clipBottom
                && edgeColumns[0] <= colMax && edgeColumns[0] >= colMin
                && edgeRows[1] > clipTop && edgeRows[1] <= clipBottom
                && edgeColumns[1] <= colMax && edgeColumns[1] >= colMin
                && edgeRows[2] > clipTop && edgeRows[2] <= clipBottom
                && edgeColumns[2] <= colMax && edgeColumns[2] >= colMin
                && edgeRows[3] > clipTop && edgeRows[3] <= clipBottom
                && edgeColumns[3] <= colMax && edgeColumns[3] >= colMin
                && edgeRows[4] > clipTop && edgeRows[4] <= clipBottom
                && edgeColumns[4] <= colMax && edgeColumns[4] >= colMin
                && edgeRows[5] > clipTop && edgeRows[5] <= clipBottom
                && edgeColumns[5] <= colMax && edgeColumns[5] >= colMin) {
            // A clip band exactly canvasHeight rows tall passes without the pitch test.
            if (clipBottom - clipTop == canvasHeight) {
                return true;
            }
            // Otherwise pitch ± the half-angle must stay inside the band. Example: centerPitch
            // 0.5, fovVertical 1 and limits ±1 give bounds of 2012 and -2012, so pitch 0 with
            // half-angle 0.4 passes (1638 <= 2012).
            if ((int) ((pitch + halfFov) * 4096.0) <= (int) upper
                    && (int) ((pitch - halfFov) * 4096.0) >= (int) lower) {
                return true;
            }
        }

        return false;
    }

    // Gives a tile a cache slot, reusing the slots from the first once all are used
    private void assignSlot(int tileIndex, PixelSink tileData, IntArrayCursor[] src, LookupTable[] templ, int capacity) {
        // Ring order: slotCursor is -1 on a new renderer, so the first call takes slot 0, and once
        // slot capacity - 1 has been used the next call wraps to slot 0. Example with capacity 16:
        // calls 1 to 16 fill slots 0 to 15 and call 17 reuses slot 0.
        if (capacity - 1 == slotCursor) {
            // The tile held by slot 0 loses its table before the new tile takes the slot.
            templ[src[0].getIndex()].setTable(null);
            slotCursor = 0;
            templ[tileIndex].setTable(src[0].transform(tileData));
            src[0].setIndex(tileIndex);
            return;
        }
        slotCursor++;
        // -1 marks a slot with no tile; otherwise the tile it held loses its table and gets a slot
        // again when next read.
        if (src[slotCursor].getIndex() != -1) {
            templ[src[slotCursor].getIndex()].setTable(null);
        }
        // The slot's transform of the tile data becomes the tile's table, and the slot records the
        // tile index so a later call can evict it.
        templ[tileIndex].setTable(src[slotCursor].transform(tileData));

        src[slotCursor].setIndex(tileIndex);
    }

}
