/*
 * Plain data holder of nine public string fields, with no methods or logic.
 */
package com.galsavo.remote.bean;

public class PubProductItemData {
	public String produserid; 
	public String acctid; 
	public String pordservid; 
	public String host; 
	public String prodid; 
	public String uid; 
	public String name; 
	public String key; 
	public String web_api_server; 
}
