/*
 * Class holding a single string constant, a portal login URL.
 */
package com.galsavo.remote.constans;

public class UrlContans 
{
	
	/** 启动页登录地址 */
	public static final String URL_LOGIN_UI = "http://cloudapp-portal.example/app/#Login";
}
