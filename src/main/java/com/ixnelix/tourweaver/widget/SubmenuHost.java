package com.ixnelix.tourweaver.widget;

/** A container that a submenu is shown in. */
public interface SubmenuHost {
    /**
     * Fetched separately from getMenu, although both return an Overlay.
     */
    Overlay getOverlay();

    Overlay getMenu();
}
