/*
 * Draws numbers and a colon onto an Android Canvas from a single glyph strip bitmap, decoded on
 * first use and kept in a static field. Each glyph fills a 70 by 100 pixel cell, with digits 0 to
 * 9 at x = digit * 70 and the colon in the cell after them. Both methods reuse the same two static
 * rectangles and rewrite them on every call.
 */
package com.cyrenor.android.game.bubblecradle.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.cyrenor.android.game.bubblecradle.R;

public class CanvasRendering {

    private static Bitmap NUMBER_BITMAP;
    /**
     * Source cell in the strip: top and bottom stay at 0 and 100, and only left and right change
     * for each glyph.
     */
    private static Rect srcRect = new Rect(0, 0, 70, 100);
    private static Rect dstRect = new Rect(0, 0, 0, 0);

    public static void renderBitmapNumber(int x, int y, int height, int value, Canvas canvas, Context ctx) {
        if (NUMBER_BITMAP == null) {
            NUMBER_BITMAP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.numbers);
        }
        // Keeps the 70:100 cell aspect ratio for the drawn glyph.
        int width = (int) (height * 0.7f);
        int tmpVal = value;
        int count = 0;
        // Counts decimal digits. A value of 0 gives no iterations, so the fallback below makes 0
        // draw a single "0".
        while (tmpVal > 0) {
            count++;
            tmpVal = tmpVal / 10;
        }
        if (count == 0) {
            count = 1;
        }
        srcRect.left = 0;
        dstRect.left = 0;
        dstRect.bottom = height;
        dstRect.right = width;
        tmpVal = value;
        for (int i = 0; i < count; i++) {
            int digit = tmpVal % 10;
            tmpVal = tmpVal / 10;
            srcRect.left = digit * 70;
            srcRect.right = srcRect.left + 70;
            // Digits are drawn from the least significant, right to left, 0.7 of a glyph width
            // apart so they overlap. Example: height 100 gives width 70; for value 42 with count
            // 2, digit 2 spans x+28..x+98 and digit 4 spans x-21..x+49.
            dstRect.right = x + (int) ((width * count - width * i) * 0.7f);
            dstRect.left = dstRect.right - width;
            dstRect.bottom = y + height;
            dstRect.top = y;

            canvas.drawBitmap(NUMBER_BITMAP, srcRect, dstRect, null);
        }
    }

    public static void renderBitmapFullcolon(int x, int y, int height, Canvas canvas, Context ctx) {
        if (NUMBER_BITMAP == null) {
            NUMBER_BITMAP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.numbers);
        }
        int width = (int) (height * 0.7f);
        // Cell index 10, just past the ten digit cells.
        srcRect.left = 700;
        srcRect.right = srcRect.left + 70;
        dstRect.left = x;
        dstRect.right = dstRect.left + width;
        dstRect.top = y;
        dstRect.bottom = y + height;

        canvas.drawBitmap(NUMBER_BITMAP, srcRect, dstRect, null);
    }
}
