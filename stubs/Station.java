/*
 * Stand-in, for this machine only, of the servers that the app can't reach here: the station's
 * now-playing API (RadioService.API), its stream server (the mounts that the API lists) and the
 * update site (Updater.VERSION_URL and the APK url it gives). One JDK HttpServer on 127.0.0.1 at
 * a free port serves what the caller sets; install() points the app's two https hosts at it.
 */
package net.velmelor.italia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Station {

    /** The API's station.mounts, as {"url", "is_default"} objects; listenUrl null is left out. */
    public final JSONArray mounts = new JSONArray();
    public volatile String listenUrl;
    /** now_playing.song; a null field is left out. */
    public volatile String artist, title, text, art;
    /** version.json; versionCode 0 serves no version.json (404). */
    public volatile int versionCode;
    public volatile String versionName, note, apkUrl;
    public volatile byte[] apk = new byte[0];
    /** Stream behaviour: fail answers new requests with 503, stall stops sending. */
    public volatile boolean fail, stall;
    /** Every request's path and query, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public Station() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        install(server.getAddress().getPort());
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Adds a mount that loops stubs/FILE at its byte rate (the clip lasts SECONDS); returns its url. */
    public String mount(String file, double seconds, boolean isDefault) throws Exception {
        String url = url("/stream/" + file + "?rate=" + (int) (Files.size(Paths.get("stubs", file)) / seconds));
        mounts.put(new JSONObject().put("url", url).put("is_default", isDefault));
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestURI().toString());
        try {
            if (path.equals("/api/nowplaying/main")) {
                JSONObject station = new JSONObject().put("mounts", mounts).putOpt("listen_url", listenUrl);
                JSONObject song = new JSONObject().putOpt("artist", artist).putOpt("title", title)
                        .putOpt("text", text).putOpt("art", art);
                send(ex, 200, "application/json", new JSONObject().put("station", station)
                        .put("now_playing", new JSONObject().put("song", song)).toString().getBytes("UTF-8"));
            } else if (path.equals("/download/android/version.json") && versionCode > 0) {
                send(ex, 200, "application/json", new JSONObject().put("versionCode", versionCode)
                        .putOpt("versionName", versionName).putOpt("url", apkUrl).putOpt("note", note)
                        .toString().getBytes("UTF-8"));
            } else if (path.equals("/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.startsWith("/stream/") && !fail) {
                stream(ex, path.substring(8), Integer.parseInt(ex.getRequestURI().getQuery().substring(5).split("&")[0]));
            } else if (path.startsWith("/stream/") || !Files.isRegularFile(Paths.get("stubs", path))) {
                send(ex, path.startsWith("/stream/") ? 503 : 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs", path)));
            }
        } catch (Exception e) {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the clip over and over, a tenth of its byte rate every 100 ms, until the client leaves. */
    private void stream(HttpExchange ex, String file, int rate) throws Exception {
        byte[] clip = Files.readAllBytes(Paths.get("stubs", file));
        ex.getResponseHeaders().set("Content-Type", file.endsWith(".aac") ? "audio/aac" : "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            int at = 0, chunk = Math.max(1, rate / 10);
            while (true) {
                if (!stall) {
                    for (int i = 0; i < chunk; i++, at = (at + 1) % clip.length) {
                        out.write(clip[at]);
                    }
                    out.flush();
                }
                Thread.sleep(100);
            }
        }
    }

    /** Sends https requests for the app's two hosts to this server; other https hosts get no network. */
    private static void install(int port) {
        System.setProperty("station.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().equals("player.stream.example") && !u.getHost().equals("www.radiostation.example")) {
                        throw new IOException("no network here: " + u.getHost());
                    }
                    return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty("station.port")),
                            u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Once per JVM: the installed handler reads the port of the newest Station.
        }
    }
}
