/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * an audio track; it carries no sound.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
	AudioTrack(String id) {
		super(id);
	}
}
