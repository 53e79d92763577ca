package com.ixnelix.tourweaver;

/** What the program asks of its skin manager. */
public interface Skin {
	/**
	 * A URL string that later paths resolve against; TourScene gives its document base.
	 */
	void setPath(String path);

	void addListener(Listener listener);

	void addAction(CommunicationAction action);

	void loadSkin(String path);
}
