// Stand-in for the device's FLAC audio decoder, which Robolectric (the host here) lacks: a codec in
// Robolectric's MediaCodec list that decodes FLAC frames whose subframes are stored verbatim (FLAC's
// uncompressed form, the one the runs' media use) into 16-bit PCM. install() is the device's part,
// done by the runs and tests before a player starts.
package platform;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class FlacDecoder {
    private static final String FLAC = "audio/flac";
    private static final String NAME = "stand-in.flac.decoder";
    private static final int BUFFER = 1 << 17;

    public static void install() {
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(FLAC, 48000, 8)).build())
                .build();
        ShadowMediaCodecList.addCodec(info);
        // Robolectric finds a codec made by name (as media3 makes them) under that name.
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, FlacDecoder::decode));
    }

    /** One frame in, its samples out (little-endian, channels interleaved). */
    static void decode(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining()) {
            return;
        }
        ByteBuffer frame = in.slice().order(ByteOrder.BIG_ENDIAN);
        in.position(in.limit());
        if ((frame.getShort() & 0xFFFE) != 0xFFF8) {
            throw new IllegalArgumentException("no FLAC frame");
        }
        int sizes = frame.get() & 0xff;
        int format = frame.get() & 0xff;
        int sizeCode = sizes >> 4;
        int channels = (format >> 4) + 1;
        if (channels > 8 || ((format >> 1) & 7) != 4) {
            throw new IllegalArgumentException("only independent channels of 16-bit samples");
        }
        int first = frame.get() & 0xff;
        for (int more = Integer.numberOfLeadingZeros(~(first << 24)) - 1; more > 0; more--) {
            frame.get(); // the rest of the frame number
        }
        int blockSize = sizeCode == 6 ? (frame.get() & 0xff) + 1 : sizeCode == 7 ? (frame.getShort() & 0xffff) + 1
                : sizeCode == 1 ? 192 : sizeCode <= 5 ? 576 << (sizeCode - 2) : 256 << (sizeCode - 8);
        int rateCode = sizes & 0xf;
        frame.position(frame.position() + (rateCode == 12 ? 1 : rateCode >= 13 && rateCode <= 14 ? 2 : 0) + 1); // rate, CRC-8
        short[][] samples = new short[channels][blockSize];
        for (int c = 0; c < channels; c++) {
            if (frame.get() != 0x02) {
                throw new IllegalArgumentException("only verbatim subframes");
            }
            for (int i = 0; i < blockSize; i++) {
                samples[c][i] = frame.getShort();
            }
        }
        out.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < blockSize; i++) {
            for (int c = 0; c < channels; c++) {
                out.putShort(samples[c][i]);
            }
        }
    }
}
