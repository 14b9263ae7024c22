/*
 * Prepares and runs playback of an unencrypted HLS stream described by a metadata JSON string.
 * applyRequest parses title, description, duration, captions, the manifest URL and player options
 * into fields inherited from BaseVdoPlayer, then posts either MSG_START or MSG_ERROR through
 * mainHandler. createMediaItem later reads manifestUrl and captions to build the media3 item, so
 * applyRequest has to run first. mapError turns a media3 playback failure into a numeric error
 * code with message and detail, and stop clears manifestUrl.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class NonSecurePlayer extends BaseVdoPlayer {

	private static final String TAG = "VdoNonSecure";

	/**
	 * Shared by every instance and installed as the process-wide default CookieHandler in
	 * applyRequest only when none is set yet; it accepts cookies only from the server that set
	 * them.
	 */
	public static final CookieManager COOKIE_MANAGER;
	static {
		COOKIE_MANAGER = new CookieManager();
		COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * Set from the metadata's "h6" manifest entry in applyRequest and set back to null by stop.
	 */
	public String manifestUrl;

	public NonSecurePlayer(Context context, Player player, SurfaceView surfaceView, AnalyticsSession analyticsSession) {
		super(context, player, surfaceView, analyticsSession);
	}

	@Override
	public void applyRequest(LoadRequest.LoadArgs args) {
		try {
			// Runs first, so a missing title or duration, or a non-numeric duration, jumps to the
			// outer catch (code 3100) before captions or the manifest URL are touched.
			parseMetadata(args.metaJson);
			MetaParser metaParser = new MetaParser(args.metaJson);

			// Cleared on every request so a previous item's tracks never carry over; a caption
			// parse failure is only logged and does not fail the request.
			captions.clear();
			try {
				// Captions are skipped only for offline playback while the status is not online.
				if (!args.initParams.offlinePlayback || args.status.isOnline()) {
					metaParser.parseCaptions(captions);
				}
			} catch (JSONException e) {
				Logger.error(TAG, Log.getStackTraceString(e));
			}

			manifestUrl = metaParser.getManifest("h6");

			try {
				currentMediaId = Logger.getIdFromPlaybackInfo(args.initParams.playbackInfo);
			} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
				Logger.error(TAG, Log.getStackTraceString(e));
				String msg = ErrorMessages.getErrorMessage(4101);
				PlaybackError detailedError = new PlaybackError(e.getClass().getSimpleName(), -1, null, e.getMessage());
				// MSG_ERROR carries the error to the main thread. The early return means MSG_START
				// (ready) is never sent.
				mainHandler.obtainMessage(MSG_ERROR, new CodedPlaybackError(4101, msg, detailedError)).sendToTarget();
				return;
			}
			// The first argument is 2 under the same offline-and-not-online condition that skips
			// captions above, and 1 in every other case.
			currentMedia = new MediaInfo((args.initParams.offlinePlayback && !args.status.isOnline()) ? 2 : 1,
					currentMediaId, mediaTitle, mediaDescription, durationMs);

			// Checking first keeps any handler already installed elsewhere in the process.
			if (CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(COOKIE_MANAGER);
			}

			// extract options
			try {
				// Any exception while building options falls back to a default PlayerOption, so a
				// bad options section never blocks playback; the scrubbing preview URL comes from
				// the download record when there is one, else an empty string.
				MetaParser metaParser2 = new MetaParser(args.metaJson);
				String scrubbingPreviewUrl = args.download != null ? DownloadStatus.getOfflineScrubbingPreviewUrl(args.download) : "";
				playerOption = metaParser2.buildPlayerOption(args.initParams.mediaId, args.initParams.configMap, scrubbingPreviewUrl);
			} catch (Exception e2) {
				Logger.error(TAG, Log.getStackTraceString(e2));
				playerOption = new PlayerOption();
			}

			// Reached only when metadata, media id and manifest were all read; errors above return
			// or jump past it.
			mainHandler.obtainMessage(MSG_START).sendToTarget();
		} catch (JSONException | NumberFormatException e) {
			Logger.error(TAG, Log.getStackTraceString(e));
			String msg = ErrorMessages.getErrorMessage(3100);
			PlaybackError detailedError = new PlaybackError(e.getClass().getSimpleName(), -1, null, e.getMessage());
			mainHandler.obtainMessage(MSG_ERROR, new CodedPlaybackError(3100, msg, detailedError)).sendToTarget();
		}
	}

	/**
	 * Fills mediaTitle from "title" and mediaDescription from "description" ("NA" if absent). Missing
	 * "title" or "duration" throws JSONException.
	 */
	public final void parseMetadata(String metadata) throws JSONException {
		JSONObject metaJson = new JSONObject(metadata);
		mediaTitle = metaJson.getString("title");
		mediaDescription = metaJson.has("description") ? metaJson.getString("description") : "NA";
		// Duration arrives as a string of seconds, e.g. "125" becomes 125000 ms; a non-numeric
		// value throws NumberFormatException, which applyRequest maps to 3100.
		durationMs = Integer.parseInt(metaJson.getString("duration"))*1000;
	}

	@Override
	public CodedPlaybackError mapError(PlaybackException exoException) {
		// Precondition: callers must pass an ExoPlaybackException, otherwise this cast throws
		// ClassCastException.
		ExoPlaybackException ePlaybackException = (ExoPlaybackException) exoException;
		String errorType;
		// Stays -1 unless the source error is an HTTP response-code error; it feeds both the code
		// choice and the PlaybackError detail.
		int exceptionEquivalentErrorCode = -1;
		String urlString = null;
		Exception cause = null;

		int vdoErrorCode;
		switch (ePlaybackException.type) {
			case ExoPlaybackException.TYPE_SOURCE:
				errorType = "source";
				cause = ePlaybackException.getSourceException();
				if (cause instanceof HttpDataSource.HttpDataSourceException) {
					try {
						// A missing dataSpec or uri is swallowed and leaves urlString null, which
						// sends the error down the non-manifest branch below.
						urlString =((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri.toString();
					} catch (NullPointerException e) {
					}
					if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
						exceptionEquivalentErrorCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
					}
					// URLs containing "m3u8" map to the 513x codes and other URLs to 511x, e.g. a
					// 404 on index.m3u8 gives 5132, a 503 elsewhere gives 5113, and a failure with
					// no status (-1) gives 5130 or 5114.
					if (urlString != null && urlString.contains("m3u8")) {
						if (exceptionEquivalentErrorCode >= 400 && exceptionEquivalentErrorCode < 500) {
							vdoErrorCode = 5132;
						} else if (exceptionEquivalentErrorCode >= 500 && exceptionEquivalentErrorCode < 600) {
							vdoErrorCode = 5133;
						} else {
							vdoErrorCode = 5130;
						}
					} else {
						if (exceptionEquivalentErrorCode >= 400 && exceptionEquivalentErrorCode < 500) {
							vdoErrorCode = 5112;
						} else if (exceptionEquivalentErrorCode >= 500 && exceptionEquivalentErrorCode < 600) {
							vdoErrorCode = 5113;
						} else {
							vdoErrorCode = 5114;
						}
					}
				} else {
					// Source errors that are not HTTP errors: parse failures, missing files, and a
					// catch-all 5110.
					if (cause instanceof ParserException) {
						vdoErrorCode = 6130;
					} else if (cause instanceof FileNotFoundException) {
						vdoErrorCode = 5162;
					} else {
						vdoErrorCode = 5110;
					}
				}
				break;
			case ExoPlaybackException.TYPE_RENDERER:
				errorType = "renderer";
				cause = ePlaybackException.getRendererException();
				// Crypto errors are split by their MediaCodec error code; any code not listed maps
				// to 6196.
				if (cause instanceof MediaCodec.CryptoException) {
					switch (((MediaCodec.CryptoException) cause).getErrorCode()) {
						case MediaCodec.CryptoException.ERROR_NO_KEY:
							vdoErrorCode = 6190;
							break;
						case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
							vdoErrorCode = 6191;
							break;
						case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
							vdoErrorCode = 6192;
							break;
						case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
							vdoErrorCode = 6193;
							break;
						case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
							vdoErrorCode = 6194;
							break;
						default:
							vdoErrorCode = 6196;
							break;
					}
				} else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
					vdoErrorCode = 6122;
				} else {
					vdoErrorCode = 6120;
				}
				break;
			// Any type not handled above also lands here; the inherited isSetSurfaceError picks
			// 6121 over the generic 6101.
			case ExoPlaybackException.TYPE_UNEXPECTED:
			default:
				errorType = "unexpected";
				RuntimeException unexpectedException = ePlaybackException.getUnexpectedException();
				cause = unexpectedException;
				if (isSetSurfaceError(unexpectedException)) {
					vdoErrorCode = 6121;
				} else {
					vdoErrorCode = 6101;
				}
				break;
		}
		// The detail holds the cause's full stack trace, or null when the exception carried no
		// cause.
		PlaybackError detailedError = new PlaybackError(errorType, exceptionEquivalentErrorCode, urlString, cause != null ? Log.getStackTraceString(cause) : null);
		Logger.error(TAG, "epError: " + detailedError.toString() + "--" + Log.getStackTraceString(ePlaybackException));
		String vdoErrorMessage = ErrorMessages.getErrorMessage(vdoErrorCode);
		return new CodedPlaybackError(vdoErrorCode, vdoErrorMessage, detailedError);
	}

	@Override
	public PlayerOption getPlayerOptions() {
		return playerOption;
	}

	@Override
	public void reset() {
		super.reset();
	}

	/**
	 * Nothing to prepare for offline use in this player.
	 */
	@Override
	public void ensureOffline() {

	}

	@Override
	public void stop() {
		super.stop();
		// Cleared after super.stop, so a new applyRequest is needed before createMediaItem can
		// build an item again.
		manifestUrl = null;
	}

	@Override
	public MediaItem createMediaItem(final Handler handler, final String xtoken, final FeatureFlags.SecurityLevel safeSecurityLevel) {
		// manifestUrl must have been set by applyRequest; the MIME type is forced to HLS whatever
		// the URL looks like, and the media id is the session status label.
		Uri uri = Uri.parse(manifestUrl);
		MediaItem item = new MediaItem.Builder()
				.setMediaId(this.sessionParams.status.getLabel())
				.setUri(uri)
				.setMimeType(MimeTypes.APPLICATION_M3U8)
				.build();
		// Each caption becomes a WebVTT subtitle track; if building any one throws, the whole list
		// is dropped and the item is returned without subtitles.
		if (!captions.isEmpty()) {
			try {
				ArrayList<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
				for (Caption caption : captions) {
					Uri captionUri = Uri.parse(caption.getUrl());
					MediaItem.SubtitleConfiguration subConfig =
							new MediaItem.SubtitleConfiguration.Builder(captionUri)
									.setMimeType(MimeTypes.TEXT_VTT)
									.setLanguage(caption.getLang())
									.setLabel(caption.getLabel())
									.build();
					subs.add(subConfig);
				}
				item = item.buildUpon()
						.setSubtitleConfigurations(subs)
						.build();
			} catch (Exception e) {
				Logger.error(TAG, Log.getStackTraceString(e));
			}
		}
		return item;
	}
}
