/*
 * Wraps one PubProductItemData together with a state string, a message and an integer result.
 */
package com.galsavo.remote.bean;

public class PubProductItemResult {

	public PubProductItemData Data;
	public String State;
	public String Msg;
	public int Result;
}
