/*
 * Runs live radio playback as a foreground service. Intents from send() and the notification, plus
 * MediaSession callbacks, lead to play(), pause() or stopAll(), which set wantPlay and then start
 * or release the player. play() looks up the stream address once, on a background thread, from the
 * JSON API or the built-in fallback; startPlayer() then opens a StreamPlayer, or a MediaPlayer
 * after onNotAac. Player errors, the 20 s open timeout, the 15 s stall watchdog and a returning
 * network all go through reconnect(), which schedules play() again with growing delays. State and
 * song details live in static volatile fields; setState() pushes each change to the session, the
 * notification and the registered Listeners.
 */
package net.velmelor.italia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servizio audio della radio in diretta.
 *
 *  - il flusso AAC e' letto da StreamPlayer; se il flusso non e' AAC
 *    (Callback.onNotAac()) si passa a MediaPlayer;
 *  - se un ascolto salta, si riconnette da solo con attesa crescente (al massimo
 *    ogni 30 s), senza chiedere nulla;
 *  - meccanismo anti-blocco: ogni 15 s controlla che la riproduzione avanzi
 *    davvero; se e' ferma, la riaggancia da sola;
 *  - se torna la rete si riconnette.
 *
 * Controlli remoti via Intent (ACTION_PLAY / ACTION_PAUSE / ACTION_STOP /
 * ACTION_TOGGLE / ACTION_VOLUME); lo stato si legge dai campi statici e si
 * ascoltano i cambiamenti con Listener. Espone una MediaSession e la notifica multimediale.
 */
public class RadioService extends Service {

    /**
     * onStartCommand sends any action other than STOP, PAUSE, TOGGLE or VOLUME to play(),
     * including this one and a null intent.
     */
    public static final String ACTION_PLAY   = "net.velmelor.italia.PLAY";
    public static final String ACTION_PAUSE  = "net.velmelor.italia.PAUSE";
    public static final String ACTION_STOP   = "net.velmelor.italia.STOP";   // chiude del tutto
    public static final String ACTION_TOGGLE = "net.velmelor.italia.TOGGLE"; // pulsante play/pausa in notifica
    /**
     * Callers set the static volume field first; this action only applies that value to whichever
     * player is live.
     */
    public static final String ACTION_VOLUME = "net.velmelor.italia.VOLUME"; // applica il volume

    /**
     * findStream reads the stream address from this endpoint, and fetchMeta reads the current song
     * from it every 15 s.
     */
    static final String API = "https://player.stream.example/api/nowplaying/main";

    /** Indirizzo di riserva del flusso (Base64 rovesciato). */
    private static final String FALLBACK = "zAXbu8WakFmcvEWasdWdw9VYp12bpRWYy9iblR3cpx2L0VmbuEWat9WakFmcuIXZ5FGbw9yL6MHc0RHa";

    /**
     * PAUSED and STOPPED both map to the session's paused state. Only reconnect enters ERROR, and
     * only once more than two retries have been made.
     */
    public enum State { STOPPED, LOADING, PLAYING, PAUSED, ERROR }

    /** Ascoltatore per aggiornare la pagina quando cambiano stato, titolo o copertina. */
    public interface Listener { void onRadioChanged(); }

    /**
     * Guarded by its own monitor. notifyListeners copies the list before calling out, so a
     * listener may add or remove itself inside onRadioChanged.
     */
    private static final List<Listener> listeners = new ArrayList<Listener>();
    static void addListener(Listener l) { synchronized (listeners) { listeners.add(l); } }
    static void removeListener(Listener l) { synchronized (listeners) { listeners.remove(l); } }

    private static final String CHANNEL   = "radio";
    /**
     * Each goForeground call uses this single id, so it replaces the same notification.
     */
    private static final int    NOTIF_ID  = 1;

    /** Riconoscimento "niente copertina": ignoriamo le copertine generiche. */
    private static final Pattern DEFAULT_ART =
            Pattern.compile("(album_art\\.|generic_song|/static/img/)", Pattern.CASE_INSENSITIVE);

    /** Stato osservabile dall'Activity. */
    static volatile State  state  = State.STOPPED;
    /**
     * Empty means unknown: the notification and session then show the station name instead.
     */
    static volatile String artist = "";
    /**
     * fetchMeta falls back to this same text when the API gives neither a title nor a text field.
     */
    static volatile String title  = "Onda Sonora in diretta";
    /**
     * Null makes the notification and session show the logo drawable instead.
     */
    static volatile Bitmap cover  = null;
    /**
     * Scaled by 0.2 while ducking; applyVolume restores this value.
     */
    static volatile float  volume = 1f;

    /**
     * All timers and cross-thread results go through this handler: metaLoop, the watchdog, the
     * open timeout, retry delays and network resume. onDestroy can therefore cancel them all with
     * removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private StreamPlayer    stream;             // lettore del flusso AAC
    private MediaPlayer     player;
    private MediaSession    session;
    private AudioManager    audio;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock  wifiLock;
    private AudioFocusRequest     focusRequest;
    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * Once onNotAac sets this, no code here clears it, so later starts use MediaPlayer for the
     * rest of the service's life.
     */
    private boolean useMediaPlayer = false;     // ripiego se il flusso non e' AAC
    /**
     * Raised by each startPlayer and each releasePlayer. The 20 s timeout captures it and acts
     * only if the value is unchanged when it fires.
     */
    private int     prepareSeq     = 0;         // disinnesca i watchdog di apertura obsoleti
    /**
     * The user's intent, separate from state. Pending retries, timeouts and callbacks all check
     * it, so a pause stops them from restarting playback.
     */
    private boolean wantPlay        = false;  // l'utente vuole ascoltare?
    /**
     * Set only on a transient focus loss, so that regaining focus resumes playback; play() clears
     * it.
     */
    private boolean pausedByFocus   = false;
    /**
     * Zeroed when playback starts or the network returns. It sets reconnect's delay, the switch to
     * ERROR, and the address refresh on every fourth attempt.
     */
    private int     retries         = 0;      // tentativi di riconnessione fatti
    /**
     * Null makes the next play() run findStream again.
     */
    private String  streamUrl       = null;   // ultimo indirizzo del flusso (cache)
    /**
     * Holds the art URL last seen, even if its download failed or was skipped.
     */
    private String  lastArt         = null;   // per non riscaricare la stessa copertina
    /**
     * Reset to -1 whenever playback starts, so the next tick compares against a fresh sample
     * rather than one from an earlier player.
     */
    private long    lastPos         = -1;     // posizione di riproduzione, per il watchdog anti-blocco

    /** Cuffie staccate: mette in pausa. */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while the user wants playback; a radio that is already paused or stopped
            // is left as is.
            if (wantPlay) {
                pause();
            }
        }
    };

    /** Controllo anti-blocco: se la posizione non avanza in 15 s, riconnette. */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            try {
                // Checks only active playback. While LOADING or ERROR, recovery is left to the
                // open timeout and to reconnect's own timer.
                if (wantPlay && state == State.PLAYING && (player != null || stream != null)) {
                    long position;
                    if (stream != null) {
                        position = stream.position();
                    } else if (player != null) {
                        position = player.getCurrentPosition();
                    } else {
                        position = -2L;
                    }
                    // Example: ticks 15 s apart that both read 42000 mean no audio advanced, so
                    // the stream is restarted.
                    if (position == lastPos) {
                        reconnect();
                    }
                    // Stored even right after a reconnect; the next successful start resets it to
                    // -1.
                    lastPos = position;
                }
            } catch (Exception e) {
                // An exception while reading the position is treated as a stall as well.
                reconnect();
            }
            // Reschedules itself every time, so the check runs every 15 s from onCreate until
            // onDestroy clears the handler.
            main.postDelayed(this, 15000L);
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // Ducking keeps playing at a fifth of the user volume, for example 0.8 becomes 0.16. A
            // later AUDIOFOCUS_GAIN calls applyVolume to restore it.
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // abbassa il volume finche' un'altra app parla
                if (stream != null) {
                    stream.setVolume(volume * 0.2F);
                }
                if (player != null) {
                    try {
                        player.setVolume(volume * 0.2F, volume * 0.2F);
                    } catch (Exception ignored) {}
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // pause() clears wantPlay, so the flag must be set after it for GAIN to resume
                // playback.
                if (wantPlay) {
                    pause();
                    pausedByFocus = true;
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss does not set pausedByFocus, so regaining focus later does not
                // resume.
                if (wantPlay) {
                    pause();
                }
            } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                applyVolume();
                if (pausedByFocus) {
                    play();
                }
            }
        }
    };

    /** Aggiorna titolo e copertina ogni 15 s. */
    private final Runnable metaLoop = new Runnable() {
        @Override
        public void run() {
            // The HTTP call runs on a new thread on each tick; fetchMeta posts its result back to
            // the main handler.
            new Thread(() -> fetchMeta()).start();
            // onCreate posts the first run with no delay, so metadata loads at once and then every
            // 15 s, even while paused.
            main.postDelayed(this, 15000L);
        }
    };

    static void send(Context context, String action) {
        Intent intent = new Intent(context, RadioService.class).setAction(action);
        // On API 26+ this uses startForegroundService, and onStartCommand calls goForeground
        // before anything else. STOP uses plain startService because it ends in stopForeground
        // anyway.
        if (Build.VERSION.SDK_INT >= 26 && !ACTION_STOP.equals(action)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance makes the channel post silently.
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Radio in diretta",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Riproduzione di Onda Sonora");
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        session = new MediaSession(this, "OndaSonora");
        // Media buttons, the lock screen and the notification's MediaStyle controls reach the same
        // play/pause/stopAll paths as Intents do.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onStop() {
                stopAll();
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                // Matches the custom action that updateSession adds to every playback state.
                if ("chiudi".equals(action)) {
                    stopAll();
                }
            }
        });
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            // Not reference counted, so the repeated acquire calls in startPlayer are all undone
            // by the single release in releasePlayer.
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ondasonora:wifi");
            wifiLock.setReferenceCounted(false);
        }
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        if (Build.VERSION.SDK_INT >= 24) {
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // torna la rete: riparte se l'ascolto era interrotto
                    main.postDelayed(() -> {
                        // Waits 1.5 s and then acts only if playback was wanted but is not
                        // running, and no player is still connecting (registration reports the
                        // current network at once). Zeroing retries makes the next failure start
                        // backing off from 1 s again.
                        if (wantPlay && state != State.PLAYING && player == null && stream == null) {
                            retries = 0;
                            releasePlayer();
                            play();
                        }
                    }, 1500L);
                }
            };
            // If registration throws, netCallback is set to null so onDestroy skips the
            // unregister.
            try {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                        .registerDefaultNetworkCallback(netCallback);
            } catch (Exception e) {
                netCallback = null;
            }
        }
        main.post(metaLoop);
        // The first stall check comes 15 s after creation; after that the watchdog reschedules
        // itself.
        main.postDelayed(watchdog, 15000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before acting on the Intent, so even a PAUSE or VOLUME start puts the service in
        // the foreground.
        goForeground();
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopAll();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_TOGGLE.equals(action)) {
            if (wantPlay) {
                pause();
            } else {
                play();
            }
        } else if (ACTION_VOLUME.equals(action)) {
            applyVolume();
        } else {
            play();
        }
        // After the system kills the service, it is not recreated until a new Intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears every pending timer and retry first, so none can call play() during teardown.
        main.removeCallbacksAndMessages(null);
        releasePlayer();
        try {
            unregisterReceiver(noisy);
        } catch (Exception ignored) {}
        if (netCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(netCallback);
            } catch (Exception ignored) {}
        }
        if (session != null) {
            session.release();
        }
        abandonFocus();
        state = State.STOPPED;
        notifyListeners();
        super.onDestroy();
    }

    private void play() {
        // Set before asking for focus. If focus is refused, the method returns with nothing
        // started and the state unchanged.
        wantPlay = true;
        pausedByFocus = false;
        if (!requestFocus()) {
            return;
        }
        // When a player exists and state is PLAYING, a repeated PLAY leaves the running stream
        // alone.
        if ((player == null && stream == null) || state != State.PLAYING) {
            setState(State.LOADING);
            if (streamUrl == null) {
                // findStream does network I/O, so it runs off the main thread. The address is
                // stored even if the user paused meanwhile, but the player starts only if wantPlay
                // is still true.
                new Thread(() -> {
                    String url = findStream();
                    main.post(() -> {
                        streamUrl = url;
                        if (wantPlay) {
                            startPlayer();
                        }
                    });
                }).start();
            } else {
                startPlayer();
            }
        }
    }

    private void startPlayer() {
        // Tears down any previous player and raises prepareSeq, which disarms that player's
        // pending timeout.
        releasePlayer();
        // Created once and not reference counted, so one release undoes any number of acquire
        // calls.
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ondasonora:play");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        if (wifiLock != null) {
            wifiLock.acquire();
        }
        final int seq = ++prepareSeq;
        // se dopo 20 s non suona ancora, riprova
        main.postDelayed(() -> {
            if (seq == prepareSeq && wantPlay && state != State.PLAYING) {
                reconnect();
            }
        }, 20000L);
        if (!useMediaPlayer) {
            stream = new StreamPlayer(streamUrl, new StreamPlayer.Callback() {
                @Override
                public void onPlaying() {
                    main.post(() -> {
                        // Ignored once releasePlayer has cleared stream or the user has paused.
                        if (stream != null && wantPlay) {
                            retries = 0;
                            lastPos = -1L;
                            setState(State.PLAYING);
                        }
                    });
                }

                @Override
                public void onError() {
                    main.post(() -> {
                        if (stream != null) {
                            reconnect();
                        }
                    });
                }

                @Override
                public void onNotAac() {
                    main.post(() -> {
                        // The switch is permanent; the nested startPlayer call takes the
                        // MediaPlayer branch below.
                        useMediaPlayer = true;
                        releasePlayer();
                        if (wantPlay) {
                            startPlayer();
                        }
                    });
                }
            });
            stream.setVolume(volume);
            stream.start();
            return;
        }
        // The MediaPlayer path is taken only after onNotAac.
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // parametro anti-cache
            mp.setDataSource(streamUrl + (streamUrl.contains("?") ? "&" : "?") + "_=" + System.currentTimeMillis());
            mp.setOnPreparedListener(p -> {
                // Callbacks from a player that has since been released or replaced are dropped.
                if (p != player) {
                    return;
                }
                // The user paused while preparing, so the prepared player is discarded instead of
                // started.
                if (!wantPlay) {
                    releasePlayer();
                    return;
                }
                applyVolume();
                p.start();
                retries = 0;
                lastPos = -1L;
                setState(State.PLAYING);
            });
            mp.setOnErrorListener((p, what, extra) -> {
                if (p == player) {
                    reconnect();
                }
                // Returning true marks the error handled, so the completion listener is not also
                // called for it.
                return true;
            });
            // A live stream has no end, so completion is treated as a dropped connection.
            mp.setOnCompletionListener(p -> {
                if (p == player) {
                    reconnect();
                }
            });
            if (wifiLock != null) {
                wifiLock.acquire();
            }
            // The result arrives through the listeners above; if preparation never finishes, the
            // 20 s timeout steps in.
            mp.prepareAsync();
        } catch (Exception e) {
            // A setup failure, such as a bad data source, enters the same retry path.
            reconnect();
        }
    }

    /** Riprova con attesa crescente (1, 2, 4... s, al massimo 30 s); ogni 4 tentativi ricerca il flusso. */
    private void reconnect() {
        // Runs before the wantPlay check, so the player is torn down even when no retry follows.
        releasePlayer();
        if (!wantPlay) {
            return;
        }
        // Uses the count from before this attempt: values 0, 1 and 2 show LOADING, and 3 or more
        // show ERROR.
        setState(retries > 2 ? State.ERROR : State.LOADING);
        // Example delays for retries 0 to 4 are 1, 2, 4, 8 and 16 s. From 5 on, 1000 << 5 = 32000
        // ms, which is capped to 30000.
        long delay = Math.min(30000L, 1000L << Math.min(retries, 5));
        // After the increment, counts 4, 8, 12 and so on clear streamUrl, so that retry's play()
        // looks the address up again.
        if (++retries % 4 == 0) {
            streamUrl = null;
        }
        main.postDelayed(() -> {
            if (wantPlay) {
                // With no player left, play()'s start condition holds, so this always attempts a
                // new start.
                play();
            }
        }, delay);
    }

    private void pause() {
        wantPlay = false;
        releasePlayer();
        // Goes through setState, so the notification stays up with a play button instead of being
        // removed.
        setState(State.PAUSED);
    }

    private void stopAll() {
        wantPlay = false;
        releasePlayer();
        // Set directly rather than through setState, so goForeground is not called again just
        // before the service leaves the foreground.
        state = State.STOPPED;
        notifyListeners();
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        // Ends in onDestroy, which also releases the session and gives up audio focus.
        stopSelf();
    }

    private void releasePlayer() {
        // Disarms any pending 20 s open timeout tied to the player being released.
        prepareSeq++;
        StreamPlayer oldStream = stream;
        if (oldStream != null) {
            // The field is cleared before stop(), so callbacks posted afterwards see stream as
            // null and do nothing.
            stream = null;
            oldStream.stop();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        MediaPlayer oldPlayer = player;
        if (oldPlayer != null) {
            player = null;
            // reset and release each get their own try, so a failing reset still lets release run.
            try {
                oldPlayer.reset();
            } catch (Exception ignored) {}
            try {
                oldPlayer.release();
            } catch (Exception ignored) {}
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void applyVolume() {
        if (stream != null) {
            stream.setVolume(volume);
        }
        if (player != null) {
            try {
                player.setVolume(volume, volume);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Asks for full media focus and returns whether playback may proceed; changes later arrive at
     * focusListener.
     */
    private boolean requestFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= 26) {
            // Built once and reused, so abandonFocus can pass back the same request object.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .setWillPauseWhenDucked(false)
                        .build();
            }
            result = audio.requestAudioFocus(focusRequest);
        } else {
            result = audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Any reply other than FAILED counts as success, so both granted and delayed let play()
        // continue.
        return result != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    }

    private void abandonFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest != null) {
                audio.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            audio.abandonAudioFocus(focusListener);
        }
    }

    /** Cerca l'indirizzo del flusso nell'API; in mancanza usa quello di riserva. */
    private String findStream() {
        try {
            JSONObject station = new JSONObject(get(API)).getJSONObject("station");
            JSONArray mounts = station.optJSONArray("mounts");
            if (mounts != null) {
                for (int i = 0; i < mounts.length(); i++) {
                    JSONObject mount = mounts.getJSONObject(i);
                    // Prefers the mount marked default; only values starting with http are
                    // accepted.
                    if (mount.optBoolean("is_default") && mount.optString("url").startsWith("http")) {
                        return mount.getString("url");
                    }
                }
                // Otherwise takes the first mount, then listen_url, and finally the built-in
                // fallback.
                if (mounts.length() > 0 && mounts.getJSONObject(0).optString("url").startsWith("http")) {
                    return mounts.getJSONObject(0).getString("url");
                }
            }
            String listenUrl = station.optString("listen_url");
            if (listenUrl.startsWith("http")) {
                return listenUrl;
            }
        } catch (Exception ignored) {}
        // The fallback is stored reversed and Base64-encoded. It is reversed back and decoded as
        // bytes in the platform default charset.
        return new String(Base64.decode(new StringBuilder(FALLBACK).reverse().toString(), Base64.DEFAULT));
    }

    /** Legge artista, titolo e copertina del brano in onda. */
    private void fetchMeta() {
        try {
            JSONObject song = new JSONObject(get(API)).getJSONObject("now_playing").getJSONObject("song");
            final String newArtist = song.optString("artist", "").trim();
            String newTitle = song.optString("title", "").trim();
            // If the title is empty, uses the song's text field, and then the default station
            // line.
            if (newTitle.isEmpty()) {
                newTitle = song.optString("text", "Onda Sonora in diretta").trim();
            }
            String art = song.optString("art", "");
            Bitmap newCover = cover;
            // The image is downloaded only when the art URL changes; otherwise the current cover
            // Bitmap is kept.
            if (!art.equals(lastArt)) {
                // URLs matching DEFAULT_ART are generic placeholders and give no cover, so the
                // logo shows instead.
                if (art.startsWith("http") && !DEFAULT_ART.matcher(art).find()) {
                    try {
                        byte[] bytes = getBytes(art);
                        newCover = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (Exception e) {
                        newCover = null;
                    }
                } else {
                    newCover = null;
                }
                // Recorded even after a failed download, so the same URL is not retried on every
                // tick.
                lastArt = art;
            }
            final String finalTitle = newTitle;
            final Bitmap finalCover = newCover;
            main.post(() -> {
                // Compares the cover by reference, so art that was not re-downloaded keeps the
                // same Bitmap and counts as unchanged.
                boolean changed = !(newArtist.equals(artist) && finalTitle.equals(title) && finalCover == cover);
                artist = newArtist;
                title = finalTitle;
                cover = finalCover;
                if (changed) {
                    updateSession();
                    goForeground();
                    notifyListeners();
                }
            });
        } catch (Exception ignored) {}
    }

    static String get(String url) throws Exception {
        return new String(getBytes(url), "UTF-8");
    }

    /**
     * Reads the whole body into memory, with a 10 s connect timeout and a 15 s timeout on each
     * read.
     */
    static byte[] getBytes(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "OndaSonora-Android");
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Runs after the streams close, on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * Applies a new state in this order: session, notification, then the in-app listeners.
     */
    private void setState(State newState) {
        state = newState;
        updateSession();
        goForeground();
        notifyListeners();
    }

    private void notifyListeners() {
        List<Listener> copy;
        synchronized (listeners) {
            copy = new ArrayList<Listener>(listeners);
        }
        for (Listener l : copy) {
            l.onRadioChanged();
        }
    }

    private void updateSession() {
        if (session == null) {
            return;
        }
        // Example: LOADING is reported as buffering. PAUSED and STOPPED both fall through to the
        // paused state.
        int playbackState = state == State.PLAYING ? PlaybackState.STATE_PLAYING
                : state == State.LOADING ? PlaybackState.STATE_BUFFERING
                : state == State.ERROR ? PlaybackState.STATE_ERROR
                : PlaybackState.STATE_PAUSED;
        // Position -1 marks the position as unknown, as fits a live stream; the speed is 1.0.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(playbackState, -1L, 1.0F)
                .addCustomAction(new PlaybackState.CustomAction.Builder("chiudi", "Chiudi la radio",
                        R.drawable.ic_close).build())
                .build());
        MediaMetadata.Builder builder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist.isEmpty() ? "Onda Sonora" : artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Onda Sonora \u2013 in diretta");
        // Without a cover, the logo resource is decoded again on each call.
        builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                cover != null ? cover : BitmapFactory.decodeResource(getResources(), R.drawable.logo));
        session.setMetadata(builder.build());
    }

    private PendingIntent action(String action, int requestCode) {
        Intent intent = new Intent(this, RadioService.class).setAction(action);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code.
        int flags = (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
        // Follows the same rule as send(): STOP is delivered through a plain service start.
        if (Build.VERSION.SDK_INT >= 26 && !ACTION_STOP.equals(action)) {
            return PendingIntent.getForegroundService(this, requestCode, intent, flags);
        }
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    private void goForeground() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        // Based on wantPlay, not state, so while LOADING or ERROR during retries the notification
        // still shows Pause and stays ongoing.
        boolean playing = wantPlay;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Example: PLAYING with an empty artist shows the station line, and PLAYING with an artist
        // shows that name.
        String text = state == State.LOADING ? "Connessione alla diretta\u2026"
                : state == State.ERROR ? "Rete assente: riprovo da solo\u2026"
                : state == State.PAUSED ? "In pausa"
                : artist.isEmpty() ? "Onda Sonora \u2013 in diretta" : artist;
        builder.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setLargeIcon(cover != null ? cover : BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(0xFFCD2B38)
                .addAction(new Notification.Action.Builder(
                        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pausa" : "Ascolta",
                        action(ACTION_TOGGLE, 1)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Chiudi",
                        action(ACTION_STOP, 2)).build())
                .setDeleteIntent(playing ? null : action(ACTION_STOP, 3))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1));
        Notification notification = builder.build();
        // If startForeground throws, the same notification is still posted through
        // NotificationManager.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (Exception e) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIF_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Control is only through started Intents; binding returns no interface.
        return null;
    }
}
