/*
 * Pairs an error code with its description for SpeechSynthesizerListener.onError; both fields are
 * public and mutable.
 */
package com.baidu.speechsynthesizer.publicutility;

/**
 * 错误码及其描述
 */
public class SpeechError {
    public int errorCode;
    public String errorDescription;

    public SpeechError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }
}
