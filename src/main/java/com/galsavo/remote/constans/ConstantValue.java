/*
 * Shared integer and string constants. They cover view identifiers in the 0x2000 and 0x3000
 * ranges, two direction flags, receive size codes and, per protocol number, arrays built from
 * those codes. The rest are type-name strings, the charset name and two download URLs.
 */
package com.galsavo.remote.constans;

public class ConstantValue {
	/** 网盘视图 */
	public static final int CLOUD_VIEW = 0x3010;
	/** 本地文件视图 */
	public static final int LOCAL_VIEW = 0x3020;
	/** 上传下载管理视图 */
	public static final int UPDOWNLOAD_VIEW = 0x3030;
	/** 回收站视图 */
	public static final int RECYCLE_BIN_VIEW = 0x3040;
	
	/** 热门增值博客 **/
	public static final int ETP_HOT_VIEW = 0x2010;
	/** 最新增值博客 **/
	public static final int ETP_NEWEST_VIEW = 0x2020;
	/** 增值博客分类 **/
	public static final int ETP_CATEGORY_VIEW = 0x2040;
	/** 增值博客排行榜 **/
	public static final int ETP_RANK_VIEW = 0x2030;
	
	public static final int DIRECTION_SML = 0;
	public static final int DIRECTION_BIG = 1;
	
	//protocol size
	public static final int RECEIVE_STR = 0;
	/**
	 * These codes equal the width in bytes of a Java byte, short, int and long, while RECEIVE_STR
	 * uses 0.
	 */
	public static final int RECEIVE_BYTE = 1;
	public static final int RECEIVE_SHORT = 2;
	public static final int RECEIVE_INT = 4;
	public static final int RECEIVE_LONG = 8;
	/**
	 * 10*256 = 2560 = 0x0A00, so the low byte is 0, the same as RECEIVE_STR, and the second byte
	 * holds 10.
	 */
	public static final int RECEIVE_STR_10 = 10*256;
	/**
	 * Sets bit 128 on top of the size: 128 | 2 = 130 here, and 128 | 4 = 132 on the next line.
	 */
	public static final int RECEIVE_BIGSTART_SHORT = 128 | RECEIVE_SHORT;
 	public static final int RECEIVE_BIGSTART_INT = 128 | RECEIVE_INT;
	/**
	 * Written as a literal, but 136 equals 128 | RECEIVE_LONG.
	 */
	public static final int RECEIVE_SMLSTART_LONG = 136;
	/**
	 * Every entry in these arrays is one of the codes above: 136, 130, 1, 2, 4, 0 or
	 * RECEIVE_STR_10. PROTOCOL_245 matches PROTOCOL_259 entry for entry, and PROTOCOL_247 matches
	 * PROTOCOL_249.
	 */
	public static final int[] PROTOCOL_216 = {136,1,4,0,136,4,0,130,1};  // 40*5+4+8*2+16*2+1   null
	public static final int[] PROTOCOL_237 = {136,136,4,0};               // 4*5+32+4 盒子查询返回
	public static final int[] PROTOCOL_258 = {1,4,0,4,0};              //1*2+4*3
	public static final int[] PROTOCOL_259 = {136,4,0,136,4,0,130,1};  //40*5+8*3+16  disconnect 
	public static final int[] PROTOCOL_245 = {136,4,0,136,4,0,130,1};
	public static final int[] PROTOCOL_249 = {136,1,4,0, 136,4,0, 2,1};
	public static final int[] PROTOCOL_247 = {136,1,4,0, 136,4,0, 2,1};
	public static final int[] PROTOCOL_251 = {136,1,4,0, 136};
	public static final int[] PROTOCOL_218 = {4,0,2,1, 4,0,4,0,4,0,RECEIVE_STR_10 };
	public static final int[] PROTOCOL_263 = {4,0,4,0,4,0,4,0,4,0,4,0};
	
	//协议类型
	public static final String TYPE_BYTE = "Byte";
	public static final String TYPE_SHORT = "Short";
	public static final String TYPE_INTEGER = "Integer";
	public static final String TYPE_LONG = "Long";
	public static final String TYPE_STRING = "String";
	public static final String TYPE_STRING_10 = "String10";
	public static final String TYPE_STRING_20 = "String20";
	
	//编码方式
	public static final String CHARSET = "UTF-8";
	public static final String DOWNLOAD_URL = "http://downloads.example:86/Demo/Android/go-cloud.apk";
	public static final String UPDATE_URL = "http://downloads.example:86/Demo/Android/update.html";
	
}
