/*
 * Reads a bundled text aloud with a speech synthesizer, in pieces short enough for one request.
 * Start disables editing and speaks the first piece of up to 499 characters, cut at a space when
 * one lies between positions 450 and 499. onSpeechProgressChanged detects when the current piece
 * is finished, advances the offset last and speaks the next piece. When nothing remains, it posts
 * to uiHandler, which restores the controls on the main thread as the End button does. The voice
 * choice is kept in the "sound" preferences and applied through setParams.
 */
package gerry.readtext;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.SpeechSynthesizerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class MainActivity extends ActionBarActivity implements SpeechSynthesizerListener {
    SpeechSynthesizer speechSynthesizer;
    private Button startBut;
    private Button pauseBut;
    private Button endBut;
    private Button soundbut;
    private EditText edit;
    private Handler uiHandler;
    /**
     * True while speech can be paused (label "暂停"), false while it is paused (label "恢复").
     */
    private Boolean ispause = true;
    /**
     * False between Start and End; while true the pause button does nothing.
     */
    private Boolean isend = true;
    /**
     * Becomes true on the first Start, after which Start reuses the current synthesizer instead of
     * creating a keyed one.
     */
    private Boolean havespeech = false;
    /**
     * Character offset in the editor text where the piece being spoken begins.
     */
    private int last = 0;
    /**
     * Length of the piece being spoken, compared against spoken progress to detect its end.
     */
    private int length = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        edit = findViewById(R.id.edit);
        startBut = findViewById(R.id.startbut);
        pauseBut = findViewById(R.id.pausebut);
        endBut = findViewById(R.id.endbut);
        speechSynthesizer = new SpeechSynthesizer(getApplicationContext(), "holder", this);
        startBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setEnabled(false);
                soundbut.setEnabled(false);
                soundbut.setVisibility(View.GONE);
                // On a repeated Start the current synthesizer is paused before the text is spoken
                // again from offset 0.
                if (havespeech == true) {
                    if (speechSynthesizer == null)
                        return;
                    speechSynthesizer.pause();
                } else {
                    havespeech = true;
                    // Only this first-Start path sets the API key on a newly created synthesizer.
                    speechSynthesizer = new SpeechSynthesizer(
                            MainActivity.this.getApplicationContext(), "holder",
                            MainActivity.this);
                    speechSynthesizer.setApiKey("YOUR_API_KEY",
                            "YOUR_SECRET_KEY");
                }
                setParams();
                ispause = true;
                isend = false;
                pauseBut.setText("暂停");
                // Each Start reads aloud from the beginning of the editor text.
                last = 0;
                String s = edit.getText().toString();
                length = 499;
                // For a text of 500 characters or more, positions 499 down to 450 are checked for
                // a space. With a space at 470 the piece is the first 470 characters, and the
                // space begins the next piece. With no space in that range the piece is cut at
                // 499.
                if (s.length() >= 500) {
                    Boolean havespace = false;
                    length = 499;
                    while (length > 449) {
                        if (s.substring(length, length + 1).equals(" ")) {
                            havespace = true;
                            break;
                        } else
                            length--;
                    }
                    // The loop leaves length at 449 when no space was found, so it is reset to 499
                    // here.
                    if (havespace == false)
                        length = 499;
                    s = s.substring(0, length);
                    length = s.length();
                } else
                    length = s.length();
                speechSynthesizer.speak(s);
            }
        });
        pauseBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only while reading; ispause decides whether this press pauses or
                // resumes.
                if (isend == false) {
                    if (ispause == true) {
                        speechSynthesizer.pause();
                        ispause = false;
                        pauseBut.setText("恢复");
                    } else {
                        speechSynthesizer.resume();
                        ispause = true;
                        pauseBut.setText("暂停");
                    }
                }
            }
        });
        endBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setEnabled(true);
                soundbut.setEnabled(true);
                soundbut.setVisibility(View.VISIBLE);
                // The old synthesizer is paused, then replaced with a fresh one, so the next Start
                // takes the reuse path with the new instance.
                speechSynthesizer.pause();
                isend = true;
                speechSynthesizer = null;
                speechSynthesizer = new SpeechSynthesizer(
                        MainActivity.this.getApplicationContext(), "holder",
                        MainActivity.this);
                ispause = true;
                // Replaces the editor content with its plain string, which drops any span styling.
                edit.setText(edit.getText().toString());
                pauseBut.setText("暂停");
            }
        });
        soundbut = findViewById(R.id.sound);
        // Both the label here and setParams read "ismale" from this file, defaulting to false
        // (female voice).
        SharedPreferences readSound = this.getSharedPreferences("sound", Context.MODE_APPEND);
        Boolean ismale = readSound.getBoolean("ismale", false);
        if (ismale)
            soundbut.setText("男声");
        else
            soundbut.setText("女声");
        soundbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences readSound = MainActivity.this.getSharedPreferences("sound", Context.MODE_APPEND);
                SharedPreferences.Editor writeSound = readSound.edit();
                Boolean ismale = readSound.getBoolean("ismale", false);
                ismale = !ismale;
                writeSound.putBoolean("ismale", ismale);
                // commit writes synchronously, so the setParams call below reads the new value.
                writeSound.commit();

                if (ismale)
                    soundbut.setText("男声");
                else
                    soundbut.setText("女声");

                // Applies the new voice to the current synthesizer at once.
                setParams();
            }
        });
        // Bound to the main looper, so view updates posted from the speech callbacks run on the UI
        // thread.
        uiHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        edit.setText((SpannableString) msg.obj);
                        break;
                    // Same reset as the End button, triggered when no text remains to be read.
                    case 1:
                        edit.setEnabled(true);
                        soundbut.setEnabled(true);
                        soundbut.setVisibility(View.VISIBLE);
                        speechSynthesizer.pause();
                        isend = true;
                        speechSynthesizer = null;
                        speechSynthesizer = new SpeechSynthesizer(
                                MainActivity.this.getApplicationContext(), "holder",
                                MainActivity.this);
                        ispause = true;
                        edit.setText(edit.getText().toString());
                        pauseBut.setText("暂停");
                        break;
                }
            }
        };
        loadedittext();
    }

    private void loadedittext() {
        try {
            // The whole resource is read in one call into a buffer sized by available() and
            // decoded as UTF-8. On IOException the editor keeps its previous content.
            InputStream is = getResources().openRawResource(R.raw.oldmanandocean);
            int len = is.available();
            byte[] buffer = new byte[len];
            is.read(buffer);

            String text = EncodingUtils.getString(buffer, "utf-8");

            is.close();
            edit.setText(text);
        } catch (IOException e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onStartWorking(SpeechSynthesizer speechSynthesizer) {
        logDebug("开始工作，请等待数据...");
    }

    @Override
    public void onSpeechStart(SpeechSynthesizer speechSynthesizer) {
        logDebug("朗读开始");
    }

    @Override
    public void onSpeechResume(SpeechSynthesizer speechSynthesizer) {
        logDebug("朗读继续");
    }

    @Override
    public void onSpeechProgressChanged(SpeechSynthesizer synthesizer, int progress) {
        // A piece is treated as finished once progress reaches its length; smaller progress values
        // are ignored.
        if (progress >= length) {
            // Advances by the reported progress. After a 470-character piece with progress 470,
            // the next piece starts at offset 470.
            last = last + progress;
            String s = edit.getText().toString();
            s = s.substring(last);
            // Text of 500 characters or more is cut here, as on Start; less is spoken whole.
            if (s.length() >= 500) {
                Boolean havespace = false;
                length = 499;
                while (length > 449) {
                    if (s.substring(length, length + 1).equals(" ")) {
                        havespace = true;
                        break;
                    } else
                        length--;
                }
                if (havespace == false)
                    length = 499;
                s = s.substring(0, length);
                length = s.length();
            } else
                length = s.length();
            // An empty remainder means the whole text has been read, so the reset is posted to
            // uiHandler rather than done on this callback's thread.
            if (s != null && s.equals("") != true)
                speechSynthesizer.speak(s);
            else {
                uiHandler.sendMessage(uiHandler.obtainMessage(1, s));
            }
        }
    }

    @Override
    public void onSpeechPause(SpeechSynthesizer speechSynthesizer) {
        logDebug("朗读已暂停");
    }

    @Override
    public void onSynthesizeFinish(SpeechSynthesizer speechSynthesizer) {

    }

    @Override
    public void onSpeechFinish(SpeechSynthesizer speechSynthesizer) {
        logDebug("朗读已停止");
    }

    @Override
    public void onNewDataArrive(SpeechSynthesizer speechSynthesizer, byte[] audioData, boolean isLastData) {
        logDebug("新的音频数据：" + audioData.length + (isLastData ? "(end)" : ""));
    }

    @Override
    public void onError(SpeechSynthesizer speechSynthesizer, SpeechError speechError) {
        logError("发生错误：" + speechError.errorDescription + "(" + speechError.errorCode + ")");
    }

    @Override
    public void onBufferProgressChanged(SpeechSynthesizer speechSynthesizer, int progress) {

    }

    @Override
    public void onCancel(SpeechSynthesizer speechSynthesizer) {
        logDebug("已取消");
    }

    private void logDebug(String logMessage) {
        logMessage(logMessage, Color.BLUE);
    }

    private void logError(String logMessage) {
        logMessage(logMessage, Color.RED);
        // Errors are also shown to the user as a long Toast.
        Toast.makeText(this, logMessage, Toast.LENGTH_LONG).show();
    }

    private void logMessage(String logMessage, int color) {
        SpannableString colorfulLog = new SpannableString(logMessage + "\n");
        colorfulLog.setSpan(new BackgroundColorSpan(color), 0, logMessage.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Does nothing when there is no synthesizer. Otherwise "per" is "1" for the male voice and "0"
     * for the female voice, and every other parameter is fixed.
     */
    private void setParams() {
        if (speechSynthesizer != null) {
            SharedPreferences readSound = this.getSharedPreferences("sound", Context.MODE_APPEND);

            Boolean ismale = readSound.getBoolean("ismale", false);
            if (ismale)
                speechSynthesizer.setParam("per", "1");
            else
                speechSynthesizer.setParam("per", "0");
            speechSynthesizer.setParam("vol", "2");
            speechSynthesizer.setParam("spd", "4");
            speechSynthesizer.setParam("pit", "7");
            speechSynthesizer.setParam("aue", "3");
            speechSynthesizer.setParam("rate", "2");
        }
    }

}
