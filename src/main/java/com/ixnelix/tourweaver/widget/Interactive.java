package com.ixnelix.tourweaver.widget;

/** A widget that a TooltipController can attach to. */
public interface Interactive {
}
