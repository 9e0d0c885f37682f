/*
 * Connects a WebRTC VideoRenderer to an ObrinexVideoStreamsView. The callbacks object is passed to
 * the superclass, which calls it when the frame size changes or a frame arrives. Size changes are
 * posted as a Runnable through the view's queueEvent, while frames go straight to queueFrame, each
 * tagged with the Endpoint the callbacks were built with.
 */
package com.obrinex.sdk.view;

import org.webrtc.VideoRenderer;

public class ObrinexVideoRenderer extends VideoRenderer
{
    /**
     * VideoCallbacks implementation which forwards size changes and frames
     * to the {@code ObrinexVideoStreamsView}.
     */
    public static class ObrinexVideoCallbacks implements Callbacks
    {
        final ObrinexVideoStreamsView view;

        final ObrinexVideoStreamsView.Endpoint stream;

        public ObrinexVideoCallbacks(
            ObrinexVideoStreamsView view,
            ObrinexVideoStreamsView.Endpoint stream)
        {
            this.view = view;
            this.stream = stream;
        }

        @Override
        public void setSize(final int width, final int height)
        {
            // The resize is deferred to the view's event queue instead of being applied on the
            // calling thread; width and height are final so the Runnable can capture them.
            view.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    view.setSize(stream, width, height);
                }
            });
        }

        @Override
        public void renderFrame(I420Frame frame)
        {
            view.queueFrame(stream, frame);
        }
    }

    public ObrinexVideoRenderer(ObrinexVideoCallbacks obrinexVideoCallbacks)
    {
        super(obrinexVideoCallbacks);
    }


}
