package com.ixnelix.tourweaver.widget;

import java.awt.Panel;

/** The on-screen panel that a menu is shown in. */
public class PopupPanel extends Panel {
}
