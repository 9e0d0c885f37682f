/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt:
 * a video track that keeps its renderers. A track received from the remote side hands a newly
 * added renderer one 640x480 frame (setSize, then renderFrame) from the engine's worker thread.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class VideoTrack extends MediaStreamTrack {
	static final int REMOTE_WIDTH = 640;
	static final int REMOTE_HEIGHT = 480;

	private final List<VideoRenderer> renderers = new LinkedList<VideoRenderer>();
	// The engine's worker for a remote track, null for a local one.
	private final Executor remoteWorker;

	VideoTrack(String id, Executor remoteWorker) {
		super(id);
		this.remoteWorker = remoteWorker;
	}

	public void addRenderer(final VideoRenderer renderer) {
		synchronized (renderers) {
			renderers.add(renderer);
		}
		// A local track never calls its renderers, and a remote one calls each renderer once; the
		// real track passes on every frame.
		if (remoteWorker != null) {
			remoteWorker.execute(new Runnable() {
				public void run() {
					synchronized (renderers) {
						if (!renderers.contains(renderer)) {
							return;
						}
					}
					renderer.callbacks.setSize(REMOTE_WIDTH, REMOTE_HEIGHT);
					renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(REMOTE_WIDTH, REMOTE_HEIGHT));
				}
			});
		}
	}

	public void removeRenderer(VideoRenderer renderer) {
		synchronized (renderers) {
			renderers.remove(renderer);
		}
	}
}
