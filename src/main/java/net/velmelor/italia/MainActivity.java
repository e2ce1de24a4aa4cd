/*
 * The app's screen: cover, title, artist and state line of the radio, a play/pause button, a
 * volume bar and the manual update check. While visible it listens to RadioService and refreshes
 * its views on each change; controls reach the service only through RadioService.send().
 */
package net.velmelor.italia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/** Pagina principale della radio. */
public class MainActivity extends Activity implements RadioService.Listener {

    private Updater updater;
    private ImageView cover;
    private TextView title;
    private TextView artist;
    private TextView status;
    private Button play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cover = findViewById(R.id.cover);
        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        status = findViewById(R.id.status);
        play = findViewById(R.id.play);
        play.setOnClickListener(v -> RadioService.send(this, RadioService.ACTION_TOGGLE));
        SeekBar volume = findViewById(R.id.volume);
        // Set before the listener, so the starting value sends nothing.
        volume.setProgress(Math.round(RadioService.volume * 100));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                RadioService.volume = progress / 100f;
                RadioService.send(MainActivity.this, RadioService.ACTION_VOLUME);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        updater = new Updater(this);
        findViewById(R.id.update).setOnClickListener(v -> updater.check(true));
        // Controllo silenzioso all'avvio: annuncia solo una versione piu' nuova.
        updater.check(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RadioService.addListener(this);
        refresh();
        // Di ritorno dalle impostazioni del permesso installatore.
        updater.resumeIfPending();
    }

    @Override
    protected void onPause() {
        RadioService.removeListener(this);
        super.onPause();
    }

    @Override
    public void onRadioChanged() {
        // Listeners may be called from any thread; views change only on the main thread.
        runOnUiThread(this::refresh);
    }

    private void refresh() {
        RadioService.State state = RadioService.state;
        title.setText(RadioService.title);
        artist.setText(RadioService.artist);
        status.setText(state == RadioService.State.LOADING ? "Connessione alla diretta\u2026"
                : state == RadioService.State.PLAYING ? "In diretta"
                : state == RadioService.State.PAUSED ? "In pausa"
                : state == RadioService.State.ERROR ? "Rete assente: riprovo da solo\u2026"
                : "Radio spenta");
        // PAUSED and STOPPED offer to listen; LOADING and ERROR still mean the user wants to play.
        boolean wanted = state == RadioService.State.PLAYING || state == RadioService.State.LOADING
                || state == RadioService.State.ERROR;
        play.setText(wanted ? "Pausa" : "Ascolta");
        if (RadioService.cover != null) {
            cover.setImageBitmap(RadioService.cover);
        } else {
            cover.setImageResource(R.drawable.logo);
        }
    }
}
