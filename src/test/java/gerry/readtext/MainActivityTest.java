/*
 * Drives MainActivity under Robolectric against a local SpeechService. Both server URLs are
 * pointed at the service before the activity starts, and a shadow listener counts every PCM byte
 * written to any AudioTrack. Tests click the buttons, then poll with waitFor, which runs the main
 * looper between checks, until the expected state shows up in the editor, a toast, the service's
 * opened list or the log.
 */
package gerry.readtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.speechsynthesizer.utility.ServerUrls;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import speechservice.SpeechService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SpeechService service;
    private MainActivity activity;
    private EditText edit;
    private Button start;
    private Button pause;
    private Button end;
    private Button sound;
    /**
     * Atomic because the audio listener fires on the player thread while the test thread reads the
     * count.
     */
    private final AtomicInteger written = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        service = new SpeechService();
        ServerUrls.synthesisUrl = service.address() + "/text2audio";
        ServerUrls.tokenUrl = service.address() + "/oauth/2.0/token";
        // Adds the length of each write, so a value of 0 means no audio has been played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        edit = activity.findViewById(R.id.edit);
        start = activity.findViewById(R.id.startbut);
        pause = activity.findViewById(R.id.pausebut);
        end = activity.findViewById(R.id.endbut);
        sound = activity.findViewById(R.id.sound);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void opensWithTheTextAndFlipsTheStoredVoice() {
        // The editor starts with the story text and the sound button shows 女声. One click flips it
        // to 男声 and stores ismale as true.
        assertTrue(edit.getText().toString().startsWith("The old fisherman pushed his small boat"));
        assertEquals("女声", sound.getText().toString());
        sound.performClick();
        assertEquals("男声", sound.getText().toString());
        assertTrue(activity.getSharedPreferences("sound", Context.MODE_PRIVATE).getBoolean("ismale", false));
    }

    /**
     * The whole text must arrive in three requests. Each tex is at most 499 characters, every
     * chunk after the first begins with a space, and together they rebuild the text exactly. Each
     * request carries per 1 after the voice button was clicked.
     */
    @Test
    public void readsTheWholeTextInChunksCutAtSpaces() throws Exception {
        String text = edit.getText().toString();
        sound.performClick();
        start.performClick();
        assertFalse(edit.isEnabled());
        assertEquals(View.GONE, sound.getVisibility());
        waitFor(edit::isEnabled);
        assertEquals(View.VISIBLE, sound.getVisibility());
        List<Map<String, String>> opened = service.opened;
        assertEquals(3, opened.size());
        StringBuilder read = new StringBuilder();
        for (Map<String, String> chunk : opened) {
            String tex = chunk.get("tex");
            assertTrue(tex.length() <= 499);
            assertTrue(read.length() == 0 || tex.startsWith(" "));
            assertEquals("1", chunk.get("per"));
            read.append(tex);
        }
        assertEquals(text, read.toString());
    }

    @Test
    public void pauseHaltsPlaybackUntilResumed() throws Exception {
        start.performClick();
        pause.performClick();
        assertEquals("恢复", pause.getText().toString());
        waitFor(this::chunkFetched);
        assertEquals(0, written.get());
        pause.performClick();
        assertEquals("暂停", pause.getText().toString());
        waitFor(edit::isEnabled);
        assertTrue(written.get() > 0);
        assertEquals(3, service.opened.size());
    }

    @Test
    public void endStopsTheReading() throws Exception {
        start.performClick();
        end.performClick();
        assertTrue(edit.isEnabled());
        assertEquals(View.VISIBLE, sound.getVisibility());
        assertEquals("暂停", pause.getText().toString());
        waitFor(this::chunkFetched);
        assertEquals(0, written.get());
        assertEquals(1, service.opened.size());
    }

    @Test
    public void startAgainReadsFromTheBeginning() throws Exception {
        start.performClick();
        waitFor(() -> written.get() > 0);
        int before = service.opened.size();
        start.performClick();
        waitFor(edit::isEnabled);
        List<Map<String, String>> opened = service.opened;
        assertEquals(opened.get(0).get("tex"), opened.get(before).get("tex"));
        assertEquals(before + 3, opened.size());
    }

    @Test
    public void failedRequestsShowTheirCode() throws Exception {
        edit.setText("");
        start.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("发生错误：服务器错误501(4501)", ShadowToast.getTextOfLatestToast());
        service.stop();
        edit.setText("Nobody answers.");
        start.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("(2001)"));
    }

    /** The last segment of the first chunk has reached the synthesizer. */
    private boolean chunkFetched() {
        return ShadowLog.getLogsForTag("SpeechSynthesizer").stream().anyMatch(log -> log.msg.contains("idx: -"));
    }

    /**
     * The looper runs once before the first check, so posted work is seen. The wait fails through
     * an assertion after 60 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
