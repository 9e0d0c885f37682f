package com.obrinex.sdk.view;

import android.opengl.GLSurfaceView;

/**
 * What CallManager.initializeMediaEngine takes: the view the remote and local video is drawn on.
 */
public interface ObrinexRemoteViewManager
{
	GLSurfaceView getRemoteVideoView();
}
