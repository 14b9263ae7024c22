// Stand-in for the device's Widevine CDM, which Robolectric (the host here) lacks: a Robolectric
// shadow of android.media.MediaDrm's native side, registered for runs and tests in
// robolectric.properties, so that media3's FrameworkMediaDrm and the SDK's DRM code run unchanged. It
// knows the Widevine scheme, opens sessions, and makes a key request from the init data (its
// challenge carries the init data, as a real CDM's names the keys it asks for); it grants no key.
package platform;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final AtomicInteger sessions = new AtomicInteger();
    private final Map<String, String> properties = new HashMap<>(Map.of("securityLevel", "L3", "vendor", "stand-in"));

    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int securityLevel) {
        ByteBuffer bytes = ByteBuffer.wrap(uuid);
        return new UUID(bytes.getLong(), bytes.getLong()).equals(WIDEVINE);
    }

    @Implementation
    protected byte[] openSessionNative(int level) {
        return ("session-" + sessions.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
                                                      HashMap<String, String> optionalParameters) throws Exception {
        byte[] challenge = ByteBuffer.allocate(16 + init.length).put("key-request:".getBytes(StandardCharsets.UTF_8))
                .putInt(keyType).put(init).array();
        return keyRequest(challenge, MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        throw new DeniedByServerException("this CDM grants no key");
    }

    @Implementation
    protected String getPropertyString(String name) {
        return properties.getOrDefault(name, "");
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        return properties.getOrDefault(name, "").getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected boolean requiresSecureDecoder(String mime, int level) {
        return false;
    }

    private static MediaDrm.KeyRequest keyRequest(byte[] data, int type) throws Exception {
        java.lang.reflect.Constructor<MediaDrm.KeyRequest> constructor = MediaDrm.KeyRequest.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        MediaDrm.KeyRequest request = constructor.newInstance();
        set(request, "mData", data);
        set(request, "mDefaultUrl", "");
        set(request, "mRequestType", type);
        return request;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
