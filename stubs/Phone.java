/*
 * Stand-in for the phone under Robolectric: a decoder for "audio/mp4a-latm" in ShadowMediaCodec
 * (each AAC frame becomes 1024 PCM samples a channel, made from its bytes), media info for any
 * MediaPlayer source, and the part of Android that runs services: each Intent that the app starts
 * for RadioService reaches one live service, which is destroyed when it stops itself; and a
 * PackageInstaller session that keeps the bytes written to it (Robolectric's own drops them).
 */
package net.velmelor.italia;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageInstaller;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    private static ServiceController<RadioService> service;
    private static int startId;

    public static void setUp() {
        service = null;
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 16384,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int channels = 1;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }

                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        int size = in.remaining();
                        for (int i = 0; size > 0 && i < 1024 * channels; i++) {
                            out.putShort((short) (in.get(in.position() + i % size) << 8));
                        }
                    }
                }));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 100));
    }

    /** Hands every started RadioService Intent to the live service; ends it once it stopped itself. */
    public static RadioService deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(RadioService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return service == null ? null : service.get();
    }

    /** Runs the main looper and the services until done() holds or MILLIS of real time pass. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Ends the live service, as Android does when the app goes away. */
    public static void tearDown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** A PackageInstaller session whose written bytes stay in WRITTEN. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        public static ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            written = new ByteArrayOutputStream();
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(int b) throws IOException {
                    written.write(b);
                    out.write(b);
                }
            };
        }
    }
}
