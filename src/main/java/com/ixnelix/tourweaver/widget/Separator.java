/*
 * Draws a two-pixel horizontal groove between menu items. MenuPanel registers no mouse listener on
 * it.
 */
package com.ixnelix.tourweaver.widget;

import java.awt.Graphics;

public class Separator extends LabelButton
{
    public Separator()
    {
        size.setSize(2, 2);
    }

    @Override
    public void paintLabel(Graphics graphics)
    {
        graphics.setColor(shadowColor);
        graphics.drawLine(0, 0, size.width, 0);

        graphics.setColor(lightColor);
        graphics.drawLine(0, 1, size.width, 1);
    }
}
