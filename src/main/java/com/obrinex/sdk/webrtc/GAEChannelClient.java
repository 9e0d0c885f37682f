/*
 * Keeps the caller's MessageHandler and, when ConnectionManager reports a peer-to-peer call as
 * placed, has CallManager create a P2P session and then calls clearMessageZebras. The nested
 * ProxyingMessageHandler relays open, message, close and error callbacks to a MessageHandler on
 * the Activity's UI thread. Once its disconnect() has been called, it drops every callback that
 * has not yet run.
 */
package com.obrinex.sdk.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.obrinex.sdk.core.CallManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GAEChannelClient {

  static class ProxyingMessageHandler {
    final MessageHandler handler;
    private final Activity activity;
    private final String token;
    /**
     * The flag is read inside each Runnable when it runs, not when it is posted, so a callback
     * posted before disconnect() but run after it is dropped.
     */
    private final boolean disconnected[] = {false};

    public ProxyingMessageHandler(Activity activity, MessageHandler handler, String token) {
      this.activity = activity;
      this.handler = handler;
      this.token = token;
    }

    /**
     * The switch is one-way: no method sets the flag back to false.
     */
    public void disconnect() {
      disconnected[0] = true;
    }

    final boolean disconnected() {
      return disconnected[0];
    }

    public String getToken() {
      return token;
    }

    public void onOpen() {
      // Activity.runOnUiThread runs the Runnable at once when called on the UI thread and
      // otherwise queues it there, so the handler is only ever invoked on the UI thread.
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (!disconnected())
            handler.onOpen();
        }
      });
    }

    public void onMessage(final String data) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (!disconnected()) {
            handler.onMessage(data);
          }
        }
      });
    }

    public void onClose() {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (!disconnected())
            handler.onClose();
        }
      });
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them for the later UI-thread
     * call.
     */
    public void onError(final int code, final String description) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (!disconnected())
            handler.onError(code, description);
        }
      });
    }
  };

  public interface MessageHandler {
    void onOpen();

    void onMessage(String message);

    void onClose();

    void onError(int code, String description);
  };

  @SuppressWarnings("unused")
  private static final String TAG = "GAEChannelClient";
  private Context context = null;
  private MessageHandler cbHandler = null;

  private final ProxyingMessageHandler proxyingMessageHandler;

  private WebView webView;

  @SuppressLint("SetJavaScriptEnabled")
  public GAEChannelClient( MessageHandler handler) {
    context = ConnectionManager.getActivityContext();
    proxyingMessageHandler = null;

    Logger.info("--------GAEChannelClient---------: " + ConnectionManager.isp2pPlaced());

    cbHandler = handler;
    // In the P2P case the session is created first and clearMessageZebras is called after it, and
    // then the constructor returns early.
    if(ConnectionManager.isp2pPlaced()) {
      CallManager.getInstance().createP2PSessionToZS();
      CallManager.getInstance().clearMessageZebras();
      return;
    }



  }

  public void close() {

  }

  /**
   * JSONObject.put throws the checked JSONException, for example for a null key or a NaN value,
   * and this rethrows it unchecked so callers need no try block.
   */
  private static void jsonPut(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

}
