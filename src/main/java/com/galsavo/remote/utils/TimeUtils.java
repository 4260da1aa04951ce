/*
 * Gives the current time as epoch milliseconds or as a Date built from Asia/Shanghai clock fields.
 */
package com.galsavo.remote.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
	public static long getBjTimeMillis()
	{
		return System.currentTimeMillis();
	}
	
	public static Date getBjDate()
	{
		Calendar cal=Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		Date date=new Date();
		// The Shanghai wall-clock fields are copied through deprecated setters that read them in
		// the device's default zone. The Date therefore matches the current instant only when that
		// zone is the default.
		date.setYear(cal.get(Calendar.YEAR) - 1900);
		date.setMonth(cal.get(Calendar.MONTH));
		date.setDate(cal.get(Calendar.DATE));
		date.setHours(cal.get(Calendar.HOUR_OF_DAY));
		date.setMinutes(cal.get(Calendar.MINUTE));
		date.setSeconds(cal.get(Calendar.SECOND)); 
		return date;
	}
}
