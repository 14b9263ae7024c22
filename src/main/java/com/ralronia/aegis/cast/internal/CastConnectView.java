/*
 * Custom view shown while casting. It inflates the cast-connect layout into itself and shows, for
 * the current cast session, either the title of the media already playing there or a play-on-cast
 * control, plus which device is connected. A single ClickRouter receives clicks from the
 * container, play view, disconnect button, device info text and the view itself, and acts on this
 * view's public fields. setCastContext must be called before showCastState or any click, since
 * both read castContext without a null check. The play click also needs
 * setCastVideoPlayerListener.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.messages.FeatureFlags;

import org.json.JSONObject;

public class CastConnectView extends FrameLayout {

  public final LinearLayout container;
  public final View playOnCastView;
  public final TextView deviceInfoView;
  public final TextView titleView;
  public final Context context;
  public final Button disconnectButton;

  public CastContext castContext;
  public CastVideoPlayerListener videoPlayerListener;
  private Observer<String> messageObserver;

  public CastConnectView(Context context) {
    this(context, null);
  }

  public CastConnectView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CastConnectView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // The router reads the fields only when a click arrives, so creating it before they are
    // assigned works.
    final ClickRouter buttonClickListener = new ClickRouter(this, 0);

    // Inflating with this as root attaches the layout's views to this FrameLayout, which is what
    // lets findViewById below find them.
    LayoutInflater.from(context).inflate(R.layout.vdo_cast_connect_screen, this);

    container = (LinearLayout) findViewById(R.id.container_all);
    container.setVisibility(View.VISIBLE);
    container.setOnClickListener(buttonClickListener);

    playOnCastView = findViewById(R.id.playOnCast);
    playOnCastView.setOnClickListener(buttonClickListener);

    // disconnect
    disconnectButton = (Button) findViewById(R.id.btn_disconnect);
    // The label is whatever FeatureFlags returns for key DISCONNECT, with R.string.cast_disconnect
    // passed alongside.
    disconnectButton.setText(FeatureFlags.instance.getString(context, "DISCONNECT", R.string.cast_disconnect));
    disconnectButton.setOnClickListener(buttonClickListener);

    // tvTitle
    titleView = (TextView) findViewById(R.id.tvTitle);
    titleView.setVisibility(View.VISIBLE);

    // deviceInfo
    deviceInfoView = (TextView) findViewById(R.id.deviceInfo);
    deviceInfoView.setVisibility(View.VISIBLE);
    deviceInfoView.setOnClickListener(buttonClickListener);

    // The root matches no branch in ClickRouter, so a tap on it triggers no action.
    setOnClickListener(buttonClickListener);

    // Kept for ClickRouter, which starts the expanded controls activity with it, and for the
    // FeatureFlags lookup in setDeviceInfo.
    this.context = context;
  }

  /**
   * With no session or no device the text is left as it was. Otherwise it becomes the CONNECT_WITH
   * string followed directly by the device's friendly name.
   */
  private void setDeviceInfo(@Nullable CastSession castSession) {
    CastDevice castDevice = castSession != null ? castSession.getCastDevice() : null;
    if (castDevice != null) deviceInfoView.setText(FeatureFlags.instance.getString(context, "CONNECT_WITH", R.string.vdo_now_playing_on)
            + castDevice.getFriendlyName());
  }

  /**
   * show only toggles the container; the rest still runs when show is false. currentPlaybackInfo
   * is compared with the playbackInfo the receiver reports and must be non-null, or the
   * NullPointerException is caught and logged below.
   */
  public void showCastState(boolean show, String currentPlaybackInfo, MutableLiveData<String> message) {
    TextView tv = titleView;
    container.setVisibility(show ? View.VISIBLE : View.GONE);
    final CastSession castSession = castContext.getSessionManager().getCurrentCastSession();

    try {
      if (castSession != null && castSession.getRemoteMediaClient() != null && castSession.getRemoteMediaClient().getMediaInfo() != null) {

        JSONObject customData = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
        String castPlaybackInfo = customData != null ? customData.optString("playbackInfo") : null;
        String meta = customData != null ? customData.optString("meta") : null;

        String title = new MetaParser(meta).getTitle();
        tv.setText(title);
        // Same item on the receiver, say "abc" on both sides: the title shows and the play view
        // hides. Any mismatch reverses this, offering to send this item instead.
        boolean alreadyPlaying = currentPlaybackInfo.equals(castPlaybackInfo);
        tv.setVisibility(alreadyPlaying ? View.VISIBLE : View.GONE);
        playOnCastView.setVisibility(alreadyPlaying ? View.GONE : View.VISIBLE);
        setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
      } else if (message != null) {
        // Without remote media info, each posted message replaces the title. The observer is not
        // tied to any lifecycle; it is made once, and observeForever adds the same one only once.
        if (messageObserver == null) messageObserver = info -> {
        // This runs later, on each LiveData dispatch, outside the surrounding try, so an exception
        // here is not caught by it. It reads the current session again at that moment.
        tv.setText(info);
        tv.setVisibility(View.VISIBLE);
        playOnCastView.setVisibility(View.GONE);
        setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
      };
        message.observeForever(messageObserver);
      }
    } catch (Exception e) {
      // Any failure is only logged, after the container visibility has already changed.
      Logger.error("CastConnectView", Log.getStackTraceString(e));
    }
  }

  public void setCastContext(CastContext castContext) {
    this.castContext = castContext;
  }

  public void setCastVideoPlayerListener(CastVideoPlayerListener listener) {
    this.videoPlayerListener = listener;
  }

  /**
   * ClickRouter calls onPlayRequested when the play view is tapped and the current session is
   * connected.
   */
  public interface CastVideoPlayerListener {
    void onPlayRequested();
  }
}
