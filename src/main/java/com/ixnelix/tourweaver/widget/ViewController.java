/*
 * Holds one public static int that any code can read or set.
 */
package com.ixnelix.tourweaver.widget;

public class ViewController {
    public static int flag;
}
