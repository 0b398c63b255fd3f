package com.cyrenor.android.library.opengl.utils;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Sets up an OpenGL ES 2.0 context on a window surface through EGL10. Every call must come from
 * the one thread that renders, since EGL makes a context current per thread.
 */
public class EGLUtil {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * What EGL hands out for one display, config, context and surface. Creating one touches no
     * EGL; initialize fills it.
     */
    public static class EGLConnection {
        public EGL10 mEgl;
        public EGLDisplay mEglDisplay;
        public EGLSurface mEglSurface;
        public EGLConfig mEglConfig;
        public EGLContext mEglContext;
    }

    /**
     * Opens the default display and creates an ES 2.0 context with the first config of at least the
     * given sizes. No surface is made yet; see setSurface.
     */
    public static void initialize(int red, int green, int blue, int alpha, int depth, int stencil, EGLConnection connection) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        connection.mEgl = egl;
        connection.mEglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(connection.mEglDisplay, new int[2]);

        int[] attribs = {
                EGL10.EGL_RED_SIZE, red,
                EGL10.EGL_GREEN_SIZE, green,
                EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE };
        int[] count = new int[1];
        egl.eglChooseConfig(connection.mEglDisplay, attribs, null, 0, count);
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(connection.mEglDisplay, attribs, configs, configs.length, count);
        connection.mEglConfig = configs[0];

        int[] contextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        connection.mEglContext = egl.eglCreateContext(connection.mEglDisplay, connection.mEglConfig,
                EGL10.EGL_NO_CONTEXT, contextAttribs);
    }

    /**
     * Releases the surface, the context and the display; initialize must run again before further
     * use.
     */
    public static void unInitialize(EGLConnection connection) {
        EGL10 egl = connection.mEgl;
        egl.eglMakeCurrent(connection.mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (hasSurface(connection)) {
            egl.eglDestroySurface(connection.mEglDisplay, connection.mEglSurface);
        }
        egl.eglDestroyContext(connection.mEglDisplay, connection.mEglContext);
        egl.eglTerminate(connection.mEglDisplay);
        connection.mEglSurface = null;
        connection.mEglContext = null;
        connection.mEglDisplay = null;
    }

    /**
     * Replaces the window surface with one for holder and makes the context current on it. The
     * surface takes its format and size from the holder's window; the arguments are the ones the
     * holder reported.
     *
     * @return whether the context is current on the new surface
     */
    public static boolean setSurface(SurfaceHolder holder, int format, int width, int height, EGLConnection connection) {
        EGL10 egl = connection.mEgl;
        if (hasSurface(connection)) {
            egl.eglMakeCurrent(connection.mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(connection.mEglDisplay, connection.mEglSurface);
        }
        connection.mEglSurface = egl.eglCreateWindowSurface(connection.mEglDisplay, connection.mEglConfig, holder, null);
        return egl.eglMakeCurrent(connection.mEglDisplay, connection.mEglSurface, connection.mEglSurface, connection.mEglContext);
    }

    /**
     * Makes the context current on the existing surface, or on a new one for holder when that
     * fails (the window behind the old surface is gone).
     *
     * @return whether the context could be made current
     */
    public static boolean prepare(SurfaceHolder holder, int format, int width, int height, EGLConnection connection) {
        if (hasSurface(connection) && connection.mEgl.eglMakeCurrent(connection.mEglDisplay, connection.mEglSurface,
                connection.mEglSurface, connection.mEglContext)) {
            return true;
        }
        return setSurface(holder, format, width, height, connection);
    }

    private static boolean hasSurface(EGLConnection connection) {
        return connection.mEglSurface != null && connection.mEglSurface != EGL10.EGL_NO_SURFACE;
    }
}
