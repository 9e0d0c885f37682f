/*
 * Wraps one WebRTC PeerConnectionFactory and passes each creation call for streams, tracks,
 * sources and peer connections straight to it. Video sources are built from the VideoCapturer that
 * ObrinexVideoCapturer finds, and that can be missing. The inner ObrinexMediaStream uses the
 * enclosing factory to build its own audio track.
 */
package com.obrinex.sdk.webrtc;

import com.obrinex.sdk.core.CallManager;

import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class ObrinexPeerConnectionFactory {


    /**
     * The field is public and is reset to null by dispose(), after which each delegating method
     * throws NullPointerException.
     */
    public PeerConnectionFactory pcf = null;

    /**
     * If construction throws, the exception is passed on to the caller, so no object is left
     * with a null pcf for the delegating methods below to dereference.
     */
    public ObrinexPeerConnectionFactory() {
        try {
            this.pcf = new PeerConnectionFactory();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public MediaStream createLocalMediaStream(String streamName) {
        return this.pcf.createLocalMediaStream(streamName);
    }

    public VideoTrack createVideoTrack(String streamName, VideoSource videoSource) {
        return this.pcf.createVideoTrack(streamName, videoSource);
    }

    public AudioTrack createAudioTrack(String streamName, AudioSource src) {
        return this.pcf.createAudioTrack(streamName, src);
    }

    public VideoSource createVideoSource(ObrinexVideoCapturer capturer, MediaConstraints videoConstraints) {
        // getVideoCapturer runs the camera probe again on every call rather than returning the
        // capturer cached in the singleton.
        VideoCapturer vc = capturer.getVideoCapturer();
        if (vc != null) {
            return this.pcf.createVideoSource(vc, videoConstraints);
        }
        // Returned when no camera name matched, so callers must handle a null VideoSource.
        return null;
    }

    public AudioSource createAudioSource(MediaConstraints audioConstraints) {
        return this.pcf.createAudioSource(audioConstraints);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints pcConstraints,
                                               CallManager.PCObserver pcObserver) {
        return this.pcf.createPeerConnection(iceServers,pcConstraints,pcObserver);
    }

    public void dispose(){
        // The native factory is released before the reference is cleared, so a second dispose()
        // fails on the null field.
        this.pcf.dispose();
        this.pcf = null;
    }

    public class ObrinexMediaStream extends MediaStream {


        public ObrinexMediaStream() {
            super(0);
        }

        /**
         * Each call builds a new AudioSource with empty constraints and a new AudioTrack, both
         * using the same fixed id.
         */
        public void addTrack() {
            String id = "ARDAMSa0";
            // Uses a fixed track id and an audio source with default constraints.
            AudioTrack atr = ObrinexPeerConnectionFactory.this.createAudioTrack(id,
                    ObrinexPeerConnectionFactory.this.createAudioSource(new MediaConstraints()));
            super.addTrack(atr);
        }
    }
}
