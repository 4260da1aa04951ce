/*
 * Turns a received byte buffer into a list of objects of a given class. ParseReceiveData skips the
 * 10-byte header, then fills one new instance per pass by walking the names from getFieldNames
 * alongside the codes in typArray, writing each field through reflection. setValue and both
 * setString overloads return the bytes they consumed, which advances the shared offset. Plain
 * codes decode little-endian values, and codes flagged with 0x80 decode big-endian ones.
 */
package com.galsavo.remote.utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 接收数据的解析工具类。
 */
public class ReceiveDataUtils {

    // 序列化的类需要实现这个接口,用于存放成员名称的数组
    public interface SerializeFieldName {
        /**
         * The names must come in wire order, one for each entry of typArray. ParseReceiveData
         * looks this method up by name as a public method.
         */
        public String[] getFieldNames();
    }

    // 反序列化接收到的数据(跳过10字节的头部)。typArray的低8位为字节数(0x80表示大端),低8位为0时为字符串类型
    public static <T> ArrayList<T> ParseReceiveData(byte[] rcvData, Class<T> cls, int[] typArray) {
        ArrayList<T> result = new ArrayList<T>();
        int offset = 10;
        try {
            // This first instance serves only to read the name list. cls needs an accessible
            // no-argument constructor, or the catch returns an empty list.
            T tmpObj = cls.newInstance();
            String[] flds = (String[]) (cls.getMethod("getFieldNames").invoke(tmpObj));
            // Each pass builds one record, and the loop ends once offset reaches the buffer end.
            // If a read runs past the end partway through a record, the exception drops that
            // record and returns the records parsed so far.
            for (; offset < rcvData.length;) {
                tmpObj = cls.newInstance();
                for (int i = 0; i < flds.length; i++) { 
                    if ((typArray[i] & 0xFF) == 0) {
                        if (typArray[i] == 0)// 字符串类型,上一个成员存放字符串长度
                        {
                            // The length comes from the previous field, already filled in this
                            // pass, so a first field cannot use this code.
                            offset += setString(rcvData, offset, cls.getDeclaredField(flds[i - 1]), cls.getDeclaredField(flds[i]),
                                    tmpObj);
                        } else // 字符串类型,长度存放在高位
                        {
                            // This is a fixed-size string: code 0x1400, for example, shifts down
                            // to a length of 20 bytes.
                            offset += setString(rcvData, offset, typArray[i] >>> 8, cls.getDeclaredField(flds[i]), tmpObj);
                        }
                    } else // 其余整型
                    {
                        // For example, 0x84 reads a big-endian int and advances 4 bytes, while
                        // 0x04 reads a little-endian one.
                        offset += setValue(rcvData, offset, typArray[i], cls.getDeclaredField(flds[i]), tmpObj);
                    }
                }
                result.add(tmpObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static <T> int setValue(byte[] recvData, int startPos, int bytesCount, Field fld, T target) {
        try {
            fld.setAccessible(true);
            switch (bytesCount) {
            case 0x01 :
                fld.setByte(target, recvData[startPos]);
                break;
            case 0x02 :
                fld.setShort(target, ReceiveDataUtils.bytesToShort(recvData, startPos));
                break;
            case 0x04 :
                fld.setInt(target, bytesToInt(recvData, startPos));
                break;
            case 0x08 :
                fld.setLong(target, bytesToSmlStartLong(recvData, startPos));
                break;
            case 0x88 :
                fld.setLong(target, bytesToLong(recvData, startPos));
                break;
            case 0x82 :
                fld.setShort(target, bytesToBigStartShort(recvData, startPos));
                break; 
            case 0x84 :
                fld.setInt(target, bytesToBigStartInt(recvData, startPos));
                break; 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The low nibble is the byte count, so 0x88 advances 8. A code matching no case still
        // advances by its low nibble but leaves the field unset.
        return bytesCount & 0x0F;
    }

    private static <T> int setString(byte[] recvData, int startPos, Field lenFld, Field fld, T target) {
        int length = 0;
        fld.setAccessible(true);
        lenFld.setAccessible(true);
        try {
            length = lenFld.getInt(target);
            // A length outside the remaining bytes leaves the field unset and consumes everything
            // left, which ends the outer loop. For example, length 50 with 30 bytes left returns
            // 30.
            if (length < 0 || length > recvData.length - startPos) {
                return Math.max(recvData.length - startPos, 0);
            }
            fld.set(target, bytesToStr(recvData, startPos, length));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    private static <T> int setString(byte[] recvData, int startPos, int bytesCount, Field fld, T target) {
        try {
            fld.setAccessible(true); 
            fld.set(target, bytesToStr(recvData, startPos, bytesCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesCount;
    }

    /**
     * @Description 字节数组到short的转换.
     * @param b 字节数组。
     * @param offset 字节数组的偏移量。
     * @return short 类型数字。
     */
    public static short bytesToShort(byte[] b, int offset) {
        int s = 0;
        s = b[offset + 0] & 0xFF;
        // The high byte keeps its sign, so the bytes 0x34, 0xFF give 0xFF34, which is -204.
        s |= b[offset + 1] << 8;
        return (short) s;
    }

    private static short bytesToBigStartShort(byte[] b, int offset) {
        int s = 0;
        s = b[offset] << 8;
        s |= b[offset + 1] & 0xFF;
        return (short) s;
    }

    /**
     * @Description 字节数组到int的转换
     * @param b 字节数组。
     * @param offset 字节数组的偏移量
     * @return int 数字
     */
    public static int bytesToInt(byte[] b, int offset) { 
        int value = 0;
        // Shifting left 24 and then unsigned right keeps each byte free of sign extension. The
        // bytes 01 02 03 04 give 0x04030201.
        value = (b[offset + 0] << 24) >>> 24;
        value |= (b[offset + 1] << 24) >>> 16;
        value |= (b[offset + 2] << 24) >>> 8;
        value |= (b[offset + 3] << 24);
        return value;
    }

    private static int bytesToBigStartInt(byte[] b, int offset) {
        int value = 0;
        // Here b[offset] is the most significant byte, so 01 02 03 04 give 0x01020304.
        value = (b[offset + 3] << 24) >>> 24;
        value |= (b[offset + 2] << 24) >>> 16;
        value |= (b[offset + 1] << 24) >>> 8;
        value |= (b[offset] << 24);
        return value;
    }

    private static long bytesToLong(byte[] src, int offset) {
        long high = bytesToBigStartInt(src, offset);
        // The mask stops the sign of the low half from filling the upper 32 bits when the halves
        // are OR-ed.
        long low = bytesToBigStartInt(src, offset + 4) & 0xFFFFFFFFL; 
        return (high << 32) | low;
    }

    private static long bytesToSmlStartLong(byte[] src, int offset) {
        long high = bytesToInt(src, offset + 4);
        long low = bytesToInt(src, offset) & 0xFFFFFFFFL;
        return (high << 32) | low; 
    }

    private static String bytesToStr(byte[] src, int offset, int length) {
        try {
            // copyOfRange pads with zero bytes when offset + length passes the array end. The
            // fixed-length string path can therefore yield trailing NUL characters instead of
            // failing.
            return new String(Arrays.copyOfRange(src, offset, offset + length), "UTF-8");
        } catch (UnsupportedEncodingException e) { 
        } 
        return null;
    }
}
