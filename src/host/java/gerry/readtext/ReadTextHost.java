/*
 * The host's part of the app's start: Robolectric stands in for the Android device. It starts the
 * speech service stand-in, points the synthesizer at it, launches MainActivity, presses Start,
 * waits until the whole text has been read, and prints the log and the editor's final state.
 */
package gerry.readtext;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import speechservice.SpeechService;

@RunWith(RobolectricTestRunner.class)
public class ReadTextHost {
    @Test
    public void start() throws Exception {
        // Routes Robolectric's captured Log calls to stdout so the synthesizer log appears next to
        // the printed result.
        ShadowLog.stream = System.out;
        SpeechService service = new SpeechService();
        System.setProperty("speechsynthesizer.server", service.address());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.edit);
        activity.findViewById(R.id.startbut).performClick();
        // Polls for at most two minutes until the editor is enabled again. Idling the main looper
        // runs work that other threads posted to it, which Robolectric otherwise holds back.
        long deadline = System.currentTimeMillis() + 120_000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!edit.isEnabled() && System.currentTimeMillis() < deadline);
        System.out.println("editor enabled: " + edit.isEnabled() + "; error: " + ShadowToast.getTextOfLatestToast());
        System.out.println("editor text: " + edit.getText());
        service.stop();
    }
}
