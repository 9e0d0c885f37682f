/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * the mandatory and optional key/value constraints.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
	/**
	 * Has no equals or hashCode, unlike the library's pair, so two pairs with equal key and value
	 * compare unequal.
	 */
	public static class KeyValuePair {
		private final String key;
		private final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return key + ": " + value;
		}
	}

	public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
	public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

	@Override
	public String toString() {
		return "mandatory: " + mandatory + ", optional: " + optional;
	}
}
