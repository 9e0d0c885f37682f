/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * it keeps the view it was given and, for each renderer it creates, the place and size in percent
 * of the view and the scaling type as create and update set them, and counts the frames the
 * renderer got. layoutOf and scalingTypeOf read them back; nothing is drawn.
 */
package org.webrtc;

import android.view.View;

public class VideoRendererGui {
	public enum ScalingType {
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
	}

	/**
	 * The callbacks create returns: the renderer's layout and the frames it got.
	 */
	public static class YuvImageRenderer implements VideoRenderer.Callbacks {
		private int x;
		private int y;
		private int width;
		private int height;
		private ScalingType scalingType;
		private int frameWidth;
		private int frameHeight;
		private int framesRendered = 0;

		private YuvImageRenderer(int x, int y, int width, int height, ScalingType scalingType) {
			setPosition(x, y, width, height, scalingType);
		}

		synchronized void setPosition(int x, int y, int width, int height, ScalingType scalingType) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.scalingType = scalingType;
		}

		@Override
		public synchronized void setSize(int width, int height) {
			frameWidth = width;
			frameHeight = height;
		}

		@Override
		public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
			framesRendered++;
		}

		public synchronized int framesRendered() {
			return framesRendered;
		}

		/**
		 * The size last given by setSize, {width, height}.
		 */
		public synchronized int[] frameSize() {
			return new int[] { frameWidth, frameHeight };
		}
	}

	private static View view = null;
	private static final Object eglContext = new Object();

	public static synchronized void setView(View surface) {
		view = surface;
	}

	/**
	 * A fixed plain Object, not an EGL context.
	 */
	public static Object getEGLContext() {
		return eglContext;
	}

	/**
	 * Nothing is checked here, whereas the real create throws when no view was set or when a place
	 * or size lies outside 0 to 100.
	 */
	public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height, ScalingType scalingType) {
		return new YuvImageRenderer(x, y, width, height, scalingType);
	}

	public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height, ScalingType scalingType) {
		((YuvImageRenderer) renderer).setPosition(x, y, width, height, scalingType);
	}

	/**
	 * {x, y, width, height} of a renderer made by create, as create or the last update set them.
	 */
	public static int[] layoutOf(VideoRenderer.Callbacks renderer) {
		YuvImageRenderer r = (YuvImageRenderer) renderer;
		synchronized (r) {
			return new int[] { r.x, r.y, r.width, r.height };
		}
	}

	public static ScalingType scalingTypeOf(VideoRenderer.Callbacks renderer) {
		YuvImageRenderer r = (YuvImageRenderer) renderer;
		synchronized (r) {
			return r.scalingType;
		}
	}
}
