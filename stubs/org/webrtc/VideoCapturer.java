/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * a device with one front camera, index 0, orientation 270.
 */
package org.webrtc;

public class VideoCapturer {
	private static final String CAMERA_NAME = "Camera 0, Facing front, Orientation 270";

	private final String deviceName;

	private VideoCapturer(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Returns a capturer for the one camera the device has, null for any other name.
	 */
	public static VideoCapturer create(String deviceName) {
		// Any other name gives null here, whatever cameras the device has.
		if (CAMERA_NAME.equals(deviceName)) {
			return new VideoCapturer(deviceName);
		}
		return null;
	}
}
