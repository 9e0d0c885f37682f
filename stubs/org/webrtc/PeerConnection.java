/*
 * Stand-in for the WebRTC Java API (org.webrtc), with only the members the SDK calls.
 * No media engine, renderer or camera is rebuilt: the peer connection only works out, from what
 * it is given, the descriptions, candidates, states and remote streams a real one would report.
 * - createOffer: an audio section when an audio track was added or OfferToReceiveAudio is true,
 *   a video section when a video track was added or OfferToReceiveVideo is true (SDP format in the
 *   shared design notes); createAnswer: the remote offer's sections, same order and mids.
 * - setLocalDescription: one host candidate on 127.0.0.1 for each section not yet gathered, between
 *   IceGatheringState GATHERING and COMPLETE; COMPLETE comes GATHERING_MS after the candidates, as a
 *   real engine's comes only once its servers have answered.
 * - both descriptions set: a remote stream with an audio track for the audio section and a video
 *   track for each video section; a later remote description with more video sections brings a new
 *   stream for them (one with fewer removes the newest streams), then ICE CHECKING and CONNECTED.
 * - close: ICE and signaling state CLOSED.
 * Every observer is called on the factory's worker thread, in the order of the calls.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}

		@Override
		public String toString() {
			return uri + "[" + username + ":" + password + "]";
		}
	}

	public enum IceConnectionState {
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();
	}

	private static final AtomicInteger nextPort = new AtomicInteger(50000);
	private static final AtomicInteger nextSessionId = new AtomicInteger(1);
	private static final AtomicInteger nextRemoteStream = new AtomicInteger(1);
	private static final long GATHERING_MS = 300;

	private final Executor worker;
	private final Observer observer;
	private final long sessionId = 1000000 + nextSessionId.getAndIncrement();
	private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
	private final List<MediaStream> remoteStreams = new ArrayList<MediaStream>();
	private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
	private SessionDescription localDescription = null;
	private SessionDescription remoteDescription = null;
	private SignalingState signalingState = SignalingState.STABLE;
	private IceConnectionState iceConnectionState = IceConnectionState.NEW;
	private int gatheredSections = 0;
	private int remoteVideoTracks = 0;

	PeerConnection(Executor worker, Observer observer) {
		this.worker = worker;
		this.observer = observer;
	}

	public synchronized void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
		if (signalingState == SignalingState.CLOSED) {
			worker.execute(() -> sdpObserver.onCreateFailure("PeerConnection is closed"));
			return;
		}
		List<Section> sections = new ArrayList<Section>();
		if (localDescription != null) {
			sections = parse(localDescription.description);
		}
		if (remoteDescription != null && parse(remoteDescription.description).size() > sections.size()) {
			sections = parse(remoteDescription.description);
		}
		boolean sendsAudio = false;
		boolean sendsVideo = false;
		for (MediaStream stream : localStreams) {
			sendsAudio |= !stream.audioTracks.isEmpty();
			sendsVideo |= !stream.videoTracks.isEmpty();
		}
		if ((sendsAudio || isTrue(constraints, "OfferToReceiveAudio")) && !hasMedia(sections, "audio")) {
			sections.add(new Section("audio", "audio", null));
		}
		if ((sendsVideo || isTrue(constraints, "OfferToReceiveVideo")) && !hasMedia(sections, "video")) {
			sections.add(new Section("video", "video", null));
		}
		final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, build(sections));
		worker.execute(() -> sdpObserver.onCreateSuccess(offer));
	}

	public synchronized void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
		if (remoteDescription == null || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
			worker.execute(() -> sdpObserver.onCreateFailure("No remote offer to answer"));
			return;
		}
		final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER,
				build(parse(remoteDescription.description)));
		worker.execute(() -> sdpObserver.onCreateSuccess(answer));
	}

	public synchronized void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
		if (signalingState == SignalingState.CLOSED) {
			worker.execute(() -> sdpObserver.onSetFailure("PeerConnection is closed"));
			return;
		}
		localDescription = sdp;
		// No check of the current signaling state, here or in setRemoteDescription. An answer set
		// in STABLE, or an offer over an offer, succeeds. The library instead reports onSetFailure
		// when the state does not allow that type.
		changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
				: sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.STABLE);
		worker.execute(() -> sdpObserver.onSetSuccess());
		gather(parse(sdp.description));
		connectIfReady();
	}

	public synchronized void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
		if (signalingState == SignalingState.CLOSED) {
			worker.execute(() -> sdpObserver.onSetFailure("PeerConnection is closed"));
			return;
		}
		remoteDescription = sdp;
		changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
				: sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
		worker.execute(() -> sdpObserver.onSetSuccess());
		connectIfReady();
	}

	public synchronized SessionDescription getLocalDescription() {
		return localDescription;
	}

	public synchronized SessionDescription getRemoteDescription() {
		return remoteDescription;
	}

	/**
	 * Accepts and keeps every candidate, even before a remote description is set or after close,
	 * and the candidates never affect the ICE state. The library returns false when the engine
	 * rejects a candidate, as it does with no remote description.
	 */
	public synchronized boolean addIceCandidate(IceCandidate candidate) {
		remoteCandidates.add(candidate);
		return true;
	}

	/**
	 * The candidates given to addIceCandidate, in order.
	 */
	public synchronized List<IceCandidate> remoteCandidates() {
		return new ArrayList<IceCandidate>(remoteCandidates);
	}

	public synchronized boolean addStream(MediaStream stream) {
		localStreams.add(stream);
		worker.execute(() -> observer.onRenegotiationNeeded());
		return true;
	}

	/**
	 * The library fires onRenegotiationNeeded for the first data channel and puts an application
	 * section in the next offer. Here nothing fires and offers never include one.
	 */
	public DataChannel createDataChannel(String label, DataChannel.Init init) {
		return new DataChannel(label);
	}

	public synchronized IceConnectionState iceConnectionState() {
		return iceConnectionState;
	}

	public synchronized void close() {
		if (signalingState == SignalingState.CLOSED) {
			return;
		}
		changeIce(IceConnectionState.CLOSED);
		changeSignaling(SignalingState.CLOSED);
	}

	/**
	 * Only closes. The library also frees the native connection and disposes its local streams,
	 * after which the object must not be used.
	 */
	public void dispose() {
		close();
	}

	private void changeSignaling(final SignalingState state) {
		if (state != signalingState) {
			signalingState = state;
			worker.execute(() -> observer.onSignalingChange(state));
		}
	}

	private void changeIce(final IceConnectionState state) {
		iceConnectionState = state;
		worker.execute(() -> observer.onIceConnectionChange(state));
	}

	// One host candidate for each section of the local description not gathered before.
	private void gather(List<Section> sections) {
		if (sections.size() <= gatheredSections) {
			return;
		}
		worker.execute(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
		for (int i = gatheredSections; i < sections.size(); i++) {
			final IceCandidate candidate = new IceCandidate(sections.get(i).mid, i,
					"candidate:1 1 UDP 2122260223 127.0.0.1 " + nextPort.getAndIncrement() + " typ host");
			worker.execute(() -> observer.onIceCandidate(candidate));
		}
		gatheredSections = sections.size();
		worker.execute(() -> {
			try {
				// The sleep runs on the worker, so every callback queued after it waits as well. A
				// real engine does not hold back its other events while gathering.
				Thread.sleep(GATHERING_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			observer.onIceGatheringChange(IceGatheringState.COMPLETE);
		});
	}

	private void connectIfReady() {
		if (localDescription == null || remoteDescription == null) {
			return;
		}
		updateRemoteStreams(parse(remoteDescription.description));
		// No remote candidate is needed: CONNECTED comes as soon as both descriptions are set. The
		// library connects only after its checks succeed over exchanged candidates.
		if (iceConnectionState == IceConnectionState.NEW) {
			changeIce(IceConnectionState.CHECKING);
			changeIce(IceConnectionState.CONNECTED);
		}
	}

	private void updateRemoteStreams(List<Section> sections) {
		List<Section> videos = new ArrayList<Section>();
		boolean audio = false;
		for (Section section : sections) {
			if (section.media.equals("video")) {
				videos.add(section);
			} else {
				audio = true;
			}
		}
		if (remoteStreams.isEmpty() ? sections.isEmpty() : videos.size() == remoteVideoTracks) {
			return;
		}
		if (videos.size() < remoteVideoTracks) {
			// Fewer video sections: the newest streams went away (the first one stays).
			while (remoteStreams.size() > 1 && videos.size() < remoteVideoTracks) {
				final MediaStream gone = remoteStreams.remove(remoteStreams.size() - 1);
				remoteVideoTracks -= gone.videoTracks.size();
				worker.execute(() -> observer.onRemoveStream(gone));
			}
			return;
		}
		List<Section> added = videos.subList(remoteVideoTracks, videos.size());
		String label = !added.isEmpty() && added.get(0).msid != null ? added.get(0).msid
				: "remote-" + nextRemoteStream.getAndIncrement();
		final MediaStream stream = new MediaStream(label);
		if (remoteStreams.isEmpty() && audio) {
			stream.addTrack(new AudioTrack(label + "a0"));
		}
		for (int i = 0; i < added.size(); i++) {
			stream.addTrack(new VideoTrack(label + "v" + i, worker));
		}
		remoteStreams.add(stream);
		remoteVideoTracks = videos.size();
		worker.execute(() -> observer.onAddStream(stream));
	}

	private static boolean isTrue(MediaConstraints constraints, String key) {
		if (constraints != null) {
			for (List<MediaConstraints.KeyValuePair> list : List.of(constraints.mandatory, constraints.optional)) {
				for (MediaConstraints.KeyValuePair pair : list) {
					if (pair.getKey().equals(key)) {
						return "true".equals(pair.getValue());
					}
				}
			}
		}
		return false;
	}

	private static boolean hasMedia(List<Section> sections, String media) {
		for (Section section : sections) {
			if (section.media.equals(media)) {
				return true;
			}
		}
		return false;
	}

	private static class Section {
		final String media;
		String mid;
		String msid;

		Section(String media, String mid, String msid) {
			this.media = media;
			this.mid = mid;
			this.msid = msid;
		}
	}

	// The audio and video sections of an SDP text, in order, with their mids and stream labels.
	private static List<Section> parse(String sdp) {
		List<Section> sections = new ArrayList<Section>();
		Section current = null;
		for (String line : sdp.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("m=")) {
				String media = line.substring(2).split(" ")[0];
				current = media.equals("audio") || media.equals("video") ? new Section(media, media, null) : null;
				if (current != null) {
					sections.add(current);
				}
			} else if (current != null && line.startsWith("a=mid:")) {
				current.mid = line.substring(6);
			} else if (current != null && line.startsWith("a=msid:")) {
				current.msid = line.substring(7).split(" ")[0];
			}
		}
		return sections;
	}

	private String build(List<Section> sections) {
		StringBuilder sdp = new StringBuilder();
		// The text has no ice-ufrag, ice-pwd, fingerprint or candidate lines, which every
		// description from the library carries.
		sdp.append("v=0\r\n").append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n").append("s=-\r\n").append("t=0 0\r\n");
		for (Section section : sections) {
			if (section.media.equals("audio")) {
				sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\n").append("a=mid:").append(section.mid).append("\r\n")
						.append("a=rtpmap:111 opus/48000/2\r\n").append("a=rtpmap:103 ISAC/16000\r\n");
			} else {
				sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\n").append("a=mid:").append(section.mid).append("\r\n")
						.append("a=rtpmap:100 VP8/90000\r\n");
			}
			// Every section is sendrecv, even one offered only to receive, which the library marks
			// recvonly.
			sdp.append("a=sendrecv\r\n");
		}
		return sdp.toString();
	}
}
