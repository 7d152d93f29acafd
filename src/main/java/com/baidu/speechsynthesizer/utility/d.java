package com.baidu.speechsynthesizer.utility;

/**
 * 服务器地址，可由系统属性 speechsynthesizer.server 指定
 */
public class d {
    private static final String SERVER = System.getProperty("speechsynthesizer.server", "http://localhost:8080");
    /** 合成服务 */
    public static String a = SERVER + "/text2audio";
    /** 令牌服务 */
    public static String b = SERVER + "/oauth/2.0/token";
}
