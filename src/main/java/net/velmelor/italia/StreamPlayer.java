/*
 * Plays a live ADTS AAC stream: a thread of its own reads the HTTP body frame by frame, feeds each
 * frame to a MediaCodec decoder set up from the first frame's header and writes the decoded PCM to
 * an AudioTrack. A stream with no ADTS sync at its start is reported through onNotAac(); a failure
 * while running through onError(). After stop() nothing is reported.
 */
package net.velmelor.italia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Lettore del flusso AAC (ADTS) in diretta: decodifica con MediaCodec e suona con AudioTrack. */
class StreamPlayer {

    /** Called on the reader thread; RadioService posts each call to its main thread. */
    interface Callback {
        void onPlaying();
        void onError();
        void onNotAac();
    }

    private static final String MIME = "audio/mp4a-latm";
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};
    /** Bytes searched for the first ADTS sync before the stream counts as not AAC. */
    private static final int SYNC_LIMIT = 8192;

    private final String url;
    private final Callback cb;
    private volatile boolean stopped = false;
    private volatile float volume = 1f;
    private volatile HttpURLConnection conn;
    private volatile AudioTrack track;
    private MediaCodec codec;
    private int channels;
    private int rate;
    /** PCM frames written to the AudioTrack; position() turns them into milliseconds. */
    private volatile long frames = 0;
    private boolean playing = false;

    StreamPlayer(String url, Callback cb) {
        this.url = url;
        this.cb = cb;
    }

    void start() {
        new Thread(this::run, "StreamPlayer").start();
    }

    /** Non blocca: chiude la connessione, e il thread di lettura rilascia decoder e AudioTrack. */
    void stop() {
        stopped = true;
        HttpURLConnection c = conn;
        if (c != null) {
            new Thread(c::disconnect).start();
        }
    }

    void setVolume(float v) {
        volume = v;
        AudioTrack t = track;
        if (t != null) {
            try {
                t.setVolume(v);
            } catch (Exception ignored) {}
        }
    }

    /** Millisecondi di audio suonati finora. */
    long position() {
        return rate == 0 ? 0 : frames * 1000L / rate;
    }

    private void run() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            conn = c;
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "OndaSonora-Android");
            if (stopped) {
                return;
            }
            InputStream in = new BufferedInputStream(c.getInputStream());
            byte[] frame = new byte[8192];
            boolean synced = false;
            while (!stopped) {
                // Looks for the 12-bit sync with layer 00, which MP3 frames and ID3 tags never
                // carry.
                int skipped = 0, prev = read(in), b = read(in);
                while (prev != 0xFF || (b & 0xF6) != 0xF0) {
                    if (!synced && ++skipped > SYNC_LIMIT) {
                        if (!stopped) {
                            cb.onNotAac();
                        }
                        return;
                    }
                    prev = b;
                    b = read(in);
                }
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) b;
                readFully(in, frame, 2, 5);
                int length = ((frame[3] & 3) << 11) | ((frame[4] & 0xFF) << 3) | ((frame[5] & 0xE0) >> 5);
                int header = (frame[1] & 1) == 0 ? 9 : 7;      // 9 con CRC
                if (length <= header) {
                    continue;
                }
                if (length > frame.length) {
                    frame = Arrays.copyOf(frame, length);
                }
                readFully(in, frame, 7, length - 7);
                if (!synced) {
                    synced = true;
                    openCodec(frame);
                }
                decode(frame, header, length - header);
            }
        } catch (Exception e) {
            if (!stopped) {
                cb.onError();
            }
        } finally {
            release();
        }
    }

    /** Configura il decoder dall'intestazione ADTS del primo frame. */
    private void openCodec(byte[] h) throws Exception {
        int profile = ((h[2] & 0xC0) >> 6) + 1;
        int index = (h[2] & 0x3C) >> 2;
        channels = ((h[2] & 1) << 2) | ((h[3] & 0xC0) >> 6);
        rate = RATES[Math.min(index, RATES.length - 1)];
        MediaFormat format = MediaFormat.createAudioFormat(MIME, rate, channels);
        // AudioSpecificConfig: object type (5 bits), frequency index (4), channels (4).
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {
                (byte) ((profile << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))}));
        codec = MediaCodec.createDecoderByType(MIME);
        codec.configure(format, null, null, 0);
        codec.start();
    }

    private void decode(byte[] frame, int offset, int size) {
        int in;
        while ((in = codec.dequeueInputBuffer(10000)) < 0) {
            drain();
            if (stopped) {
                return;
            }
        }
        ByteBuffer buffer = codec.getInputBuffer(in);
        buffer.clear();
        buffer.put(frame, offset, size);
        codec.queueInputBuffer(in, 0, size, position() * 1000L, 0);
        drain();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (out < 0) {
                continue;
            }
            ByteBuffer buffer = codec.getOutputBuffer(out);
            byte[] pcm = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(pcm);
            codec.releaseOutputBuffer(out, false);
            if (pcm.length == 0 || stopped) {
                continue;
            }
            if (track == null) {
                openTrack();
            }
            track.write(pcm, 0, pcm.length);
            frames += pcm.length / (2 * Math.max(1, channels));
            if (!playing) {
                playing = true;
                cb.onPlaying();
            }
        }
    }

    private void openTrack() {
        int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = Math.max(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT), 16384);
        AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, AudioFormat.ENCODING_PCM_16BIT,
                size, AudioTrack.MODE_STREAM);
        t.setVolume(volume);
        t.play();
        track = t;
    }

    private void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {}
            codec.release();
            codec = null;
        }
        AudioTrack t = track;
        track = null;
        if (t != null) {
            try {
                t.stop();
            } catch (Exception ignored) {}
            t.release();
        }
        HttpURLConnection c = conn;
        if (c != null) {
            c.disconnect();
        }
    }

    private static int read(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len) throws Exception {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }
}
