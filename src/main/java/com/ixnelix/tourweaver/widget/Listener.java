package com.ixnelix.tourweaver.widget;

import java.awt.Dimension;

/** What a tooltip shows. */
public interface Listener {
    /**
     * TooltipPanel gives the tooltip's component exactly this size.
     */
    Dimension getPreferredSize();
}
