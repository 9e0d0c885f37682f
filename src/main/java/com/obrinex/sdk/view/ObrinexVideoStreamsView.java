package com.obrinex.sdk.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.obrinex.sdk.core.Logger;

import org.webrtc.VideoRenderer;

/**
 * The call's video view. It keeps the latest size and frame of each stream as
 * ObrinexVideoRenderer hands them over. No renderer is set on it, so it starts no GL thread:
 * queued events run on the UI thread instead.
 */
public class ObrinexVideoStreamsView extends GLSurfaceView implements ObrinexRemoteViewManager
{
	/**
	 * The stream a size or frame belongs to.
	 */
	public enum Endpoint
	{
		LOCAL, REMOTE
	}

	/**
	 * Read when drawing: false while the local camera picture is hidden (camera muted).
	 */
	private static volatile boolean localVisible = true;

	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private final int[][] frameSizes = new int[Endpoint.values().length][2];

	private final VideoRenderer.I420Frame[] frames = new VideoRenderer.I420Frame[Endpoint.values().length];

	public ObrinexVideoStreamsView(Context context)
	{
		super(context);
	}

	public ObrinexVideoStreamsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public GLSurfaceView getRemoteVideoView()
	{
		return this;
	}

	/**
	 * Runs the event on the UI thread, since there is no GL thread.
	 */
	@Override
	public void queueEvent(Runnable r)
	{
		uiHandler.post(r);
	}

	public synchronized void setSize(Endpoint stream, int width, int height)
	{
		Logger.debug("ObrinexVideoStreamsView: setSize " + stream + " " + width + "x" + height);
		frameSizes[stream.ordinal()][0] = width;
		frameSizes[stream.ordinal()][1] = height;
	}

	/**
	 * Keeps the frame as the latest of its stream, replacing the one before.
	 */
	public synchronized void queueFrame(Endpoint stream, VideoRenderer.I420Frame frame)
	{
		frames[stream.ordinal()] = frame;
	}

	/**
	 * The last size set for the stream as {width, height}; {0, 0} before any.
	 */
	public synchronized int[] getFrameSize(Endpoint stream)
	{
		return new int[] { frameSizes[stream.ordinal()][0], frameSizes[stream.ordinal()][1] };
	}

	/**
	 * The latest frame of the stream, or null before any.
	 */
	public synchronized VideoRenderer.I420Frame getFrame(Endpoint stream)
	{
		return frames[stream.ordinal()];
	}

	public static void hideLV()
	{
		Logger.debug("ObrinexVideoStreamsView: hiding local video");
		localVisible = false;
	}

	public static void showLV()
	{
		Logger.debug("ObrinexVideoStreamsView: showing local video");
		localVisible = true;
	}

	public static boolean isLocalVisible()
	{
		return localVisible;
	}
}
