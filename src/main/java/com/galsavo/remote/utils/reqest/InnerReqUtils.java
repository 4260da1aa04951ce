/*
 * Builds fixed-size request packets: a login string becomes a 20-byte body placed after a 10-byte
 * header, giving 30 bytes.
 */
package com.galsavo.remote.utils.reqest;

import java.util.Arrays;

public class InnerReqUtils {

    // 获取正文数据
    public static byte[] getBodyData(String login) {
        // Encodes with the platform default charset, then truncates to 20 bytes or pads with
        // zeros.
        return Arrays.copyOf(login.getBytes(), 0x14);
    }

    // 追加正文
    public static byte[] addArray(byte[] header_10, byte[] content_20) {
        // byte数组（30）
        byte[] next = Arrays.copyOf(header_10, 0x1e);           // 合计 30 个字节
        // 通过arraycopy追加
        System.arraycopy(content_20, 0, next, 0xa, 0x14);
        // 返回30个字节
        return next;
    }
}
