/*
 * Builds the start screen in code and connects it to the voice service and the audio routing
 * helpers. The join button starts VoiceService as a foreground service and passes the typed title
 * as an extra. The leave button stops that service. The radio group lists the outputs from
 * VoiceAudio.routes and checks the one VoiceAudio.activeRoute names. The list is rebuilt on every
 * resume and after every tap.
 */
package com.soldera.deepink;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/** Start screen: joins or leaves the voice channel and picks the audio output. */
public class MainActivity extends Activity {
    /**
     * The tests in this package set and read title, status and outputs directly.
     */
    EditText title;
    TextView status;
    RadioGroup outputs;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The views are stacked top to bottom in the order they are added: title, join, leave,
        // status, outputs.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new EditText(this);
        title.setHint("Kanal adı");
        root.addView(title);
        Button join = new Button(this);
        join.setText("Katıl");
        // An empty title leaves the default title to the service.
        join.setOnClickListener(v -> ContextCompat.startForegroundService(this, new Intent(this, VoiceService.class)
                .putExtra(VoiceService.EXTRA_TITLE, title.getText().toString())));
        root.addView(join);
        Button leave = new Button(this);
        leave.setText("Ayrıl");
        leave.setOnClickListener(v -> stopService(new Intent(this, VoiceService.class)));
        root.addView(leave);
        status = new TextView(this);
        root.addView(status);
        outputs = new RadioGroup(this);
        root.addView(outputs);
        setContentView(root);
        // Asked once; the microphone service and its notification need them on newer Android.
        if (state == null) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here lets outputs plugged in or removed while the screen was hidden show up
        // on return.
        showOutputs();
    }

    /** Lists the outputs present now, the active one checked. */
    void showOutputs() {
        // Old buttons are cleared first; without this, each rebuild would append a second copy of
        // every output.
        outputs.removeAllViews();
        // This is read once per rebuild, so at most the one key equal to it is checked; if it is
        // null, key.equals(null) is false and no button is checked.
        String active = VoiceAudio.activeRoute(this);
        for (String key : VoiceAudio.routes(this).keySet()) {
            RadioButton button = new RadioButton(this);
            button.setText(key);
            button.setChecked(key.equals(active));
            button.setOnClickListener(v -> {
                // A false return shows the message, and a true one clears any earlier message; the
                // rebuild then drops a vanished output and moves the check mark.
                status.setText(VoiceAudio.setRoute(this, key) ? "" : "Bu çıkış artık bağlı değil.");
                showOutputs();
            });
            outputs.addView(button);
        }
    }
}
