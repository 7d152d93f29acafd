package com.baidu.speechsynthesizer.utility;

import java.util.Arrays;

/**
 * 字节数组工具
 */
public class a {
    /**
     * pattern 在 data 中从 from 起第一次出现的位置，没有则为 -1
     */
    public static int a(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * data 中 from 到 to 之间的字节
     */
    public static byte[] a(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
