/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * a labelled set of audio and video tracks.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaStream {
	public final List<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
	public final List<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
	private final String label;

	public MediaStream(long nativeStream) {
		// The label is built from the handle number, while the library asks the native stream for
		// its id.
		this("stream" + nativeStream);
	}

	MediaStream(String label) {
		this.label = label;
	}

	public boolean addTrack(AudioTrack track) {
		return audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return videoTracks.add(track);
	}

	public String label() {
		return label;
	}
}
