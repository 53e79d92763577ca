package com.ixnelix.tourweaver;

import com.ixnelix.tourweaver.display.SkinSession;

/** Told by the SkinManager of what its loads deliver. */
public interface Listener {
	/**
	 * Given the session of a newly read configuration; its host must be set before commit builds
	 * the tree.
	 */
	void updateConfig(SkinSession session);

	/** A loaded object, e.g. the image read from path. */
	void updateObject(Object object, String path);

	/** Tile bytes of a pack at x, y. */
	void updateScene(byte[] data, int x, int y, int skipX, int skipY, String path);

	/** Header figures of a pack. */
	void updateScene(int start, int index, int offset, int size, String path);

	/** Whole image bytes of a pack. */
	void updateScene(byte[] data, String path, int skipX, int skipY);

	/** Size of a tiled scene of a pack. */
	void updateScene(int width, int height, int tileSize, String path);
}
