package com.ixnelix.tourweaver.widget;

/** A component with a context menu. */
public interface ContextHost {
    /**
     * The context menu that belongs to this component.
     */
    Overlay getOverlay();
}
