/*
 * Maps numeric error codes to short English messages and resolves a code to the text to show for
 * it. A static table is built once when the class loads, with codes grouped by leading digit: 1xxx
 * for initialisation, DRM and Play Integrity, 3xxx for meta format, 4xxx for playback and offline
 * parameters, 5xxx for network and key requests, 6xxx for player and secure playback.
 * getErrorMessage answers in a fixed order: the 2000–2999 range first, then any messages loaded
 * into the shared ErrorMsgProvider, then this table, then the literal "error".
 */
package com.ralronia.aegis.core.meta;

import android.util.SparseArray;

import com.ralronia.aegis.core.messages.ErrorMsgProvider;

import java.util.Map;

/**
 * Contains error codes and mapped descriptions
 */
public abstract class ErrorMessages {

    /**
     * Keyed by error code; a second put for the same code replaces the first, so each code holds
     * only one text, while different codes may share one text.
     */
    public static final SparseArray<String> messages;

    static {
        // Filled once in this static initialiser, so the table is complete before getErrorMessage
        // can first read it.
        messages = new SparseArray<>();

        // success
        messages.put(0, "success");
        // init/internal errors
        messages.put(1201, "internal system error");

        // adb debugging enabled error code
        messages.put(1202, "adb debugging enabled");

        // media3 not found error code
        messages.put(1203, "media3 not found or version mismatch");

        // no video assets available
        messages.put(1222, "no supported media delivery format available");

        // Put after 1222, yet the order of put calls does not matter: SparseArray keeps its keys
        // sorted, so a lookup by 1220 works the same either way.
        messages.put(1220, "no supported media delivery format available");

        // sdk version incompatible
        messages.put(1221, "sdk version incompatible, upgrade required");

        // drm
        messages.put(1250, "unknown drm error");
        messages.put(1251, "secure playback not supported");
        messages.put(1252, "security level insufficient");
        messages.put(1253, "device not provisioned");
        messages.put(1260, "provision request denied");
        // Codes in a group need not be consecutive; a gap such as 1254 has no entry here and
        // resolves through the provider or to "error".
        messages.put(1265, "error generating key request, device not provisioned");

        // play integrity error
        messages.put(1270, "play integrity verification failed");
        messages.put(1271, "play integrity verification failed, play services not available");
        // 1301 to 1319 skip 1305, 1311 and 1314, which likewise fall through to the default.
        messages.put(1301, "play integrity no error");
        messages.put(1302, "play integrity api not available");
        messages.put(1303, "play integrity play store not found");
        messages.put(1304, "play integrity network error");
        messages.put(1306, "play integrity app not installed");
        messages.put(1307, "play integrity play services not found");
        messages.put(1308, "play integrity app uid mismatch");
        messages.put(1309, "play integrity too many requests");
        messages.put(1310, "play integrity cannot bind to service");
        messages.put(1312, "play integrity request hash too long");
        messages.put(1313, "play integrity google server unavailable");
        messages.put(1315, "play integrity play store version outdated");
        messages.put(1316, "play integrity play services version outdated");
        messages.put(1317, "play integrity internal error");
        messages.put(1318, "play integrity client transient error");
        messages.put(1319, "play integrity cloud project number is invalid");

        // key request error
        messages.put(2005, "key request failed, illegal request");

        // meta data format errors
        messages.put(3100, "meta data in bad format");
        // 3100 to 3108 all share the same text, so only the code tells these cases apart.
        messages.put(3101, "meta data in bad format");
        messages.put(3102, "meta data in bad format");
        messages.put(3103, "meta data in bad format");
        messages.put(3104, "meta data in bad format");
        messages.put(3105, "meta data in bad format");
        messages.put(3106, "meta data in bad format");
        messages.put(3107, "meta data in bad format");
        messages.put(3108, "meta data in bad format");

        // online playback errors
        messages.put(4015, "playback info null");
        messages.put(4016, "playback info in bad format");
        messages.put(4017, "playback info invalid");

        // 4010 and 4011 come after 4015 to 4017 only in source order; the sorted SparseArray makes
        // that order irrelevant.
        messages.put(4010, "token or otp null");
        messages.put(4011, "invalid  token or otp");

        // offline errors
        messages.put(4100, "init params null");
        messages.put(4101, "init params invalid");
        messages.put(4102, "offline media not found");

        // network error
        messages.put(5110, "network error");
        // 5111 to 5114 refine the generic 5110 network error by cause.
        messages.put(5111, "network unreachable");
        messages.put(5112, "network error, invalid request");
        messages.put(5113, "network error, server error");
        messages.put(5114, "http datasource network error");

        // meta errors
        messages.put(5120, "error getting meta data");
        messages.put(5121, "error getting meta, network unreachable");
        messages.put(5122, "error getting meta, invalid request");
        messages.put(5123, "error getting meta, server error");
        messages.put(5124, "error getting meta, network io error");

        // 5125 to 5129 reuse message texts from 5120 to 5124 under separate codes.
        messages.put(5125, "error getting meta data");
        messages.put(5126, "error getting meta data");
        messages.put(5127, "error getting meta, invalid request");
        messages.put(5128, "error getting meta, server error");
        messages.put(5129, "error getting meta, network io error");

        // 5130 to 5134 follow the same base, unreachable, invalid request, server and io pattern
        // as the meta group, for manifest fetches.
        messages.put(5130, "error getting manifest");
        messages.put(5131, "error getting manifest, network unreachable");
        messages.put(5132, "error getting manifest, invalid request");
        messages.put(5133, "error getting manifest, server error");
        messages.put(5134, "error getting manifest, network io error");

        messages.put(5150, "key request failed");
        messages.put(5151, "key request failed, network io error");
        messages.put(5152, "key request failed, server error");
        messages.put(5153, "key request failed");
        // 5156 is put before 5155; again only the key matters, not the order.
        messages.put(5156, "key request failed, unable to establish a secure connection.");
        messages.put(5155, "License url failure.");

        // offline source error
        messages.put(5160, "offline source error");
        messages.put(5161, "offline source error, file not found");
        messages.put(5162, "Media source error, file not found");

        // playback init, playback & player errors
        messages.put(6101, "internal error");
        // The 61xx codes cover playback setup, renderer, decoder and parser; from 6151 onwards
        // they cover secure playback and DRM state.
        messages.put(6110, "player host not ready");
        messages.put(6120, "renderer error");
        messages.put(6121, "error setting output surface");
        messages.put(6122, "decoder initialization failed");
        messages.put(6130, "parser error");
        messages.put(6151, "error initiating secure playback");
        messages.put(6152, "error initiating secure playback, illegal state error");
        messages.put(6155, "illegal drm state");
        messages.put(6156, "illegal media drm state");
        messages.put(6157, "drm state reset error");
        messages.put(6160, "error opening secure playback session");
        messages.put(6161, "error opening secure playback session, resource busy");
        messages.put(6162, "error opening secure playback session, illegal state");
        messages.put(6163, "media decryption error");
        messages.put(6164, "secure playback denied by server");
        messages.put(6165, "error creating key request for secure playback");
        messages.put(6166, "error creating key request for secure playback, illegal state");
        messages.put(6170, "key response rejected for secure playback");
        messages.put(6171, "key response rejected for secure playback, denied by server");
        messages.put(6172, "key response rejected for secure playback, illegal state");
        messages.put(6175, "error creating provision request");
        messages.put(6176, "error creating provision request, illegal state");
        messages.put(6177, "provision request failed");
        messages.put(6178, "provision request failed, invalid request");
        messages.put(6179, "provision request failed, server error");
        messages.put(6180, "provision response rejected");
        messages.put(6181, "provision response rejected, illegal state error");
        messages.put(6185, "error restoring keys");
        messages.put(6186, "error restoring keys, illegal state");
        messages.put(6187, "keys expired");
        // 6190 to 6196 name specific media crypto failures, with 6196 used when no reason is
        // known.
        messages.put(6190, "media crypto error, no key found");
        messages.put(6191, "media crypto error, key expired");
        messages.put(6192, "media crypto error, resource busy");
        messages.put(6193, "media crypto error, insufficient protection");
        messages.put(6194, "media crypto error, session not opened");
        messages.put(6195, "media crypto error, unsupported operation");
        messages.put(6196, "media crypto error, reason unknown");
        // 6197 and 6198 are provisioning failures kept apart from 6177 to 6179, which carry
        // similar texts.
        messages.put(6197, "provision request failed");
        messages.put(6198, "provision request failed, network error");

    }

    /**
     * Returns error message for an error code.
     * The returned error message is accessed dynamically using {@link ErrorMsgProvider#getErrors()},
     * and if not found, falls back to hard-coded default message for all errors except error code range 2000-2999 (inclusive).
     * Errors belonging to this range return a fixed message "permission denied".
     *
     * @param errorCode  error code
     * @return  error message, or hard-coded default (except those in range 2000-2999) if not found
     */
    public static String getErrorMessage(int errorCode) {
        // Checked first, so a code such as 2005 or 2500 yields "permission denied" without
        // consulting the provider or the table, even where the table holds an entry.
        if (errorCode >= 2000 && errorCode < 3000) {
            return "permission denied";
        }

        // A null provider means only the built-in table is consulted.
        ErrorMsgProvider provider = ErrorMsgProvider.peekInstance();
        if (provider != null) {
            Map<Integer, ErrorMessage> errors = provider.getErrors();
            // A provider entry wins over the built-in text for the same code, so loaded messages
            // can replace any default outside 2000–2999.
            if (errors.containsKey(errorCode)) {
                return errors.get(errorCode).getMessage();
            }
        }

        // Codes found in neither source fall back to "error": 5155 returns "License url failure.",
        // while 9999 returns "error".
        return messages.get(errorCode, "error");
    }

}
