package com.baidu.speechsynthesizer.b;

/**
 * 服务器的一个响应
 */
public class b {
    /** idx，最后一个分段为负数 */
    public int a;
    /** 音频数据 */
    public byte[] b;
    /** percent */
    public int c;
    /** sn */
    public String d;
    /** err_no */
    public int e;
    /** err_msg */
    public String f;
}
