package com.ixvovia.common.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This enum represents the temporal granularities.
 * <ul>
 * <li>FIVE_MIN = 5 minutes</li>
 * <li>QUARTER = 15 minutes</li>
 * <li>HOUR = 1 Hour</li>
 * <li>DAY = 1 day</li>
 * <li>WEEK = 1 week</li>
 * <li>MONTH = 1 month</li>
 * </ul>
 * The class also provides methods to manipulate dates, and to
 * determine appropriate granularities needed for date windows.
 */
public enum Granularity {
	/**
	 * 5 minutes
	 */
	FIVE_MIN("5min") {  //$NON-NLS-1$

		@Override
		public Date floor(Date date) {
			// Integer division truncates epoch milliseconds to a multiple of 300,000, independent
			// of time zone, so 1,000,000 gives 900,000.
			return new Date(date.getTime() / (5L * 60L * 1000L) * (5L * 60L * 1000L));
		}

		@Override
		public Date addGranularity(Date date, int times) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.add(Calendar.MINUTE, 5 * times);
			return gc.getTime();
		}

		@Override
		protected Date round(Date date) {
			// 5min in s = 5*60 = 300s
			long result = date.getTime() / TimeUnit.SECONDS.toMillis(1);
			// This works in whole seconds, dropping milliseconds. Only a remainder above 150 s
			// rounds up, so 451 s gives 600 and 450 s gives 300.
			if (result % (5 * 60) > (5 * 60 / 2)) {
				result = result + (5 * 60);
			}
			result = result / (5 * 60) * (5 * 60);
			return new Date(result * 1000);
		}
	},
	/**
	 * 15 minutes
	 */
	QUARTER("quarter") {  //$NON-NLS-1$

		@Override
		public Date floor(Date date) {
			// This truncates epoch milliseconds to a multiple of 900,000, independent of time
			// zone.
			return new Date(date.getTime() / (15L * 60L * 1000L) * (15L * 60L * 1000L));
		}

		@Override
		public Date addGranularity(Date date, int times) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.add(Calendar.MINUTE, 15 * times);
			return gc.getTime();
		}

		@Override
		protected Date round(Date date) {
			// 15mn in s = 15*60 = 900s
			long result = date.getTime() / TimeUnit.SECONDS.toMillis(1);
			// A remainder of exactly 450 s rounds down.
			if (result % (15 * 60) > (15 * 60 / 2)) {
				result = result + (15 * 60);
			}
			result = result / (15 * 60) * (15 * 60);
			return new Date(result * 1000);
		}
	},
	/**
	 * 1 hour.
	 */
	HOUR("hour") {  //$NON-NLS-1$
		@Override
		public Date floor(Date date) {
			// Calendar-based units use the default time zone and locale.
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			return gc.getTime();
		}

		@Override
		public Date addGranularity(Date date, int times) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.add(Calendar.HOUR_OF_DAY, 1 * times);
			return gc.getTime();
		}

		@Override
		protected Date round(Date date) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			// Minute 30 rounds down. The hour is added before fields are cleared so the carry can
			// reach the next day.
			if (gc.get(Calendar.MINUTE) > 30) {
				gc.add(Calendar.HOUR_OF_DAY, 1);
			}
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			return gc.getTime();
		}

	},
	/**
	 * 1 day.
	 */
	DAY("day") {  //$NON-NLS-1$
		@Override
		public Date floor(Date date) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			return gc.getTime();
		}

		@Override
		public Date addGranularity(Date date, int times) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.add(Calendar.DAY_OF_YEAR, 1 * times);
			return gc.getTime();
		}

		@Override
		protected Date round(Date date) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			// Hour 12 and earlier round down to midnight of the same day.
			if (gc.get(Calendar.HOUR_OF_DAY) > 12) {
				gc.add(Calendar.DAY_OF_MONTH, 1);
			}
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			return gc.getTime();
		}

	},
	/**
	 * 1 week.
	 */
	WEEK("week") {  //$NON-NLS-1$
		@Override
		public Date floor(Date date) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			// Weeks start on Monday whatever the default locale, so a Sunday floors to the Monday
			// before it.
			gc.setFirstDayOfWeek(Calendar.MONDAY);
			gc.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			return gc.getTime();
		}

		@Override
		public Date addGranularity(Date date, int times) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.add(Calendar.WEEK_OF_YEAR, 1 * times);
			return gc.getTime();
		}

		@Override
		protected Date round(Date date) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so Thursday to Saturday move a week
			// ahead before snapping to the Monday of their Sunday-to-Saturday week.
			gc.setFirstDayOfWeek(Calendar.SUNDAY);
			if (gc.get(Calendar.DAY_OF_WEEK) > 4) {
				gc.add(Calendar.DAY_OF_YEAR, 7);
			}
			gc.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			return gc.getTime();
		}

	},
	/**
	 * Classic month.
	 */
	MONTH("month") {  //$NON-NLS-1$
		@Override
		public Date floor(Date date) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.set(Calendar.DAY_OF_MONTH, 1);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			return gc.getTime();
		}

		@Override
		public Date addGranularity(Date date, int times) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.add(Calendar.MONTH, 1 * times);
			return gc.getTime();
		}

		@Override
		protected Date round(Date date) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			// Day 16 onward rounds to the first of the next month.
			if (gc.get(Calendar.DAY_OF_MONTH) > 15) {
				gc.add(Calendar.MONTH, 1);
			}
			gc.set(Calendar.DAY_OF_MONTH, 1);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			return gc.getTime();
		}

	},
	/**
	 * Raw data, dates are left untouched.
	 * Warning : this granularity has an empty suffix.
	 */
	RAW("raw") { //$NON-NLS-1$

		@Override
		public Date floor(Date date) {
			// The same Date instance is returned unchanged.
			return date;
		}

		@Override
		public Date addGranularity(Date date, int times) {
			return date;
		}

		@Override
		protected Date round(Date date) {
			return date;
		}

		@Override
		public String getSuffix() {
			return ""; //$NON-NLS-1$
		}

	};

	/**
	 * Keeps the string value of the granularity.
	 */
	private final String stringValue;

	private static Map<Granularity, Long> granularityToValue = new HashMap<>();

	Granularity(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getMySqlInterval() {
		switch (this) {
			case MONTH:
				return "1 MONTH";
			case WEEK:
				return "1 WEEK";
			case DAY:
				return "1 DAY";
			case HOUR:
				return "1 HOUR";
			case QUARTER:
				return "15 MINUTE";
			case FIVE_MIN:
				return "5 MINUTE";
			default:
				return "1 MONTH";
		}
	}

	public long getNumberMilliSeconds() {
		return getNumberMilliSeconds(this);
	}

	/**
	 * Floors the date at this granularity.
	 * 
	 * @param date
	 *            the input date.
	 * @return the floored date.
	 */
	public abstract Date floor(Date date);

	/**
	 * Removes one time step at the granularity to the input date.
	 * 
	 * @param date
	 *            the input date.
	 * @return the date minus one time step.
	 */
	public Date removeGranularity(Date date) {
		return addGranularity(date, -1);
	}

	/**
	 * Removes n times step at the granularity to the input date.
	 * 
	 * @param date
	 *            the input date.
	 * @param times
	 *            the number of time unity to remove.
	 * @return the date minus n time steps.
	 */
	public Date removeGranularity(Date date, int times) {
		return addGranularity(date, -1 * times);
	}

	/**
	 * Adds one time step at the granularity to the input date.
	 * 
	 * @param date
	 *            the input date.
	 * @return the date plus one time step.
	 */
	public Date addGranularity(Date date) {
		return addGranularity(date, 1);
	}

	/**
	 * Adds 'times' time steps at the granularity to the input date.
	 * 
	 * @param date
	 *            the input date.
	 * @param times
	 *            the number of time step to add.
	 * @return the date plus 'times' time steps.
	 */
	public abstract Date addGranularity(Date date, int times);

	/**
	 * @return Getter of the stringValue attribute.
	 */
	public String getStringValue() {
		return stringValue;
	}

	/**
	 * Handles providers' representation of some granularities.
	 * 
	 * @param value
	 *            the string to parse.
	 * @return the corresponding granularity.
	 */
	public static Granularity permissiveValueOf(String value) {
		// This maps the "5_min" spelling. Any other value must match a constant name after
		// upper-casing, so "hour" gives HOUR, but "5min" makes valueOf throw
		// IllegalArgumentException.
		if ("5_min".contentEquals(value)) { //$NON-NLS-1$
			return FIVE_MIN;
		}

		return valueOf(value.toUpperCase());
	}

	/**
	 * The name of the table, depending on the granularity.
	 *
	 * @param base
	 *            the base name of the table.
	 * @param granularity
	 *            the granularity.
	 * @return the complete name of the table.
	 */
	public static String getTableName(String base, Granularity granularity) {
		return base;
	}

	public Granularity previousGranularity() {
		return previousGranularity(this);
	}

	public static Granularity previousGranularity(Granularity granularity) {
		switch (granularity) {
			case MONTH:
				return WEEK;
			case DAY:
				return HOUR;
			case HOUR:
				return QUARTER;
			case QUARTER:
				return FIVE_MIN;
			case WEEK:
				return DAY;
			default:
				return FIVE_MIN;
		}
	}

	public Granularity nextGranularity() {
		return nextGranularity(this);
	}

	public static Granularity nextGranularity(Granularity granularity) {
		switch (granularity) {
			// DAY steps up to MONTH, skipping WEEK, while MONTH steps down to WEEK, so next and
			// previous are not inverses.
			case DAY:
				return MONTH;
			case HOUR:
				return DAY;
			case QUARTER:
				return HOUR;
			case FIVE_MIN:
				return QUARTER;
			case WEEK:
				return MONTH;
			default:
				return MONTH;
		}
	}

	public static Date round(Date date, Granularity granularity) {
		return granularity.round(date);
	}

	/**
	 * Round the date to the closest time step.
	 * 
	 * @param date
	 *            the date.
	 * @return the date rounded to the beginning of the closest time step.
	 */
	protected abstract Date round(Date date);

	/**
	 * This function returns the number of granularity B in a granularity A today.
	 * 
	 * @param granularityA
	 *            A granularity.
	 * @param granularityB
	 *            A smaller granularity dividing the A one.
	 * @return the quotient A/B.
	 */
	public static int div(Granularity granularityA, Granularity granularityB) {
		return div(new Date(), granularityA, granularityB);
	}

	/**
	 * This function returns the number of granularity B in a granularity A in the date given in parameters.
	 * 
	 * @param date
	 *            the current date.
	 * @param granularityA
	 *            A granularity.
	 * @param granularityB
	 *            A smaller granularity dividing the A one.
	 * @return the quotient A/B.
	 */
	public static int div(Date date, Granularity granularityA, Granularity granularityB) {
		// Comparison is by declaration order: FIVE_MIN, QUARTER, HOUR, DAY, WEEK, MONTH, RAW.
		if (granularityA.compareTo(granularityB) == 0) { // Equals
			return 1;
		} else if (granularityA.compareTo(granularityB) < 0) { // Lesser
			return (1 / div(date, granularityB, granularityA));
		} else if (granularityA == MONTH && (granularityB != WEEK)) {
			// MONTH against anything but WEEK goes through days, so a 30-day month against HOUR
			// gives 30 * 24 = 720.
			return getDayOfMonth(date) * div(date, DAY, granularityB);
		} else if ((granularityA.ordinal() - 1) > granularityB.ordinal()) {
			// Non-adjacent units recurse through previousGranularity, so DAY against FIVE_MIN is
			// 24 * 4 * 3 = 288.
			Granularity granularityIntermediate = granularityA.previousGranularity();
			return div(date, granularityA, granularityIntermediate) * div(date, granularityIntermediate, granularityB);
		} else {
			// This is reached only for adjacent units. MONTH against WEEK is the number of
			// calendar weeks the month spans, so it depends on the date.
			switch (granularityA) {
				case MONTH:
					return getWeekOfMonth(date);
				case DAY:
					return 24;
				case HOUR:
					return 4;
				case QUARTER:
					return 3;
				case FIVE_MIN:
					return 5;
				case WEEK:
					return 7;
				default:
					return 1;
			}
		}
	}

	/**
	 * Returns the number of days in the date's month, not the day itself.
	 */
	protected static int getDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns the number of weeks the date's month spans.
	 */
	protected static int getWeekOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.getActualMaximum(Calendar.WEEK_OF_MONTH);
	}

	public static long getNumberMilliSeconds(Granularity granularity) {
		// The value is cached per granularity after the first computation.
		if (granularityToValue.containsKey(granularity)) {
			return granularityToValue.get(granularity);
		} else {
			// Cases fall through on purpose, multiplying down the chain. DAY gives 24*4*3*5 = 1440
			// minutes, then 86,400,000 ms; WEEK gives 10,080 minutes and MONTH counts 30 days.
			long result = granularity == MONTH ? 30 : 1;
			switch (granularity) {
				case WEEK:
					result = result * 7;
				case MONTH:
				case DAY:
					result = result * 24;
				case HOUR:
					result = result * 4;
				case QUARTER:
					result = result * 3;
				case FIVE_MIN:
					result = result * 5;
				default:
					break;
			}
			result = result * 60 * 1000;
			granularityToValue.put(granularity, result);
			return result;
		}
	}

	public static Granularity closestGranularity(Date date) {
		// The date is rounded to five minutes first, so 10:07:40 is read as 10:10.
		Date dateRounded = Granularity.round(date, FIVE_MIN);
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(dateRounded);
		if (calendar.get(Calendar.MINUTE) % 15 > 0) {
			return FIVE_MIN;
		} else if (calendar.get(Calendar.MINUTE) > 0) {
			return QUARTER;
		} else if (calendar.get(Calendar.HOUR_OF_DAY) > 0) {
			return HOUR;
		} else if (calendar.get(Calendar.DATE) > 1) {
			return DAY;
		} else {
			return MONTH;
		}
	}

	public static String dateFormat(Granularity granularity, Date date) {
		StringBuilder builder = new StringBuilder();
		// Cases fall through and each one prepends, so larger units end up leftmost. QUARTER
		// yields "yyyy/MM/dd HH:mm", DAY "yyyy/MM/dd", MONTH "yyyy/MM" and RAW only "yyyy".
		switch (granularity) {
			case FIVE_MIN:
			case QUARTER:
				builder.insert(0, ":mm");
			case HOUR:
				builder.insert(0, " HH");
			case DAY:
			case WEEK:
				builder.insert(0, "/dd");
			case MONTH:
				builder.insert(0, "/MM");
			default:
				break;
		}
		builder.insert(0, "yyyy");
		SimpleDateFormat sdf = new SimpleDateFormat(builder.toString());
		return sdf.format(date);
	}

	/**
	 * Return the suffix of the given granularity, by default {@code _<stringValue>}.
	 * 
	 * @param granularity
	 *            the granularity.
	 * @return the suffix of the granularity.
	 * @deprecated use {@link #getSuffix()}
	 */
	@Deprecated
	public static String getSuffixFromGranularity(Granularity granularity) {
		return granularity.getSuffix();
	}

	/**
	 * Return the suffix of this granularity, by default {@code _<stringValue>}.
	 * 
	 * @return the suffix of this granularity.
	 */
	public String getSuffix() {
		// RAW overrides this to return an empty suffix.
		return "_" + this.getStringValue();
	}
}
