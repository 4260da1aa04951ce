/*
 * Builds outgoing packets as byte arrays. A packet made by ParseSendData starts with the 10-byte
 * header from headData: the length past the first four bytes, then the type, both little-endian,
 * then four zero bytes. ParseSendData takes a list of {type name, value} pairs, sizes the buffer
 * in one pass and encodes each value in a second pass. It uses dataToBytes for numbers and UTF-8
 * for strings, and instantToParams and pacString build such pairs. sendLogonInfo lays out a fixed
 * 88-byte login record by hand.
 */
package com.galsavo.remote.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galsavo.remote.App;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 客户端所有发送数据，在些类里边进行处理。定义的发送的数据都只写这个类级别。
 */

public class SendDataUtils {

    /**
     * 返回头部数据10字节是固定的
     * */
    private static byte[] headData(int length,short type){
        byte[] ret = new byte[10];
        byte[] len = dataToBytes(length,Integer.class);
        byte[] typeByte = dataToBytes(type,Short.class);

        // The length goes to bytes 0-3 and the type to bytes 4-5, and bytes 6-9 stay zero.
        writeByteArray(ret,0,len);
        writeByteArray(ret,4,typeByte);

        return ret;
    }

    public static byte[] sendLogonInfo(String userName,String password){
        //有时间在考虑往代码容量小的传输方式写
        int length = 88;
        // The record is 10 header bytes, three 20-byte fields and one 18-byte field, which exactly
        // fills 88 bytes. Its header carries 84 as the length, that is 88 minus the four length
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        String baseMac = "";

        WifiManager wifi = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        baseMac = info.getMacAddress();
        baseMac = baseMac.replace(':','-');

        try {
            // These fields are encoded as GBK, whereas ParseSendData uses UTF-8.
            byte[] userNameByte = userName.getBytes("GBK");
            byte[] passwordBytes = password.getBytes("GBK");
            byte[] baseMacEncode = "android-n7100".getBytes("GBK");
            //HardDiskSign
            byte[] HardDiskSign= "".getBytes("GBK");
            byte[] EncryptData = "".getBytes("GBK");
            byte[] tmp = new byte[128];

            //b1
            buffer.put(new byte[]{(byte)84,0x00,0x00,0x00,(byte)10,0x01,0x00,0x00,0x00,0x00});
            //userName
            Arrays.fill(tmp,(byte)0x00);
            // Each value is zero-padded in tmp and only its first 20 bytes are written, so longer
            // input is cut. Input over 128 bytes makes arraycopy throw an exception that the
            // IOException catch does not handle.
            System.arraycopy(userNameByte,0,tmp,0,userNameByte.length);
            buffer.put(tmp,0,20);
            //passwordDecord

            Arrays.fill(tmp,(byte)0x00);
            System.arraycopy(passwordBytes,0,tmp,0,passwordBytes.length);
            buffer.put(tmp,0,20);
            //cpuId
            Arrays.fill(tmp,(byte)0x00);
            buffer.put(tmp,0,20);
            //baseMacEncode
            Arrays.fill(tmp,(byte)0x00);
            System.arraycopy(baseMacEncode,0,tmp,0,baseMacEncode.length);
            buffer.put(tmp,0,18);

            return buffer.array();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解析客户端发送的数据的方法
     *
     * @param data 传入的格式是{"类型","参数"}
     * @Return 返回的是转换好的字节码数据
     */
    public static byte[] ParseSendData(List<String[]> data,short type) {
        byte[] result;
        // The count starts at 10 to reserve the header. Type names other than the five checked add
        // nothing to the size.
        int count = 10;
        try {
            //获取数组的长度信息，单位是字节，便于初始化byte数组
            for (String[] bodyData : data) {
                if (bodyData[0].equals("Byte")) {
                    count += 1;
                } else if (bodyData[0].equals("Short")) {
                    count += 2;
                } else if (bodyData[0].equals("Integer")) {
                    count += 4;
                } else if (bodyData[0].equals("Long")) {
                    count += 8;
                } else if (bodyData[0].equals("String")) {
                    count += bodyData[1].getBytes("UTF-8").length;
                }
            }
            //根据长度信息初始化结果
            byte[] srcByte = new byte[count];

            //head数据
            byte[] head = headData(srcByte.length - 4,type);
            // The header length leaves out the four length bytes. For example, a Short plus an
            // Integer body makes 16 bytes, so 12 is written.
            srcByte = writeByteArray(srcByte,0,head);

            //body数据
            count = 10;
            for(int i = 0;i < data.size();i++){
                String[] tmp = data.get(i);
                // tmp[0] must be a java.lang class name. An unknown name throws, and the whole
                // method returns null.
                Class clazz = Class.forName("java.lang." + tmp[0]);
                byte[] bodyByte;
                // 定义一个byte字节，用于转换后的字节
                if (tmp[0].equals("Byte")) {
                    // Byte.decode accepts decimal, hex and octal forms and throws for values
                    // outside -128..127, which also leads to a null result.
                    srcByte[count] = Byte.decode(tmp[1]).byteValue();
                    count += 1;
                } else {
                    if (!tmp[0].equals("String")) {
                        // 调用本类的一个private方法，使用反射对，包装类中的decode方法进行字符串转型到数字类型。
                        Object value = newInstanceByString(tmp[1], clazz);
                        //再调用本类的另一个private方法，根据类型调用相应的转换为比特流的方法
                        bodyByte = dataToBytes(value, clazz);
                    } else {
                        // 定义一个byte字节，用于转换后的字节，字符串的普通转换
                        bodyByte = strToBytes(tmp[1]);
                    }
                    srcByte = writeByteArray(srcByte,count,bodyByte);
                    count += bodyByte.length;
                }
            }

            result = srcByte;

        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * @param obj 将要发送的指令对象
     * @param clazz 指令对象的类
     * @Description 将指令对象的各个字段转换为{"类型","参数"}格式的参数列表。
     */
    public static <T> ArrayList<String[]> instantToParams(T obj, Class<T> clazz) {
        ArrayList<String[]> result = new ArrayList<>();

        Field[] flds = clazz.getDeclaredFields();

        try {
            for (Field fld : flds) {
                fld.setAccessible(true);
                // Each declared field becomes {simple type name, toString value}. A null field
                // value throws, and the list gathered up to that point is returned.
                result.add(pacString(fld.getType().getSimpleName(), fld.get(obj).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 在将此类型的对象转化为字节码的时候，需要先根据字符串创建数字类型，然后去调用dataToBytes方法进行转化。
     * */
    private static <T> T newInstanceByString(String param, Class<T> clazz) {
        Object tmp;
        T result = null;
        try {
            // Calls the wrapper's static decode, e.g. Integer.decode("0x10") gives 16. A failure
            // yields null, which makes dataToBytes return null and ParseSendData return null.
            tmp = (clazz.getMethod("decode", String.class)).invoke(null, param);// decode为静态方法，调用对象传null
            result = (T) tmp;// 返回解析得到的实例
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 连接数组
    public   static <T> T[] copyArray(final T[] first, final T[]... rest) {
        // Joins the arrays in argument order into one array of the first array's runtime type.
        // Lengths 2, 3 and 1 give 6 elements.
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        final T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    //写byte数组到另一个数组
    public static byte[] writeByteArray(byte[] src,int start, byte[] data) {
        // The data is written into src in place and the same src is returned. src must hold start
        // + data.length bytes, or the loop throws.
        for (int i = start; i < (data.length + start); i++) {
            src[i] = data[i - start];
        }
        return src;
    }

    public static<T> byte[] dataToBytes(T data, Class<T> clazz) {
        try {
            // Only Short, Integer and Long are encoded, all little-endian, so Integer 0x01020304
            // gives 04 03 02 01. Any other class returns null.
            if(clazz.getSimpleName().equals("Short")){
                Short d = (Short)(clazz.getMethod("shortValue").invoke(data));
                byte[] bytes = new byte[2];
                bytes[0] = (byte) (d & 0xff);// 最低位
                bytes[1] = (byte) (d >>> 8);
                return bytes;
            } else if (clazz.getSimpleName().equals("Integer")){
                int d = (int) (clazz.getMethod("intValue").invoke(data));
                byte[] bytes = new byte[4];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) (d>>>(8*i)); //小端序，低位在前
                }
                return bytes;
            } else if (clazz.getSimpleName().equals("Long")){
                long d = (long) (clazz.getMethod("longValue").invoke(data));
                byte[] b = new byte[8];
                for (int i = 0; i < b.length; i++) {
                    int offset = i * 8; //小端序，低位在前
                    b[i] = (byte) ((d >>> offset) & 0xFF);
                }
                return b;
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        return null;
    }
    //String类型的转换
    private static byte[] strToBytes(String data){
        byte[] result;
        try {
            result = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }
    //构建参数的方法，可以使用字段列表的构建，也可以使用参数可变的构建
    public static String[] pacString(String... args){
        // Returns the varargs array itself, so pacString("Integer", "5") gives one pair as
        // ParseSendData expects.
        return args;
    }
}
