/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * an SDP text with its type.
 */
package org.webrtc;

public class SessionDescription {
	public enum Type {
		OFFER, PRANSWER, ANSWER;

		public String canonicalForm() {
			return name().toLowerCase();
		}

		public static Type fromCanonicalForm(String canonical) {
			return Type.valueOf(canonical.toUpperCase());
		}
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
