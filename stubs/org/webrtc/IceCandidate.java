/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * an ICE candidate line with the media section it belongs to.
 */
package org.webrtc;

public class IceCandidate {
	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}

	@Override
	public String toString() {
		return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
	}
}
