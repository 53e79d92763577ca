package com.ixnelix.tourweaver.widget;

/** A component whose hovering can show a tooltip. */
public interface HoverTarget {
}
