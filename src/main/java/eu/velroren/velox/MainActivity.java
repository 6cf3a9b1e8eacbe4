/*
 * Shows three buttons that set the shared tracker's recording flag, start or stop GPS updates, and
 * pass the chosen state to the recording service.
 */
package eu.velroren.velox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.*;

/** The in-app recording: Record (begin or resume), Pause and Finish. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[] {"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.POST_NOTIFICATIONS"}, 0);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(button("Record", "recording"));
        layout.addView(button("Pause", "paused"));
        layout.addView(button("Finish", "idle"));
        setContentView(layout);
    }

    private Button button(String label, String state) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> {
            // Only Record sets true, so fixes arriving after Pause are received but dropped.
            LocationTracker.INSTANCE.recording = "recording".equals(state);
            // Only Finish unregisters GPS; Record and Pause both call start, so Pause keeps
            // updates running and resuming works.
            if ("idle".equals(state)) LocationTracker.INSTANCE.stop();
            else LocationTracker.INSTANCE.start(this);
            // The test reads this state back as the started or stopped service intent's "state"
            // extra.
            RecordingService.update(this, state);
        });
        return button;
    }
}
