/*
 * Callbacks through which SpeechSynthesizer reports a reading session: work starting, each segment
 * arriving, playback starting, progressing, pausing, resuming and finishing, errors passed on by
 * ErrorReporter, and the cancelling of an unfinished reading.
 */
package com.baidu.speechsynthesizer;

import com.baidu.speechsynthesizer.publicutility.SpeechError;

/**
 * 合成器的回调
 */
public interface SpeechSynthesizerListener {
    void onStartWorking(SpeechSynthesizer speechSynthesizer);

    void onSpeechStart(SpeechSynthesizer speechSynthesizer);

    void onSpeechResume(SpeechSynthesizer speechSynthesizer);

    /**
     * progress is a character position in the text, while onBufferProgressChanged receives the
     * response's raw percent.
     */
    void onSpeechProgressChanged(SpeechSynthesizer speechSynthesizer, int progress);

    void onSpeechPause(SpeechSynthesizer speechSynthesizer);

    void onSynthesizeFinish(SpeechSynthesizer speechSynthesizer);

    void onSpeechFinish(SpeechSynthesizer speechSynthesizer);

    void onNewDataArrive(SpeechSynthesizer speechSynthesizer, byte[] audioData, boolean isLastData);

    void onError(SpeechSynthesizer speechSynthesizer, SpeechError speechError);

    void onBufferProgressChanged(SpeechSynthesizer speechSynthesizer, int progress);

    void onCancel(SpeechSynthesizer speechSynthesizer);
}
