/*
 * Turns a fixed list of drawable resources into OpenGL ES 2 textures sized for the screen. The
 * first time it runs for an app version code, prepareBitmaps scales each image from a 1080 by 1920
 * design size, saves it as bitmap_<index>.png in app-private storage and then creates a marker
 * file for that version; later runs skip the scaling. loadAll then uploads those PNGs so that
 * texture i matches position i in bitmapResources. It reports progress to the renderer, 0 to 25
 * while scaling and up to 50 while uploading. setToSampler and cleanup rely on the names loadAll
 * creates, and like loadAll they need a current GL context.
 */
package com.cyrenor.android.game.bubblecradle.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class TextureStore {

    /**
     * Names from glGenTextures, indexed like bitmapResources; null until loadAll runs.
     */
    static private int[] textureNames;
    private final static int[] bitmapResources = { R.drawable.logo, R.drawable.welcome, R.drawable.buttons,
            R.drawable.water, R.drawable.caustics, R.drawable.world1_bubble, R.drawable.world_boards,
            R.drawable.star_n_lock, R.drawable.scoreboard, R.drawable.bkg3, R.drawable.bkg4, R.drawable.bkg2,
            R.drawable.bkg5, R.drawable.info_dialog, R.drawable.blocked_dialog, R.drawable.finished_dialog,
            R.drawable.pause_dialog, R.drawable.world1, R.drawable.world2, R.drawable.world3, R.drawable.world4,
            R.drawable.challenge_paused, R.drawable.air_bubble, R.drawable.locked, R.drawable.world_messages,
            R.drawable.big_stars, R.drawable.challenge_dialog, R.drawable.bkg1 };

    /**
     * @return 25 when bitmaps were prepared, 0 when they were already cached
     */
    private static int prepareBitmaps(Context ctx, int screenWidth, int screenHeight, ProgressBar progressBar, TextView textView, BubbleCradleRenderer renderer) {
        renderer.setMessage(textView, "Optimizing textures for your device, for once.");
        // If the package lookup fails, the version code stays 0 and the marker name uses 0.
        int versionCode = 0;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            System.out.println("=============>App version: " + versionCode);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        File file = ctx.getFileStreamPath("cache_version_" + versionCode + "+.png");
        // The marker is created only after the loop finishes, so a pass that did not complete is
        // redone on the next run.
        if (!file.exists()) {
            for (int i = 0; i < bitmapResources.length; i++) {
                Bitmap original = BitmapFactory.decodeResource(ctx.getResources(), bitmapResources[i]);
                // Scales by screen size over the 1080x1920 design size with truncating integer
                // math. Example: a 540 px wide image on a 720 px wide screen becomes 540*720/1080
                // = 360.
                int dstWidth = original.getWidth() * screenWidth / 1080;
                int dstHeight = original.getHeight() * screenHeight / 1920;
                // Water and caustics are rounded up to powers of two because loadAll gives them
                // GL_REPEAT wrapping, which OpenGL ES 2 supports only for power-of-two textures.
                if (i == 3 || i == 4) {
                    dstWidth = nextPowOfTwo(dstWidth);
                    dstHeight = nextPowOfTwo(dstHeight);
                }
                // Indices 6, 9-11, 25 and 27 (world_boards, bkg3, bkg4, bkg2, big_stars, bkg1) are
                // stored at twice the scaled size.
                if (i == 25 || i == 6 || (i >= 9 && i <= 11) || i == 27) {
                    dstWidth *= 2;
                    dstHeight *= 2;
                }

                Bitmap scaled = Bitmap.createScaledBitmap(original, dstWidth, dstHeight, true);
                // createScaledBitmap can return the same object when the size is unchanged, and
                // recycling it then would destroy the bitmap about to be saved.
                if (scaled != original) {
                    original.recycle();
                }
                try {
                    FileOutputStream out = ctx.openFileOutput("bitmap_" + i + ".png", Context.MODE_PRIVATE);
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    // Any save failure aborts preparation before the marker is written, so the
                    // next run starts the scaling over.
                    throw new RuntimeException(e.getMessage() + "Couldnt save scaled bitmap");
                }
                scaled.recycle();
                // Example with 28 resources: i = 27 reports 25*27/28 = 24, and the returned 25
                // covers the last step.
                renderer.setProgress(progressBar, (25 * i / bitmapResources.length));
            }
            try {
                ctx.getFileStreamPath("cache_version_" + versionCode + "+.png").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 25;
        }
        return 0;
    }

    private static int nextPowOfTwo(int x) {
        // Decrementing first keeps exact powers unchanged: 512 becomes 511, the ORs leave 511, and
        // the increment gives 512. For 333, the ORs turn 332 into 511 by setting every bit below
        // the highest one, giving 512. Input 0 returns 0.
        x--;
        x |= x >> 1; // handle 2 bit numbers
        x |= x >> 2; // handle 4 bit numbers
        x |= x >> 4; // handle 8 bit numbers
        x |= x >> 8; // handle 16 bit numbers
        x |= x >> 16; // handle 32 bit numbers
        x++;
        return x;
    }

    /**
     * Binds the texture at position tetxureIndex to texture unit samplerIndex, for a shader
     * sampler set to that unit.
     */
    public static void setToSampler(int tetxureIndex, int samplerIndex) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + samplerIndex);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureNames[tetxureIndex]);
    }

    public static void loadAll(Context ctx, int screenWidth, int screenHeight, ProgressBar progressBar, TextView textView, BubbleCradleRenderer renderer) {
        int donePrograss = prepareBitmaps(ctx, screenWidth, screenHeight, progressBar, textView, renderer);
        textureNames = new int[bitmapResources.length];
        GLES20.glDeleteTextures(textureNames.length, textureNames, 0);
        GLES20.glGenTextures(textureNames.length, textureNames, 0);
        // Uploads go through unit 0; setToSampler chooses units later.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        Bitmap bitmap;
        renderer.setMessage(textView, "Loading textures...");
        for (int i = 0; i < bitmapResources.length; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureNames[i]);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            if (i == 3 || i == 4) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            } else {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            }

            try {
                FileInputStream inStream = ctx.openFileInput("bitmap_" + i + ".png");

                bitmap = BitmapFactory.decodeStream(inStream);
                // Uploads mip level 0 with the format taken from the bitmap. GL keeps its own
                // copy, so the bitmap can be recycled right after.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.recycle();

                // Close the stream.
                inStream.close();
            } catch (Exception e) {
                // Any failure to open, decode or upload a cached PNG aborts loading.
                throw new RuntimeException("Couldnt open scaled bitmap");
            }
            // Continues from donePrograss up to 50. With a cache already present (0), step i of 28
            // reports 50*i/28; after scaling (25), it reports 25+25*i/28.
            renderer.setProgress(progressBar, donePrograss + ((50 - donePrograss) * i / bitmapResources.length));
        }
    }

    public static void cleanup() {
        // Requires loadAll to have run, because textureNames is null before that.
        GLES20.glDeleteTextures(textureNames.length, textureNames, 0);
    }

    /**
     * Returns true when bitmap_0.png can be opened. It does not check the version marker, so
     * images scaled for an earlier version code still count.
     */
    public static boolean isAlreadyConverted(Context ctx) {
        boolean value = false;
        try {
            FileInputStream inStream = ctx.openFileInput("bitmap_0.png");
            inStream.close();
            value = true;
        } catch (Exception e) {
        }
        return value;
    }
}
