package com.ixnelix.tourweaver.widget;

/** A toolbar that shows a menu. */
public interface ToolbarHost {
    /**
     * The toolbar's menu, driven through the Overlay calls.
     */
    Overlay getMenu();
}
