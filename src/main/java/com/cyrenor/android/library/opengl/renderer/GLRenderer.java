package com.cyrenor.android.library.opengl.renderer;

/**
 * What a GLEngine caller hands in; GLEngine calls every method on its own GL thread.
 */
public interface GLRenderer {

    void setSize(int width, int height);

    void dispose();

    /** Called each frame before animate. */
    void preRender();

    /** Updates state before the frame is drawn. */
    void animate();

    void render();

    /** Called each frame after render, before the buffers are swapped. */
    void postRender();
}
