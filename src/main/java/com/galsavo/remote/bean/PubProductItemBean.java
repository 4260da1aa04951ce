/*
 * Plain data holder with four public string fields and no behavior.
 */
package com.galsavo.remote.bean;

public class PubProductItemBean {
	public String host; 
	public String code; 
	public String browserid; 
	public String isOpen;
}
