/*
 * Single-method command contract; callers start the work by calling run().
 */
package com.ixnelix.tourweaver.action;

public interface Action {
	public void run();
}
