/*
 * Wraps Math.sin and narrows its double result to float.
 */
package com.cyrenor.android.game.bubblecradle.util;

public class Trigonometry {
    public static float sin(float a) {
        return (float) Math.sin(a);
    }
}
