/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * a data channel that keeps its label and sends nothing.
 */
package org.webrtc;

public class DataChannel {
	public static class Init {
	}

	private final String label;

	DataChannel(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	public void close() {
		// Nothing was opened.
	}

	public void dispose() {
		// Nothing was opened.
	}
}
