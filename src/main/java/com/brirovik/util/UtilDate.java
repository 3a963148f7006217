/*
 * Static date helpers built on SimpleDateFormat and the pattern constants below. Formatting
 * returns an empty string for a null date, and parsing returns null for empty or unparseable text
 * instead of throwing. The yyyyMMddHHmmss pattern turns dates into longs that sort in time order.
 * A new formatter is made on every call.
 */
package com.brirovik.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UtilDate {

	public static String DATEANDTIME_EN = "yyyy-MM-dd HH:mm:ss.SSS";

	public static String SOMEDATEANDTIME_EN = "yyyy-MM-dd HH:mm:ss";
	public static String SOMEDATEANDHOUR_EN = "yyyy-MM-dd HH";

	public static String DATE_EN = "yyyy-MM-dd";

	public static String DATEANDTIME_CN = "yyyy年MM月dd日  HH:mm";
	public static String SOMEDATEANDTIME_CN = "MM月dd日  HH:mm";

	public static String DATE_CN = "yyyy年MM月dd日";

	public static String TIME_EN = "HH:mm:ss";
	public static String TIME_WITHOUT_SECOND_EN = "HH:mm";

	public static String MONTH_DAY_CN = "MM月dd日";

	public static String DATE_TIME_EN = "yyyyMMddHHmmss";

	/**
	 * The 14 digits are year, month, day, hour, minute and second, so a larger value is a later
	 * time. A null date formats to an empty string, on which Long.valueOf throws
	 * NumberFormatException.
	 */
	public static long getDateLong(Date date) {
		String startDateVal = formateDateToString(date, DATE_TIME_EN);
		return Long.valueOf(startDateVal);
	}

	/**
	 * Accepts only yyyy-MM-dd HH:mm:ss text; text that fails to parse becomes a null date and
	 * follows the same empty-string path.
	 */
	public static long getDateLong(String dateStr) {
		Date date = stringToDate(dateStr, SOMEDATEANDTIME_EN);
		String startDateVal = formateDateToString(date, DATE_TIME_EN);
		return Long.valueOf(startDateVal);
	}

	/**
	 * sample format today:12:25 ,otherday:7月19日(不让显示年信息)
	 * 
	 * @param date
	 * @return
	 */
	public static String getDateDisplay(Date date) {
		if (date == null) {
			return "";
		}
		// Strings in yyyy-MM-dd form sort in date order, so today or any later day shows HH:mm and
		// earlier days show MM月dd日.
		String today = formateDateToString(new Date(), DATE_EN);
		String day = formateDateToString(date, DATE_EN);
		return day.compareTo(today) >= 0 ? formateDateToString(date,
				TIME_WITHOUT_SECOND_EN) : formateDateToString(date,
				MONTH_DAY_CN);
	}

	/**
	 * 1:date1 greater ,0:equals -1:date1 smaller
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static int compareDates(Date date1, Date date2) {
		int ret = 0;
		// Compares by millisecond difference, so both dates must be non-null.
		long r = date1.getTime() - date2.getTime();
		if (r > 0) {
			ret = 1;
		} else if (r < 0) {
			ret = -1;
		}
		return ret;
	}

	public static String formateDateToString(Date date, String patten) {
		String s;
		if (date != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(patten);
			s = simpleDateFormat.format(date);
		} else {
			s = "";
		}
		return s;
	}

	public static Date stringToDate(String str_date, String pattern) {
		Date date = null;
		if (!UtilString.isEmpty(str_date)) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			try {
				date = sdf.parse(str_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	public static String getTime() {
		return formateDateToString(new Date(), TIME_EN);
	}

	public static String getDate() {
		return formateDateToString(new Date(), DATE_EN);
	}

	public static int getAge(Date birthday) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Month times 100 plus day packs the date into one comparable number; 2 May is 4*100+2=402
		// because MONTH counts from zero. If today's number is below the birthday's, this year's
		// birthday has not come yet, so one is subtracted.
		int monthDay = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
		cal.setTime(birthday);
		int byear = cal.get(Calendar.YEAR);
		int age = year - byear;
		if (monthDay < cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		// A birthday in the future makes the age negative, and that case is reported as 99.
		if (age < 0) {
			age = 99;
		}
		return age;
	}
}
