/*
 * Reads text aloud in sessions. speak starts a session, a RequestManager fetches its audio segment
 * by segment, and onResponse queues each segment for a single daemon Player thread, which decodes
 * the MP3 frames and writes PCM to an AudioTrack. Each speak increments playing and clears the
 * queue. Segments carry the session they were received for, so the player stops stale ones and
 * reports progress only for the current session. The queue is the monitor for all playback state,
 * and speak, pause and resume wake the player with notifyAll. Listener callbacks come from the
 * calling threads and from the player thread.
 */
package com.baidu.speechsynthesizer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.baidu.speechsynthesizer.a.SynthesizerConfig;
import com.baidu.speechsynthesizer.b.ErrorReporter;
import com.baidu.speechsynthesizer.b.RequestCallback;
import com.baidu.speechsynthesizer.b.Response;
import com.baidu.speechsynthesizer.c.RequestManager;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.TokenManager;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * 语音合成器：请求管理类取回分段音频，播放线程解码并播放
 */
public class SpeechSynthesizer implements RequestCallback {
    private Context context;
    private SpeechSynthesizerListener listener;
    private SynthesizerConfig config = new SynthesizerConfig();
    private RequestManager requestManager;
    /**
     * 调度线程的 handler；以下会话状态只在调度线程上改动
     */
    private volatile Handler handler;
    /**
     * A new random sn is made for each session; onResponse drops any response whose sn no longer
     * matches it.
     */
    private String sn;
    private String text = "";
    /**
     * Session number copied from playing when the session's requests start, and stamped on every
     * segment queued for that session.
     */
    private int receiving;
    /**
     * Indexes already received in this session, stored as absolute values; nextIndex skips them.
     */
    private Set<Integer> received = new HashSet<Integer>();
    /**
     * 待播放的分段；播放状态由它加锁
     */
    private final LinkedList<Segment> queue = new LinkedList<Segment>();
    /**
     * Counts speak calls; a segment whose session differs from this value has been superseded.
     */
    private int playing;
    private boolean paused;
    /**
     * Set to false by speak and back to true only when the current session's last segment has
     * played. speak reports onCancel while it is still false. It starts true, so the first speak
     * cancels nothing.
     */
    private boolean played = true;
    /**
     * Created by the first speak and then reused for every later session.
     */
    private Thread player;

    public SpeechSynthesizer(Context context, String holder, SpeechSynthesizerListener listener) {
        this.context = context;
        this.listener = listener;
        this.requestManager = new RequestManager(context, config, this, new ErrorReporter(listener));
    }

    public void setApiKey(String apiKey, String secretKey) {
        TokenManager.getInstance(context).setKeys(apiKey, secretKey);
    }

    public void setParam(String key, String value) {
        config.getParams().put(key, value);
    }

    /**
     * 放弃正在朗读的内容，朗读新的文本；之前的暂停不再生效
     */
    public void speak(final String text) {
        boolean cancelled;
        final int session;
        synchronized (queue) {
            cancelled = !played;
            played = false;
            session = ++playing;
            // Clearing the queue and notifying wakes a player that is waiting or paused. awaitTurn
            // then sees the new session and stops the segment that was playing.
            queue.clear();
            paused = false;
            queue.notifyAll();
            if (player == null) {
                player = new Player();
                player.start();
            }
        }
        if (cancelled) {
            listener.onCancel(this);
        }
        listener.onStartWorking(this);
        Runnable start = new Runnable() {
            @Override
            public void run() {
                sn = UUID.randomUUID().toString();
                SpeechSynthesizer.this.text = text;
                receiving = session;
                received.clear();
                requestManager.reset();
                requestManager.setText(text);
                requestManager.requestNext();
            }
        };
        // 请求管理类的列表属于调度线程，调度线程启动后在它上面重置
        if (handler == null) {
            // Until setHandler has supplied a handler, the session starts on the calling thread.
            start.run();
        } else {
            handler.post(start);
        }
    }

    public void pause() {
        synchronized (queue) {
            paused = true;
        }
        listener.onSpeechPause(this);
    }

    public void resume() {
        synchronized (queue) {
            paused = false;
            queue.notifyAll();
        }
        listener.onSpeechResume(this);
    }

    @Override
    public Integer nextIndex(Set<Integer> pendingIndexes) {
        // Returns the lowest positive index that is neither received nor pending. For example,
        // with 1 and 3 received and 2 pending, the result is 4.
        int index = 1;
        while (received.contains(index) || pendingIndexes.contains(index)) {
            index++;
        }
        return index;
    }

    @Override
    public String getSn() {
        return sn;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(Response response) {
        if (!response.sn.equals(sn)) {
            return; // 已被新的朗读取代
        }
        // A negative idx marks the last segment: idx -3 is recorded as 3 and sets last.
        boolean last = response.idx < 0;
        received.add(Math.abs(response.idx));
        listener.onNewDataArrive(this, response.audio, last);
        listener.onBufferProgressChanged(this, response.percent);
        synchronized (queue) {
            // Progress is the character position reached: 40 percent of a 250-character text gives
            // 250 * 40 / 100 = 100.
            queue.add(new Segment(receiving, response.audio, text.length() * response.percent / 100, last));
            queue.notifyAll();
        }
        if (last) {
            listener.onSynthesizeFinish(this);
        } else {
            // Message 1 asks the dispatcher for the next segment; after the last segment no
            // further request is made.
            handler.sendEmptyMessage(1);
        }
    }

    private static class Segment {
        int session;
        byte[] audio;
        int progress;
        boolean last;

        Segment(int session, byte[] audio, int progress, boolean last) {
            this.session = session;
            this.audio = audio;
            this.progress = progress;
            this.last = last;
        }
    }

    /**
     * 播放线程：逐帧解码 MP3，写入 AudioTrack
     */
    private class Player extends Thread {
        private AudioTrack track;
        private int started;

        Player() {
            super("SpeechPlayer");
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Segment segment;
                    synchronized (queue) {
                        while (queue.isEmpty()) {
                            queue.wait();
                        }
                        segment = queue.removeFirst();
                    }
                    // Fires once per session, on the first segment the player takes from it.
                    if (segment.session != started) {
                        started = segment.session;
                        listener.onSpeechStart(SpeechSynthesizer.this);
                    }
                    play(segment);
                    synchronized (queue) {
                        // A segment superseded while it played gets no progress or finish
                        // callback, and played keeps the value speak gave it.
                        if (segment.session != playing) {
                            continue;
                        }
                        played = segment.last;
                    }
                    listener.onSpeechProgressChanged(SpeechSynthesizer.this, segment.progress);
                    if (segment.last) {
                        listener.onSpeechFinish(SpeechSynthesizer.this);
                    }
                }
            } catch (InterruptedException e) {
                SpeechLogger.logW("player interrupted");
            }
        }

        private void play(Segment segment) throws InterruptedException {
            try {
                Bitstream bitstream = new Bitstream(new ByteArrayInputStream(segment.audio));
                Decoder decoder = new Decoder();
                Header header;
                // awaitTurn runs before each frame, so a pause or a new speak takes effect between
                // frames.
                while ((header = bitstream.readFrame()) != null && awaitTurn(segment)) {
                    SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    short[] buffer = samples.getBuffer();
                    // getBufferLength counts 16-bit samples, so the byte array is twice as long.
                    byte[] pcm = new byte[samples.getBufferLength() * 2];
                    for (int i = 0; i < pcm.length / 2; i++) {
                        // Each sample is written little-endian, low byte first: 0x1234 becomes
                        // 0x34, 0x12.
                        pcm[2 * i] = (byte) buffer[i];
                        pcm[2 * i + 1] = (byte) (buffer[i] >> 8);
                    }
                    trackFor(samples.getSampleFrequency(), samples.getChannelCount()).write(pcm, 0, pcm.length);
                    bitstream.closeFrame();
                }
            } catch (JavaLayerException e) {
                // A segment that fails to decode is logged and abandoned; run still treats it as
                // played and reports its progress.
                SpeechLogger.logE("bad audio: " + e);
            }
        }

        /**
         * 暂停时等待；本分段已被新的朗读取代时为 false
         */
        private boolean awaitTurn(Segment segment) throws InterruptedException {
            synchronized (queue) {
                // The track is paused while waiting so that its buffered audio stops too, and
                // restarted afterwards. Both resume and a new speak clear paused, so either one
                // ends the wait.
                if (paused) {
                    if (track != null) track.pause();
                    while (paused) {
                        queue.wait();
                    }
                    if (track != null) track.play();
                }
                // Returning false ends play's frame loop for a superseded segment.
                return segment.session == playing;
            }
        }

        private AudioTrack trackFor(int sampleRate, int channels) {
            // A track is reused until the sample rate or channel count changes. At that point the
            // old track is released and a new one is built with the minimum buffer size for the
            // new format.
            if (track == null || track.getSampleRate() != sampleRate || track.getChannelCount() != channels) {
                if (track != null) track.release();
                int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                // Started at once, so data written in stream mode plays as it arrives.
                track.play();
            }
            return track;
        }
    }
}
