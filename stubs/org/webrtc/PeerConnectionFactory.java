/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * the factory owns one daemon worker thread, from which its peer connections and remote tracks
 * call their observers, in order, never on the caller's thread.
 */
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PeerConnectionFactory {
	// One thread that ends when idle, so a factory left undisposed keeps nothing alive.
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "webrtc-standin-worker");
					t.setDaemon(true);
					return t;
				}
			});

	public PeerConnectionFactory() {
		worker.allowCoreThreadTimeOut(true);
	}

	/**
	 * Always returns true and ignores its arguments, whereas the real call sets up the native
	 * audio and video globals and can fail.
	 */
	public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo, Object renderEGLContext) {
		return true;
	}

	/**
	 * The ICE servers and the constraints are ignored here.
	 */
	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, PeerConnection.Observer observer) {
		return new PeerConnection(worker, observer);
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
		return new VideoSource(capturer);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id, null);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	/**
	 * Events already queued are still delivered; the worker thread ends once idle.
	 */
	public void dispose() {
	}
}
