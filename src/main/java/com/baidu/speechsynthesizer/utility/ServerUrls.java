/*
 * The base address is read once, when the class loads, so the property must be set before first
 * use. The two public fields can also be overwritten directly, as the tests do.
 */
package com.baidu.speechsynthesizer.utility;

/**
 * 服务器地址，可由系统属性 speechsynthesizer.server 指定
 */
public class ServerUrls {
    private static final String SERVER = System.getProperty("speechsynthesizer.server", "http://localhost:8080");
    /** 合成服务 */
    public static String synthesisUrl = SERVER + "/text2audio";
    /** 令牌服务 */
    public static String tokenUrl = SERVER + "/oauth/2.0/token";
}
