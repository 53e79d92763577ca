package com.ixnelix.tourweaver;

/** Told when a skin has been read to its end. */
public interface CommunicationAction {
	/**
	 * Called once a skin's last entry has been delivered.
	 */
	void skinLoaded();
}
