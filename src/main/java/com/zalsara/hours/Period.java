/*
 * Holds one selected reporting period in static state: a kind (day range, week, month, year or
 * all) and two bounds packed as yyyyMMdd integers. The setters choose a kind and its bounds. next
 * and previous step the period by its own length. The getText methods and getSuffix render it as
 * text. Months and years use placeholder bounds such as yyyymm00 to yyyymm99, so plain integer
 * comparison covers the whole span. getIdDateFrom and getIdDateTo turn these into real dates in
 * the public year, month and day fields. Many methods reposition the calendar in Format, so
 * callers must not expect it to keep its value across these calls.
 */
package com.zalsara.hours;

import android.os.Bundle;

import java.util.Calendar;

public class Period {
	public static int year;
	public static int month;
	public static int day;
	public static int week;

	/**
	 * One of the TYPE_ constants; every setter overwrites it, and TYPE_DAY means an arbitrary
	 * inclusive range of days.
	 */
	private static int type;

	/**
	 * For example, 20240315 is 15 March 2024; for months and years the day or month part holds 00
	 * or 99 instead.
	 */
	private static int dateFrom;
	private static int dateTo;

	private static final int TYPE_DAY = 1;
	private static final int TYPE_WEEK = 2;
	private static final int TYPE_MONTH = 3;
	private static final int TYPE_YEAR = 4;
	private static final int TYPE_ALL = 5;

	private static final int ID_FROM = 1;
	private static final int ID_TO = 2;

//------------------------------------------------------------------------------

	public static String getTextMonth() {
		// Returns the label for the month slot of the period; a day range shows its start date
		// here.
		switch (type) {
			case TYPE_DAY:
				return Format.formatDate(dateFrom);
			case TYPE_WEEK:
				return Main.res.getString(R.string.week) + " " +
						String.valueOf(week);
			case TYPE_MONTH:
				// Month names sit two places into the list, so March (dateFrom 20240300) reads
				// element 5.
				return Main.listMonths.elementAt(dateFrom % 10000 / 100 + 2);
			case TYPE_YEAR:
				return Main.listMonths.elementAt(2);
			case TYPE_ALL:
				return Main.res.getString(R.string.month);
		}

		return "";
	}

	public static String getTextYear() {
		switch (type) {
			case TYPE_DAY:
				return Format.formatDate(dateTo);
			case TYPE_WEEK:
				// Week 1 can begin in December, so its year comes from the end date: 20241230 to
				// 20250105 gives 2025.
				return String.valueOf((week <= 1 ? dateTo : dateFrom) / 10000);
			case TYPE_MONTH:
			case TYPE_YEAR:
				return String.valueOf(dateFrom / 10000);
			case TYPE_ALL:
				return Main.res.getString(R.string.year);
		}

		return "";
	}

	public static String getTextTitle() {
		switch (type) {
			case TYPE_MONTH:
				return " - " +
						Main.listMonths.elementAt(dateFrom % 10000 / 100 + 2) +
						" " + String.valueOf(dateFrom / 10000);
			case TYPE_DAY:
			case TYPE_WEEK:
				return " " + Format.formatDate(dateFrom) + " - " +
						Format.formatDate(dateTo);
			case TYPE_YEAR:
				return " - " + String.valueOf(dateFrom / 10000);
		}

		return "";
	}

	public static String getSuffix() {
		switch (type) {
			case TYPE_DAY:
				return "-" + String.valueOf(dateFrom) + "-" +
						String.valueOf(dateTo);
			case TYPE_WEEK:
				return "-" + Main.res.getString(R.string.week) + "-" +
						Format.formatNumber(week, 2) + "-" +
						String.valueOf((week > 50 ? dateFrom : dateTo) / 10000);
			case TYPE_MONTH:
				return "-" + String.valueOf(dateFrom / 10000) + "-" +
						String.valueOf(dateFrom % 10000 / 100);
			case TYPE_YEAR:
				return "-" + String.valueOf(dateFrom / 10000);
		}

		return "";
	}

	/**
	 * Unpacks dateFrom into year, month and day, then replaces placeholder parts with the first
	 * real day of the period.
	 */
	public static int getIdDateFrom() {
		getDateFrom();

		switch (type) {
			case TYPE_MONTH:
				day = 1;
				break;
			case TYPE_WEEK:
				getDateFrom();
				break;
			case TYPE_YEAR:
				day = 1;
				month = 1;
				break;
			case TYPE_ALL:
				// TYPE_ALL has dateFrom 0, so the current year's 1 January is used instead.
				Format.getDateNow();

				year = Format.year;
				month = 1;
				day = 1;
		}

		return ID_FROM;
	}

	/**
	 * Unpacks dateTo, then turns placeholder parts into the last real day of the period.
	 */
	public static int getIdDateTo() {
		getDateTo();

		// Only TYPE_ALL has dateTo 99999999; it maps to 31 December of the current year.
		if (year == 9999) {
			Format.getDateNow();

			year = Format.year;
			month = 12;
			day = 31;
		} else
		if (month == 99) {
			month = 12;
			day = 31;
		} else
		if (day == 99) {
			Format.calendar.set(year, month - 1, 1);

			day = Format.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		return ID_TO;
	}

//------------------------------------------------------------------------------

	public static void setDate(int id, int year, int month, int day) {
		// Sets one end of a day range; coming from any other kind, the other end collapses to the
		// same date, giving a single day.
		if (id == ID_FROM) {
			dateFrom = year * 10000 + month * 100 + day;

			if (type != TYPE_DAY) {
				dateTo = dateFrom;
			}
		} else {
			dateTo = year * 10000 + month * 100 + day;

			if (type != TYPE_DAY) {
				dateFrom = dateTo;
			}
		}

		type = TYPE_DAY;
	}

	/**
	 * A negative year selects all dates, 0 keeps the year of the current dateFrom, and a positive
	 * year selects that year.
	 */
	public static void setYear(int year) {
		if (year < 0) {
			type = TYPE_ALL;
			dateFrom = 0;
			dateTo = 99999999;
		} else {
			type = TYPE_YEAR;
			if (year > 0) {
				dateFrom = year * 10000;
			} else {
				dateFrom = dateFrom / 10000 * 10000;
			}
			// yyyy9999 is above every real date of the year, so integer comparison includes the
			// whole year.
			dateTo = dateFrom + 9999;
		}
	}

	public static void setMonth(int year, int month) {
		// Year 0 keeps the current year; the bounds become yyyymm00 and yyyymm99.
		type = TYPE_MONTH;
		if (year > 0) {
			dateFrom = year * 10000;
		} else {
			dateFrom = dateFrom / 10000 * 10000;
		}
		dateFrom += month * 100;
		dateTo = dateFrom + 99;
	}

	/**
	 * Chooses a week from the current kind: a day range uses its start date, a month or year uses
	 * the given positions, and otherwise the current week.
	 */
	public static void setWeek(int positionYear, int positionMonth) {
		switch (type) {
			case TYPE_DAY:
				Format.calendar.set(dateFrom / 10000, (dateFrom % 10000) / 100 - 1, dateFrom % 100);

				week = Format.getWeek();
				break;
			case TYPE_WEEK:
				week = Format.getWeek();
				break;
			case TYPE_MONTH:
				week = Format.getWeek(positionYear, positionMonth);
				break;
			case TYPE_YEAR:
				week = Format.getWeek(positionYear, 1);
				break;
			default:
				week = Format.getWeekNow();

				year = Format.year;
		}

		long weekDates = Format.getWeekDates();

		// getWeekDates packs start * 100000000 + end, so division and remainder split the two
		// dates.
		dateFrom = (int)(weekDates / 100000000);
		dateTo = (int)(weekDates % 100000000);

		year = dateFrom / 10000;

		type = TYPE_WEEK;
	}

	public static void setWeek(int date) {
		// Switching to TYPE_DAY first makes setWeek take the branch that places the calendar on
		// this date.
		dateFrom = date;

		type = TYPE_DAY;

		setWeek(0, 0);
	}

	public static int getDateFrom() {
		// The public fields get raw digits, so a month start like 20240300 yields day 0.
		year = dateFrom / 10000;
		month = dateFrom / 100 % 100;
		day = dateFrom % 100;

		return dateFrom;
	}

	public static int getDateTo() {
		year = dateTo / 10000;
		month = dateTo / 100 % 100;
		day = dateTo % 100;

		return dateTo;
	}

	public static void next() {
		switch (type) {
			case TYPE_DAY:
				// getDays leaves the calendar set to dateTo
				int daysCount = getDays(dateFrom, dateTo);

				// The day after the old end becomes the new start, keeping the range length.
				Format.calendar.add(Calendar.DAY_OF_YEAR, 1);

				year = Format.calendar.get(Calendar.YEAR);
				month = Format.calendar.get(Calendar.MONTH) + 1;
				day = Format.calendar.get(Calendar.DAY_OF_MONTH);

				dateFrom = year * 10000 + month * 100 + day;

				// For 20240301 to 20240307 (7 days), the calendar moves 6 more days, giving
				// 20240308 to 20240314.
				if (daysCount > 1) {
					Format.calendar.add(Calendar.DAY_OF_MONTH, daysCount - 1);
				}

				year = Format.calendar.get(Calendar.YEAR);
				month = Format.calendar.get(Calendar.MONTH) + 1;
				day = Format.calendar.get(Calendar.DAY_OF_MONTH);

				dateTo = year * 10000 + month * 100 + day;
				break;
			case TYPE_WEEK:
				// The calendar moves from the week's start by 7 days, and the new week is read
				// from there.
				Format.calendar.set(dateFrom / 10000, (dateFrom % 10000) / 100 - 1, dateFrom % 100);
				Format.calendar.add(Calendar.DAY_OF_YEAR, 7);

				year = Format.calendar.get(Calendar.YEAR);
				week = Format.getWeek();

				long weekDates = Format.getWeekDates();

				dateFrom = (int)(weekDates / 100000000);
				dateTo = (int)(weekDates % 100000000);
				break;
			case TYPE_MONTH:
				month = dateFrom % 10000 / 100;

				if (month == 12) {
					// From December, adding 8900 turns 20241200 into 20250100, which is January of
					// the next year.
					dateFrom += 8900;
					dateTo += 8900;
				} else {
					dateFrom += 100;
					dateTo += 100;
				}
				break;
			case TYPE_YEAR:
				dateFrom += 10000;
				dateTo += 10000;
				break;
			case TYPE_ALL:
				// Leaving all dates lands on the year in listYears element 2; previous uses the
				// last element.
				type = TYPE_YEAR;

				int year = Integer.parseInt(Main.listYears.elementAt(2));

				dateFrom = year * 10000;
				dateTo = dateFrom + 9999;
				break;
		}
	}

	public static void previous() {
		switch (type) {
			case TYPE_DAY:
				int daysCount = getDays(dateFrom, dateTo);

				// getDays left the calendar at dateTo, so it is reset to dateFrom before going
				// back.
				Format.calendar.set(dateFrom / 10000, (dateFrom % 10000) / 100 - 1, dateFrom % 100);
				Format.calendar.add(Calendar.DAY_OF_YEAR, -1);

				year = Format.calendar.get(Calendar.YEAR);
				month = Format.calendar.get(Calendar.MONTH) + 1;
				day = Format.calendar.get(Calendar.DAY_OF_MONTH);

				dateTo = year * 10000 + month * 100 + day;

				if (daysCount > 1) {
					// The range keeps its length: 20240308 to 20240314 becomes 20240301 to
					// 20240307.
					Format.calendar.add(Calendar.DAY_OF_YEAR, -(daysCount - 1));
				}

				year = Format.calendar.get(Calendar.YEAR);
				month = Format.calendar.get(Calendar.MONTH) + 1;
				day = Format.calendar.get(Calendar.DAY_OF_MONTH);

				dateFrom = year * 10000 + month * 100 + day;
				break;
			case TYPE_WEEK:
				Format.calendar.set(dateFrom / 10000, (dateFrom % 10000) / 100 - 1, dateFrom % 100);
				Format.calendar.add(Calendar.DAY_OF_YEAR, -7);

				year = Format.calendar.get(Calendar.YEAR);
				week = Format.getWeek();

				long weekDates = Format.getWeekDates();

				dateFrom = (int)(weekDates / 100000000);
				dateTo = (int)(weekDates % 100000000);
				break;
			case TYPE_MONTH:
				month = dateFrom % 10000 / 100;

				if (month == 1) {
					// From January, subtracting 8900 turns 20250100 into 20241200.
					dateFrom -= 8900;
					dateTo -= 8900;
				} else {
					dateFrom -= 100;
					dateTo -= 100;
				}
				break;
			case TYPE_YEAR:
				dateFrom -= 10000;
				dateTo -= 10000;
				break;
			case TYPE_ALL:
				type = TYPE_YEAR;

				int year = Integer.parseInt(Main.listYears.lastElement());

				dateFrom = year * 10000;
				dateTo = dateFrom + 9999;
				break;
		}
	}

	public static int getDays(int dateFrom, int dateTo) {
		// Counts days inclusively and leaves the calendar on dateTo; set keeps the time fields, so
		// both instants share one time of day, and 20240301 to 20240307 gives 7.
		Format.calendar.set(dateFrom / 10000, (dateFrom % 10000) / 100 - 1, dateFrom % 100);

		long mFrom = Format.calendar.getTimeInMillis();

		Format.calendar.set(dateTo / 10000, (dateTo % 10000) / 100 - 1, dateTo % 100);

		long mTo = Format.calendar.getTimeInMillis();

		// Rounded, since a daylight-saving change makes a day an hour longer or shorter.
		return (int)Math.round((mTo - mFrom) / 86400000.0) + 1;
	}

//------------------------------------------------------------------------------

	public static void setDates(int dateFrom, int dateTo) {
		// Sets an exact range as TYPE_DAY, with no check that dateFrom is not after dateTo.
		Period.dateFrom = dateFrom;
		Period.dateTo = dateTo;

		type = TYPE_DAY;
	}

//------------------------------------------------------------------------------

	public static void saveState(Bundle bundle) {
		// Keys carry the p. prefix so they don't clash with other values stored in the same
		// Bundle.
		bundle.putInt("p.year", Period.year);
		bundle.putInt("p.month", Period.month);
		bundle.putInt("p.day", Period.day);
		bundle.putInt("p.week", Period.week);
		bundle.putInt("p.type", Period.type);
		bundle.putInt("p.dateFrom", Period.dateFrom);
		bundle.putInt("p.dateTo", Period.dateTo);
	}

	public static void restoreState(Bundle bundle) {
		// A missing key keeps the field's current value.
		Period.year = bundle.getInt("p.year", Period.year);
		Period.month = bundle.getInt("p.month", Period.month);
		Period.day = bundle.getInt("p.day", Period.day);
		Period.week = bundle.getInt("p.week", Period.week);
		Period.type = bundle.getInt("p.type", Period.type);
		Period.dateFrom = bundle.getInt("p.dateFrom", Period.dateFrom);
		Period.dateTo = bundle.getInt("p.dateTo", Period.dateTo);
	}
}
