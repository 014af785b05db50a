/*
 * Holds a point in time as one double: whole days in the integer part and the time of day as a
 * fraction. It converts to and from java.util.Date and separate calendar fields. Encoding counts
 * days with Gregorian leap rules and subtracts DateDelta. decode adds DateDelta back and peels off
 * 400-, 100-, 4- and 1-year blocks to recover the date, rounding the time of day to the nearest
 * second.
 */
package com.meldeno.DueTodayLite;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime {

	private static final int DateDelta = 693594;
	private static final int MSecsPerDay = 86400000;
	private static final int SecsPerDay = 86400;
	// Whole days in the integer part, fraction of a day in the fractional part
	private double _value;
	
	/**
	 * Row 0 holds common years and row 1 leap years, picked by isLeapYear's 0 or 1.
	 */
	private static final int[][] monthDays = {
		{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 },
		{ 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 }
	};
	
	private class Division {
		public int quotient;
		public int remainder;
		
		public void div(int value, int divisor){
			quotient = value / divisor;
			remainder = value % divisor;
		}
	}
	
	/**
	 * Returns 1 or 0 so the result can index monthDays; 1900 gives 0 and 2000 gives 1.
	 */
	private static int isLeapYear(int year){
		return ((year % 4) == 0) &&
		      (((year % 100) != 0) || ((year % 400) == 0)) ? 1 : 0;
	}
	
	/**
	 * Out-of-range fields, such as 30 February, yield 0.0 rather than an exception. For 1 March
	 * 2000 the month loop adds 31 + 29 to make day 61, then adds the days of the 1999 years before
	 * it.
	 */
	private static double internalEncodeDate(int year, int month, int day){
		double result = 0.0;
		final int[] DayTable = monthDays[isLeapYear(year)];
		
		if ((year >= 1) && (year <= 9999) && 
			(month >= 1) && (month <= 12) &&
			(day >= 1) && (day <= DayTable[month - 1])) {
			
			for(int i = 0; i < month-1; i++)
				day += DayTable[i];
			
			int i = year - 1;
			result = i * 365 + i / 4 - i / 100 + i / 400 + day - DateDelta;
		}
		
		return result;
	}
	
	private static double internalEncode(Date date) {
		
		Calendar dateTime = Calendar.getInstance();
		dateTime.setTime(date);
		return internalEncodeDate(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH) + 1, dateTime.get(Calendar.DATE)) 
			+ internalEncodeTime(date.getHours(), date.getMinutes(), date.getSeconds(), 0);
	}
	
	/**
	 * Any out-of-range field yields 0, and negative fields are not checked; 12:00:00 gives
	 * 43200000 / 86400000 = 0.5.
	 */
	private static double internalEncodeTime(int hour, int min, int sec, int msec) {
		double value = 0;
		if ((hour < 24) && (min < 60) &&  (sec < 60))
			value = ((3600000*hour + 60000*min + sec*1000 + msec)/(double)MSecsPerDay);
		return value;
	}
	
	DateTime() {
		_value = internalEncode(new Date());
	}
	
	DateTime(double value) {
		_value = value;
	}
	
	public Date decode(){
		Division d = new Division();
		
	    int tdays    = (int)_value + DateDelta;
	    int    year, month, day, hour, min, sec;
	    year = month = day = hour = min = sec = 0;
		
		// Scales the fraction of the day back to milliseconds, which are then split into hours,
		// minutes and seconds.
		double time = (_value - (int)_value) * MSecsPerDay;

		d.div((int)time, 3600000);
		hour = d.quotient;
		d.div(d.remainder, 60000);
		min = d.quotient;
		d.div(d.remainder, 1000);
		sec = d.quotient;

		// Leftover milliseconds of 500 or more round up one second, carrying into minutes, hours
		// and, past 23:59:59, the next day.
		if (d.remainder >= 500) {
			if (sec == 59) {
				sec = 0;
				if (min == 59) {
					min = 0;
					if (hour == 23) {
						hour = 0;
						tdays++;
					}
					else
						++hour;
				}
				else
					++min;
			}
			else
				++sec;
		}
		if (tdays > 0){
			tdays--;
			year = 1;
			// 146097 is the number of days in 400 Gregorian years.
			while (tdays >= 146097) {
				tdays -= 146097;
				year += 400;
			}
			
			d = new Division();
			
			d.div(tdays, 36524);
		    // A quotient of 4 comes only from the last day of a 400-year cycle, which belongs to
		    // the fourth century, not a fifth; the same clamp below keeps the last day of a leap
		    // year in that year.
		    if (d.quotient == 4) {
		        d.quotient--;
		        d.remainder += 36524;
		    }
		    year += d.quotient * 100;
		    d.div(d.remainder, 1461);
		    year += d.quotient * 4;
		    d.div(d.remainder, 365);
		    if (d.quotient == 4) {
		        d.quotient--;
		        d.remainder += 365;
		    }
			    year += d.quotient;
			
			    final int[] DayTable = monthDays[isLeapYear(year)];
			
			//set month
			month = 1;
			// Subtracts month lengths until the remaining offset fits; offset 59 in a leap year
			// passes January (31), leaving 28, which is below 29, so the result is 29 February.
			while(true){
				d.quotient = DayTable[month-1];
				if (d.remainder < d.quotient) {
					day = d.remainder + 1;
					break;
				}
				d.remainder -= d.quotient;
				month++;
			}
		}
		
		Date dt = new Date(year - 1900, month - 1, day, hour, min, sec);
		return dt;
	}
	
	public static DateTime encodeDate(int year, int month, int day) {
		// Starts from the current time through the no-argument constructor, then overwrites the
		// value.
		DateTime date = new DateTime();
		date._value = internalEncodeDate(year, month, day);
		return date;
	}
	
	public static DateTime encode(Date date) {
		DateTime dt = new DateTime();
		dt._value = internalEncode(date);
		return dt;
	}
	
	public static DateTime encodeTime(int hour, int min, int sec, int msec) {
		DateTime dt = new DateTime();
		dt._value = internalEncodeTime(hour, min, sec, msec);
		return dt;
	}
	
	public static DateTime encodeTime(Time time) {
		DateTime dt = new DateTime();
		dt._value = internalEncodeTime(time.hour, time.minute, time.second, 0);
		return dt;
	}
	
	public int dayOfWeek() {
		Date dt = decode();
		int month = dt.getMonth() + 1;
		int year  = dt.getYear() + 1900;
		int day   = dt.getDate();
		
		// January and February count as months 13 and 14 of the previous year. The result runs 0
		// to 6; 1 January 2000 sums to 2519, and 2519 % 7 = 6.
		if (month < 3) {
			month += 12;
			year--;
		}
		return 
			( month * 2 + day + (6 * (month + 1) / 10) + year +
					year / 4 - year / 100 + year /400 + 1) % 7;
	}
	
	/**
	 * 1-based: 1 March 2000 returns 61.
	 */
	public int dayOfYear() {
		Date dt = decode();
		int month = dt.getMonth();
		int year  = dt.getYear() + 1900;
		int day   = dt.getDate();
		int leapYear = isLeapYear(year);
		
		for (int i = 0; i < month; i++)
			day += monthDays[leapYear][i];
		return day;
	}
	
	public static DateTime Now() {
		DateTime dt = DateTime.encode(new Date());
		return dt;
	}
	
	public static DateTime Today() {
		Date d = new Date();
		return DateTime.encodeDate(d.getYear() + 1900, d.getMonth() + 1, d.getDate());
	}
	
	public String toString() {
		// Uses the default pattern and symbols of the default locale.
		SimpleDateFormat simpleDate = new SimpleDateFormat();
		return simpleDate.format(decode());
	}
	
	public void setValue(double value) {
		_value = value;
	}
	
	public double getValue() {
		return _value;
	}
	
	public long toMilliseconds() {
		Date dt = decode();
		return dt.getTime();
	}
	
}
