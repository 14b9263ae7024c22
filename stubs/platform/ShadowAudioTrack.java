// Stand-in for the device's audio output: Robolectric's AudioTrack (the host's) takes every write at
// once and counts it as played, so a player's audio position runs as fast as its threads feed it, and
// then at the pace of real time. This shadow, registered for runs and tests in robolectric.properties,
// plays as a device does: at the pace of Robolectric's clock from play() on, holding at most one buffer
// of written audio, and never past what was written.
package platform;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioTrack.class)
public class ShadowAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long writtenFrames;
    /** the frames played by the clock time playingSince, which is -1 while not playing */
    private long playedFrames;
    private long playingSince = -1;

    /** The frames played by now; where they reach the end of the written audio (an underrun), playing goes on from there. */
    private synchronized long played() {
        if (playingSince < 0) {
            return playedFrames;
        }
        long now = SystemClock.uptimeMillis();
        long frames = playedFrames + (now - playingSince) * track.getSampleRate() / 1000;
        if (frames >= writtenFrames) {
            playedFrames = writtenFrames;
            playingSince = now;
            return writtenFrames;
        }
        return frames;
    }

    /** That many bytes, or fewer where the buffer holds fewer. */
    private synchronized int room(int bytes) {
        int frameSize = track.getFormat().getFrameSizeInBytes();
        long free = track.getBufferSizeInFrames() - (writtenFrames - played());
        return (int) Math.max(0, Math.min(bytes, free * frameSize)) / frameSize * frameSize;
    }

    /** Counts the frames of the bytes that a write took. */
    private synchronized int written(int bytes) {
        if (bytes > 0) {
            writtenFrames += bytes / track.getFormat().getFrameSizeInBytes();
        }
        return bytes;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Override
    @Implementation
    protected synchronized void play() {
        super.play();
        playedFrames = played();
        playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected synchronized void native_pause() {
        playedFrames = played();
        playingSince = -1;
    }

    @Override
    @Implementation
    protected synchronized void flush() {
        super.flush();
        writtenFrames = 0;
        playedFrames = 0;
        playingSince = playingSince < 0 ? -1 : SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return written(super.native_write_byte(data, offset, room(size), format, blocking));
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return written(super.native_write_native_bytes(data, position, room(size), format, blocking));
    }
}
