/*
 * One server reply for a segment: audio, buffered percent, session sn and error fields.
 */
package com.baidu.speechsynthesizer.b;

/**
 * 服务器的一个响应
 */
public class Response {
    /** idx，最后一个分段为负数 */
    public int idx;
    public byte[] audio;
    public int percent;
    public String sn;
    public int errNo;
    public String errMsg;
}
