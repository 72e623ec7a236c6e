package com.bravador.robosocketsPaid;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

/**
 * The game's GL view. Its renderer starts the GL thread that queueEvent runs on; the native
 * engine does the drawing, so the renderer only clears the frame.
 */
public class RoboGLSurface extends GLSurfaceView
{
	public RoboGLSurface(RoboSockets activity) {
		super(activity);
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				gl.glViewport(0, 0, width, height);
			}
			
			public void onDrawFrame(GL10 gl) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			}
		});
	}
}
