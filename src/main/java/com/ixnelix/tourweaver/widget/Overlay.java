package com.ixnelix.tourweaver.widget;

import java.awt.Container;

/** A menu shown over a container at a point. */
public interface Overlay {
    void setVisible(boolean visible);

    /**
     * Shows the menu over the container, at the given point.
     */
    void showIn(Container container, int x, int y);

    void hide();

    void repaint();
}
