/*
 * Watches incoming SMS broadcasts for messages whose body contains a fixed marker text and pulls
 * the first run of digits out of each match. For every match it posts SMS_RECY to the Handler
 * given at construction, with a bundle holding whether digits were found, the digits and the
 * minute of the message timestamp. getMessagesFromIntent builds the messages from the broadcast's
 * PDUs, and getCodeByString does the digit search.
 */
package com.galsavo.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SMSReceiver extends BroadcastReceiver{
	public static final int SMS_RECY = 0x0201;
	private Handler m_handler;
	public static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";  
	public ArrayList<String> body = new ArrayList<String>();
	/**
	 * Only the handler is kept; with a null handler, onReceive posts nothing.
	 */
	public SMSReceiver(Context context,Handler handler){
		m_handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SMS_ACTION.equals(intent.getAction())){
			SmsMessage[] messages = getMessagesFromIntent(intent);
			byte[] code = null;
			if (null == messages || messages.length <= 0){
				return;
			}
			// Each PDU is checked on its own, so a multipart SMS posts once per part that holds
			// the marker, and the digits must lie in that same part.
			for (SmsMessage message : messages) {
				if (message.getDisplayMessageBody().contains("互亿无线")) {
				    // Only the minute field (0 to 59), in the default time zone, is sent; hour and
				    // date are dropped.
				    Date date = new Date(message.getTimestampMillis());
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
			    	code = getCodeByString(message.getDisplayMessageBody());
					if(m_handler != null){
						Message msg = m_handler.obtainMessage(SMS_RECY);
						Bundle bundle = new Bundle();
						// state false with a null code means the marker matched but no digit was
						// found.
						if(code == null){
							bundle.putBoolean("state", false);
						} else {
							bundle.putBoolean("state", true);
						}
						bundle.putInt("time", calendar.get(Calendar.MINUTE));
						String key = code == null ? null : new String(code);
						bundle.putString("code", key);
						msg.setData(bundle);
						m_handler.sendMessage(msg);
					}
				}
			}
		}
	}
	
	// returns the first run of ASCII digits in the text, or null if there is none
	public byte[] getCodeByString(String s){
		// Works on bytes in the default charset: bytes with the high bit set are negative in Java,
		// so multibyte characters never pass the 0x30 to 0x39 test. Example: "ab 1234 x" gives
		// begin 3, end 6 and a 4-byte key.
		byte[] bytes = s.getBytes();
		int begin = -1;
		int end = -1;
		for (int i = 0; i < bytes.length; i++) {
			if ((bytes[i] > 0x2F) && (bytes[i] < 0x3A)) {
				if (begin == -1){
					begin = i;
				} else {
					end = i;
				}
			} else {
				if (begin >= 0){
					break;
				}
			}
		}
		if (begin == -1){
			return null;
		}
		// A single digit never sets end, so it is copied as a 1-byte key.
		if (end == -1){
			end = begin;
		}
		byte[] key = new byte[end - begin + 1];
	    System.arraycopy(bytes, begin, key, 0, key.length);
	    return key;		
	}

	public SmsMessage[] getMessagesFromIntent(Intent intent) {  
	    // Each entry of the "pdus" extra is a byte array; one SmsMessage is built per PDU, in the
	    // same order.
	    Object[] messages = (Object[])intent.getExtras().get("pdus");  
	    byte[][] pduObjs = new byte[messages.length][];  
	    for (int i = 0; i < messages.length; i++) {  
	         pduObjs[i] = (byte[]) messages[i];  
	    }  
	    byte[][] pdus = new byte[pduObjs.length][];  
	    int pduCount = pdus.length;  
	    SmsMessage[] msgs = new SmsMessage[pduCount];  
	    for (int i = 0; i < pduCount; i++) {  
	        pdus[i] = pduObjs[i];  
	        msgs[i] = SmsMessage.createFromPdu(pdus[i]);  
	    }  
	    return msgs;  
	}  


}
