/*
 * A lazily created singleton that, when constructed, probes camera names in a fixed order and
 * caches the first VideoCapturer that VideoCapturer.create returns. getVideoCapturerInstance
 * returns that cached capturer, while getVideoCapturer runs the whole probe again.
 */
package com.obrinex.sdk.webrtc;

import com.obrinex.sdk.core.Logger;

import org.webrtc.VideoCapturer;

public class ObrinexVideoCapturer {
    private static ObrinexVideoCapturer instance = null;
    private VideoCapturer _vc = null;

    /**
     * Synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public static synchronized ObrinexVideoCapturer getInstance(){
        if(instance == null) {
            instance = new ObrinexVideoCapturer();
        }
        return instance;
    }

    /**
     * Package-private, so classes in this package can still construct instances apart from the
     * singleton.
     */
    ObrinexVideoCapturer(){
        this._vc = this.getVideoCapturer(); //use this.getVideoCapturerInstance() after
    }

    public VideoCapturer getVideoCapturerInstance(){
        return this._vc;
    }

    public VideoCapturer getVideoCapturer(){
        // Up to 2×2×4 = 16 names are tried, with orientation varying fastest: "Camera 0, Facing
        // front, Orientation 0", then orientation 90, and so on, ending with "Camera 1, Facing
        // back, Orientation 270".
        String[] cameraFacing = { "front", "back" };
        int[] cameraIndex = { 0, 1 };
        int[] cameraOrientation = { 0, 90, 180, 270 };
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing +
                            ", Orientation " + orientation;
                    VideoCapturer capturer = VideoCapturer.create(name);
                    if (capturer != null) {
                        Logger.debug("Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        // Reached only when none of the 16 names yields a capturer.
        return null;
    }
}
