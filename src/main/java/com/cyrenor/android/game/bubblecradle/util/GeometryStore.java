/*
 * Declares an empty class with no fields or methods.
 */
package com.cyrenor.android.game.bubblecradle.util;

public class GeometryStore {

}
