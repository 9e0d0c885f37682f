/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * an audio source; no microphone is opened.
 */
package org.webrtc;

public class AudioSource {
	AudioSource() {
	}

	public void dispose() {
		// Nothing was opened.
	}
}
