package com.ixnelix.tourweaver.widget;

/** A container that a popup menu is shown in. */
public interface PopupHost {
    /**
     * Fetched separately from getMenu, although both return an Overlay.
     */
    Overlay getOverlay();

    Overlay getMenu();
}
