/*
 * Receives the result of the PackageInstaller session that Updater commits: opens the system's
 * confirmation when the user must act, and after a successful update starts the radio again if
 * Updater recorded that it was playing or loading.
 */
package net.velmelor.italia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

/** Esito dell'installazione dell'aggiornamento. */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android chiede conferma: apriamo la sua finestra.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            SharedPreferences prefs = context.getSharedPreferences("velmelor", Context.MODE_PRIVATE);
            if (prefs.getBoolean("resumeAfterUpdate", false)) {
                prefs.edit().remove("resumeAfterUpdate").apply();
                RadioService.send(context, RadioService.ACTION_PLAY);
            }
        }
    }
}
