/*
 * Shows one Listener's component at its preferred size, in a panel with no layout manager so that
 * the bounds set here stay.
 */
package com.ixnelix.tourweaver.widget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;

/** The on-screen panel that shows a tooltip. */
public class TooltipPanel extends Panel {
    public TooltipPanel() {
        setLayout(null);
    }

    public void setContent(Listener content) {
        // The content must also be a Component, or this cast throws ClassCastException.
        Component component = (Component) content;
        Dimension size = content.getPreferredSize();
        removeAll();
        component.setBounds(0, 0, size.width, size.height);
        add(component);
    }
}
