/*
 * Integer state codes for login and connection progress, all in the 0x1000 range. The three
 * connect codes share the low hex digit 5 and differ only in the second digit: 0x1005, 0x1015 and
 * 0x1025.
 */
package com.galsavo.remote.constans;

public class ConstValue {
	
	/** 未登录 */
	public final static int TMPSTATE_UNLOGIN = 0x1000;
	/** 登录申请 */
	public final static int TMPSTATE_APPLY = 0x1001;
	/** 虚拟机关机 */
	public final static int TMPSTATE_POWEROFF = 0x1002;
	/** 登录成功 */
	public final static int TMPSTATE_LOGIN_SUCCESS = 0x1003;
	/** 登录失败 */
	public final static int TMPSTATE_LOGIN_FAILED = 0x1004;
	/** 开始连接虚拟主机 */
	public final static int TMPSTATE_CONNECTING = 0x1005;
	/** 连接虚拟主机失败 */
	public final static int TMPSTATE_CONN_FAILED = 0x1015;
	/** 连接虚拟主机成功 */
	public final static int TMPSTATE_CONN_SUCCESS = 0x1025;
	
}
