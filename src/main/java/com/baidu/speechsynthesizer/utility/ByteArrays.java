/*
 * Brute-force search that compares the pattern at each start position in turn.
 */
package com.baidu.speechsynthesizer.utility;

/**
 * 字节数组工具
 */
public class ByteArrays {
    /**
     * pattern 在 data 中从 from 起第一次出现的位置，没有则为 -1
     */
    public static int indexOf(byte[] data, byte[] pattern, int from) {
        // A negative from starts at 0. The bound stops before the pattern would run past the end,
        // so an empty pattern matches at max(from, 0) when that is within data.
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
}
