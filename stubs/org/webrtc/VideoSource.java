/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * a video source fed by the stand-in camera; no frame is captured.
 */
package org.webrtc;

public class VideoSource {
	private VideoCapturer capturer;

	VideoSource(VideoCapturer capturer) {
		this.capturer = capturer;
	}

	public void dispose() {
		// Only drops the capturer; nothing native is released.
		capturer = null;
	}
}
