/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * a renderer is only the holder of its callbacks, and a frame is only its size.
 */
package org.webrtc;

public class VideoRenderer {
	public interface Callbacks {
		void setSize(int width, int height);

		void renderFrame(I420Frame frame);
	}

	public static class I420Frame {
		public final int width;
		public final int height;

		public I420Frame(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
