/*
 * Drives EGL-backed OpenGL drawing for a SurfaceHolder. The constructor starts a looper thread,
 * and its public Handler lets callers queue work on that thread. EGLUtil keeps the display,
 * context and surface in one shared EGLConnection. setSurface is ignored until a renderer is set,
 * so setRenderer must come first. Surface format and size are stored so that resetSurface and
 * prepare can rebuild the surface and resize the renderer. render then runs the renderer's frame
 * steps and swaps buffers.
 */
package com.cyrenor.android.library.opengl;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.cyrenor.android.library.opengl.renderer.GLRenderer;
import com.cyrenor.android.library.opengl.utils.EGLUtil;

import javax.microedition.khronos.egl.EGL10;

public class GLEngine {

    /**
     * Bit sizes for the EGL config, passed unchanged to EGLUtil.initialize.
     */
    protected int mRedSize;
    protected int mGreenSize;
    protected int mBlueSize;
    protected int mAlphaSize;
    protected int mDepthSize;
    protected int mStencilSize;
    protected SurfaceHolder mHolder;
    protected GLRenderer glRenderer;
    public Handler handler;
    private Thread glThread;
    private EGLUtil.EGLConnection eglConnection = new EGLUtil.EGLConnection();
    protected int mFormat;
    protected int mWidth;
    protected int mHeight;

    public GLEngine(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        this.mRedSize = redSize;
        this.mGreenSize = greenSize;
        this.mBlueSize = blueSize;
        this.mAlphaSize = alphaSize;
        this.mDepthSize = depthSize;
        this.mStencilSize = stencilSize;
        // The monitor is held before the thread starts, so the thread's notifyAll cannot run until
        // wait releases it. The signal therefore cannot be missed, and the constructor returns
        // once handler is set.
        synchronized (this) {
            glThread = new Thread() {
                public void run() {
                    try {
                        // Looper.prepare must come before new Handler() so the handler binds to
                        // this thread's queue; loop then blocks, serving messages until the looper
                        // quits.
                        Looper.prepare();
                        handler = new Handler();
                        synchronized (GLEngine.this) {
                            GLEngine.this.notifyAll(); // so the outside thread knows the thread's handler is ready
                        }
                        Looper.loop();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            glThread.start();
            try {
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void initialize() {
        EGLUtil.initialize(mRedSize, mGreenSize, mBlueSize, mAlphaSize, mDepthSize, mStencilSize, eglConnection);
    }

    public void unInitialize() {
        EGLUtil.unInitialize(eglConnection);
        if (glRenderer != null) {
            glRenderer.dispose();
        }
    }

    public void setSurface(SurfaceHolder holder, int format, int width, int height) {
        // Without a renderer the call is dropped and its arguments are not stored, so a later
        // setRenderer has no holder to apply.
        if (glRenderer == null) {
            return;
        }
        // A null or invalid holder leaves the previously stored values in place.
        if (holder != null && holder.getSurface().isValid()) {
            this.mHolder = holder;
            this.mFormat = format;
            this.mWidth = width;
            this.mHeight = height;
            EGLUtil.setSurface(mHolder, mFormat, mWidth, mHeight, eglConnection);
            glRenderer.setSize(width, height);
        }
    }

    public void resetSurface() {
        setSurface(this.mHolder, this.mFormat, this.mWidth, this.mHeight);
    }

    public void prepare() {
        // Uses the stored surface values; the renderer is resized only on success.
        boolean isSucess = EGLUtil.prepare(this.mHolder, this.mFormat, this.mWidth, this.mHeight, eglConnection);
        if (isSucess) {
            glRenderer.setSize(this.mWidth, this.mHeight);
        }
    }

    public void setRenderer(GLRenderer rndr) {
        this.glRenderer = rndr;
        if (rndr != null) {
            this.setSurface(this.mHolder, this.mFormat, this.mWidth, this.mHeight);
        }
    }

    public void render() {
        // If the calling thread has no current EGL context, the frame is skipped and the surface
        // is set up again from the stored values, so drawing can resume on a later call.
        if (eglConnection.mEgl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
            resetSurface();
            return;
        }
        if (glRenderer != null) {
            // Per-frame order: preRender, animate, draw, postRender, then swap buffers to present
            // the frame.
            glRenderer.preRender();
            glRenderer.animate();
            glRenderer.render();
            glRenderer.postRender();
            eglConnection.mEgl.eglSwapBuffers(eglConnection.mEglDisplay, eglConnection.mEglSurface);
        }
    }
}
