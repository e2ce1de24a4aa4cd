/*
 * Reads a remote JSON manifest, compares its version code with the installed one, and offers a
 * newer build in a dialog. The package file is streamed into a PackageInstaller session, which is
 * then committed. Network and download work run on background threads, and every dialog or
 * progress change is posted back through the main-looper handler. announce stores the pending URL,
 * and startUpdate consumes it. If install permission is missing, startUpdate leaves the URL in
 * place so resumeIfPending can start the download later.
 */
package net.velmelor.italia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Self-update: scarica l'apk in rete e lo installa tramite PackageInstaller
 * (sessione committata con un IntentSender esplicito sul receiver InstallReceiver).
 * Se manca il permesso installatore lo si chiede una volta; poi l'aggiornamento
 * parte a un tap e la radio continua a suonare.
 */
public class Updater {

    static final String VERSION_URL = "https://www.radiostation.example/download/android/version.json";

    /**
     * The activity that owns every dialog and supplies the package manager, preferences and
     * package name.
     */
    private final Activity act;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Blocks overlapping checks; it is cleared only inside the callbacks that check posts to the
     * main thread, on success and on failure alike.
     */
    private boolean busy = false;
    /**
     * Non-null means an update has been announced but its download has not started yet.
     */
    private String pendingUrl;
    /**
     * Kept after the download starts because the progress dialog title reads it.
     */
    private String pendingName;

    Updater(Activity a) { act = a; }

    /**
     * On API 28+ the long version code is cast to int. Any failure yields 0, so a manifest with
     * any code of 1 or more counts as newer.
     */
    static int currentVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return (Build.VERSION.SDK_INT >= 28) ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    static String currentName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    /**
     * manual decides whether the "no update" and failure dialogs appear; automatic checks stay
     * silent unless an update is found.
     */
    void check(final boolean manual) {
        if (busy) return;
        busy = true;
        new Thread(new Runnable() { public void run() {
            try {
                // The timestamp query parameter makes each request URL different from the last
                // one.
                String body = RadioService.get(VERSION_URL + "?t=" + System.currentTimeMillis());
                final JSONObject info = new JSONObject(body);
                // versionCode and url are required: getInt and getString throw when they are
                // missing, which leads to the failure branch. Name and note default to empty.
                final int code = info.getInt("versionCode");
                final String name = info.optString("versionName", "");
                final String url = info.getString("url");
                final String note = info.optString("note", "");
                main.post(new Runnable() { public void run() {
                    busy = false;
                    // No dialog is shown once the activity is finishing.
                    if (act.isFinishing()) return;
                    // Strictly greater: a remote code of 42 against an installed 42 announces
                    // nothing, and only a manual check then says so.
                    if (code > currentVersion(act)) {
                        announce(name, url, note);
                    } else if (manual) {
                        info("Nessun aggiornamento",
                             "Hai gi\u00e0 l'ultima versione (" + currentName(act) + ")." );
                    }
                }});
            } catch (Exception e) {
                main.post(new Runnable() { public void run() {
                    busy = false;
                    if (manual && !act.isFinishing())
                        info("Controllo non riuscito",
                             "Non riesco a contattare radiostation.example. Controlla la connessione e riprova.");
                }});
            }
        }}).start();
    }

    private void info(String title, String msg) {
        new AlertDialog.Builder(act).setTitle(title).setMessage(msg).setPositiveButton("OK", null).show();
    }

    private void announce(String name, String url, String note) {
        // Stored before the dialog appears, so tapping "Più tardi" still leaves the update pending
        // for resumeIfPending.
        pendingUrl = url; pendingName = name;
        String msg = "\u00c8 disponibile la versione " + name + " di Velmelor Italia"
                + " (tu hai la " + currentName(act) + ")."
                + (note.isEmpty() ? "" : "\n\nNovit\u00e0: " + note)
                + "\n\nL'aggiornamento si scarica adesso; poi conferma "
                + "\u00abAggiorna\u00bb o \u00abInstalla\u00bb. La radio non si ferma.";
        final AlertDialog d = new AlertDialog.Builder(act)
                .setTitle("Nuovo aggiornamento")
                .setMessage(msg)
                .setPositiveButton("Aggiorna ora", (x, y) -> startUpdate())
                .setNegativeButton("Pi\u00f9 tardi", null)
                .show();
        // Se dopo 8 s il dialog e' ancora aperto, lo chiudiamo e avviamo l'aggiornamento da soli.
        main.postDelayed(new Runnable() { public void run() {
            // If either button was already tapped, the dialog is gone and this does nothing.
            if (d.isShowing()) { d.dismiss(); startUpdate(); }
        }}, 8000);
    }

    /** Se c'e' un aggiornamento in sospeso e ora il permesso c'e', lo avvia. */
    void resumeIfPending() {
        // startUpdate clears pendingUrl when a download begins, so repeated calls do not start a
        // second one.
        if (pendingUrl != null && canInstall()) startUpdate();
    }

    private boolean canInstall() {
        // Below API 26 there is no per-app permission to install packages, so installing is always
        // allowed there.
        return Build.VERSION.SDK_INT < 26 || act.getPackageManager().canRequestPackageInstalls();
    }

    private void startUpdate() {
        // A null URL means nothing was announced or the download already started.
        if (pendingUrl == null || act.isFinishing()) return;
        // Returns with pendingUrl still set, so the update can resume after the user grants
        // permission.
        if (!canInstall()) {
            new AlertDialog.Builder(act)
                .setTitle("Consenti gli aggiornamenti")
                .setMessage("Per installare gli aggiornamenti di Velmelor Italia, Android chiede un permesso una sola volta.\n\n"
                    + "Tocca \u00abApri impostazioni\u00bb, attiva \u00abConsenti da questa fonte\u00bb (o \u00abInstalla app sconosciute\u00bb) "
                    + "e torna indietro: l'aggiornamento riparte da solo.")
                .setPositiveButton("Apri impostazioni", (x, y) -> {
                    try {
                        act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + act.getPackageName())));
                    } catch (Exception e) {
                        // Fallback when the per-app sources screen cannot be opened.
                        act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                })
                .setNegativeButton("Pi\u00f9 tardi", null)
                .show();
            return;
        }
        final String url = pendingUrl;
        // Cleared before the thread starts, so later startUpdate or resumeIfPending calls return
        // early. After a failed download a new check is needed to retry.
        pendingUrl = null;

        final ProgressDialog pd = new ProgressDialog(act);
        pd.setTitle("Aggiornamento " + pendingName);
        pd.setMessage("Download in corso\u2026");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        // Not cancelable by the user; only the callbacks posted after install returns or throws
        // dismiss it.
        pd.setCancelable(false);
        pd.show();

        new Thread(new Runnable() { public void run() {
            try {
                // Returns once the session is committed; the outcome of the installation itself is
                // not reported here.
                install(url, pd);
                main.post(new Runnable() { public void run() {
                    if (pd.isShowing()) pd.dismiss();
                }});
            } catch (Exception e) {
                main.post(new Runnable() { public void run() {
                    if (pd.isShowing()) pd.dismiss();
                    info("Aggiornamento non riuscito",
                         "Il download si \u00e8 interrotto. Riprova da \u00abVerifica aggiornamenti\u00bb o scarica l'app da www.radiostation.example/app/");
                }});
            }
        }}).start();
    }

    /** Scarica in streaming l'apk nella sessione e fa partire l'installer. */
    private void install(String url, ProgressDialog pd) throws Exception {
        PackageInstaller installer = act.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session targets this app's own package name.
        params.setAppPackageName(act.getPackageName());
        if (Build.VERSION.SDK_INT >= 31)                               // su Android 12+ chiede di non richiedere conferma all'utente
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);

        HttpURLConnection conn = (HttpURLConnection) new URL(url + "?t=" + System.currentTimeMillis()).openConnection();
        // 15 s to connect and 30 s per read; a stall throws, abandons the session and shows the
        // failure dialog.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            // -1 when the server sends no length; in that case openWrite gets -1 as an unknown
            // size and the bar never moves.
            long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = session.openWrite("velmelor.apk", 0, total > 0 ? total : -1)) {
                byte[] buf = new byte[65536];                          // 64 KB
                long done = 0; int n; int lastPct = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // For example, 3,276,800 bytes done of 10,000,000 gives 32; posting only
                        // on change caps the updates at 101.
                        final int pct = (int) (done * 100 / total);
                        if (pct != lastPct) {                          // aggiorna la barra solo quando cambia
                            lastPct = pct;
                            main.post(new Runnable() { public void run() { pd.setProgress(pct); } });
                        }
                    }
                }
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            }

            // Il risultato dell'installazione arriva via PendingIntent esplicito a InstallReceiver.
            // Salviamo se la radio stava suonando (o caricando), per riprenderla dopo l'aggiornamento.
            Intent result = new Intent(act, InstallReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 a PendingIntent must state its mutability; mutable lets the installer
            // add its status extras.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            // commit() is synchronous, so the flag is stored before the session commit; blocking
            // is acceptable on this background thread.
            act.getSharedPreferences("velmelor", Context.MODE_PRIVATE).edit()
                    .putBoolean("resumeAfterUpdate",
                            RadioService.state == RadioService.State.PLAYING
                            || RadioService.state == RadioService.State.LOADING)
                    .commit();
            // Using sessionId as the request code gives each session its own PendingIntent.
            session.commit(PendingIntent.getBroadcast(act, sessionId, result, flags).getIntentSender());
        } catch (Exception e) {
            // Any failure discards the partial session, then rethrows so startUpdate shows the
            // error dialog.
            session.abandon();
            throw e;
        } finally {
            // Runs on every path, so the connection and the session handle are always released.
            conn.disconnect();
            session.close();
        }
    }
}
