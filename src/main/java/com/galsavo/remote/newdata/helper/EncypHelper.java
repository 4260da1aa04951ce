/*
 * Derives a 16-character lowercase token from a secret and a salt through MD5, two Base64 passes
 * and an interleaving shuffle; also makes random 16-character hex strings.
 */
package com.galsavo.remote.newdata.helper;

import Decoder.BASE64Encoder;

import com.galsavo.remote.utils.MD5Utils;

import java.util.UUID;

/**
 * 用户口令加密工具
 */
public class EncypHelper {

    /**
     * 用户口令哈希：
     *    1.MD5(SWAP(M + salt_32)) 转大写
     *    2.SWAP(salt_32 + BASE64_Encode(上一步结果))
     *    3.BASE64_Encode 后转小写，取前16位
     */
    public static String hash(String M ,String salt_32) {

        // The shuffle runs on secret plus salt before hashing, and the MD5 hex is uppercased.
        String MD5Pwd =MD5Utils.MD5Encode( disruptStrOrder(M+salt_32),"utf-8").toUpperCase();

        // The salt is prepended to the Base64 of the uppercase MD5 text, then that whole string is
        // shuffled again.
        String B64 = disruptStrOrder(salt_32+ new BASE64Encoder().encode(MD5Pwd.getBytes())) ;

        // The final Base64 is lowercased and cut to its first 16 characters.
        return  new BASE64Encoder().encode(B64.getBytes()).toLowerCase().substring(0, 16).toLowerCase();

    }

    /**
     * 字符串交换 ABCDE DE -> ADBEC
     * @param target
     * @return
     */
    private static String disruptStrOrder(String target){

        // Null or whitespace-only input returns null rather than a shuffled string.
        if (target == null || target.trim().length() == 0){
            return null;
        }

        int size = target.length();
        int stepSize = size / 2;
        // For odd lengths the left half takes the extra character. Even example: "ABCD" splits
        // into AB and CD and interleaves to "ACBD".
        int leftOffset = size % 2 == 0 ? 0 :1;

        //直接两段
        char[]  left = new char[stepSize+leftOffset];
        char[]  right = new char[stepSize];
        char[]  target_char = target.toCharArray();

        System.arraycopy(target_char, 0, left, 0, stepSize + leftOffset);
        System.arraycopy(target_char, stepSize + leftOffset, right, 0, stepSize);

        int recordLeft = 0 ;
        int recordRight = 0 ;

        for (int index = 0  ;index <size; index++){
            if (index %2 ==0 ){ //偶数
                target_char[index] = left[recordLeft] ;
                recordLeft++;
            }else { //奇数
                target_char[index] = right[recordRight];
                recordRight++ ;
            }
        }

        return new String(target_char);
    }


    /**
     * A UUID without dashes is 32 hex characters; only the first 16 are returned.
     */
    public static String getRandom(){
        String random = UUID.randomUUID().toString();
        random = random.replaceAll("-", "");
        return random.substring(0,16);
    }

}
