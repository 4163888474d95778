/*
 * Checks Granularity arithmetic on one sample time: floor, round, adding one step and removing
 * two, then week boundaries under two locales, div counts and fixed millisecond lengths, the
 * closestGranularity choice, and the formats, names, suffixes and neighbours of the values. Every
 * test runs with the default time zone set to UTC, so the times parsed by at and the boundaries
 * Granularity computes share a zone.
 */
package com.ixvovia.common.model;

import static com.ixvovia.common.model.Granularity.DAY;
import static com.ixvovia.common.model.Granularity.FIVE_MIN;
import static com.ixvovia.common.model.Granularity.HOUR;
import static com.ixvovia.common.model.Granularity.MONTH;
import static com.ixvovia.common.model.Granularity.QUARTER;
import static com.ixvovia.common.model.Granularity.RAW;
import static com.ixvovia.common.model.Granularity.WEEK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GranularityTest {
    private TimeZone zone;

    /**
     * TimeZone.setDefault changes the whole JVM, so the old zone is saved for restoreZone.
     */
    @Before
    public void useUtc() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static Date at(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
    }

    /**
     * Starting from 10:07:40, floor drops to the step boundary, round goes to the nearer boundary,
     * add moves one step forward and removeGranularity moves two steps back.
     */
    private static void check(Granularity g, String floor, String round, String added, String removedTwice) throws Exception {
        Date date = at("2026-03-11 10:07:40");
        assertEquals(g + " floor", at(floor), g.floor(date));
        assertEquals(g + " round", at(round), Granularity.round(date, g));
        assertEquals(g + " add", at(added), g.addGranularity(date));
        assertEquals(g + " remove", at(removedTwice), g.removeGranularity(date, 2));
    }

    @Test
    public void floorRoundAddAndRemoveEachGranularity() throws Exception {
        // The five-minute floor is 10:05, and 2:40 past it is more than half a step, so round goes
        // up to 10:10.
        check(FIVE_MIN, "2026-03-11 10:05:00", "2026-03-11 10:10:00", "2026-03-11 10:12:40", "2026-03-11 09:57:40");
        // 7:40 past 10:00 is over half of fifteen minutes, so QUARTER rounds up to 10:15, while
        // HOUR rounds down to 10:00.
        check(QUARTER, "2026-03-11 10:00:00", "2026-03-11 10:15:00", "2026-03-11 10:22:40", "2026-03-11 09:37:40");
        check(HOUR, "2026-03-11 10:00:00", "2026-03-11 10:00:00", "2026-03-11 11:07:40", "2026-03-11 08:07:40");
        check(DAY, "2026-03-11 00:00:00", "2026-03-11 00:00:00", "2026-03-12 10:07:40", "2026-03-09 10:07:40");
        // The sample falls on a Wednesday, so WEEK floors to the Monday two days earlier, adds
        // seven days and removes fourteen.
        check(WEEK, "2026-03-09 00:00:00", "2026-03-09 00:00:00", "2026-03-18 10:07:40", "2026-02-25 10:07:40");
        check(MONTH, "2026-03-01 00:00:00", "2026-03-01 00:00:00", "2026-04-11 10:07:40", "2026-01-11 10:07:40");
        check(RAW, "2026-03-11 10:07:40", "2026-03-11 10:07:40", "2026-03-11 10:07:40", "2026-03-11 10:07:40");
        // Past the middle of a month rounds up to the first of the next month, and 13:00 rounds up
        // to the next midnight.
        assertEquals(at("2026-04-01 00:00:00"), Granularity.round(at("2026-03-20 00:00:00"), MONTH));
        assertEquals(at("2026-03-12 00:00:00"), Granularity.round(at("2026-03-11 13:00:00"), DAY));
        // An extra 250 ms leaves the result unchanged: for HOUR to MONTH the rounded time still
        // equals the floor.
        Date late = new Date(at("2026-03-11 10:07:40").getTime() + 250);
        for (Granularity g : new Granularity[] {HOUR, DAY, WEEK, MONTH}) {
            assertEquals(g + " round", g.floor(late), Granularity.round(late, g));
        }
    }

    @Test
    public void weeksStartOnMondayInEveryLocale() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // Locale.US starts weeks on Sunday, yet WEEK floors a Sunday to the Monday six days
            // earlier; under FRANCE that Sunday, 6 days 10 hours into its week, rounds up to the
            // next Monday.
            assertEquals(at("2026-03-09 00:00:00"), WEEK.floor(at("2026-03-15 10:00:00")));
            Locale.setDefault(Locale.FRANCE);
            assertEquals(at("2026-03-16 00:00:00"), Granularity.round(at("2026-03-15 10:00:00"), WEEK));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void divAndMilliseconds() throws Exception {
        Date march = at("2026-03-11 10:07:40");
        // A day holds 24 × 12 = 288 five-minute steps.
        assertEquals(288, Granularity.div(march, DAY, FIVE_MIN));
        // MONTH counts its real length here, 31 × 24 = 744 hours, although getNumberMilliSeconds
        // below uses a fixed 30 days.
        assertEquals(31 * 24, Granularity.div(march, MONTH, HOUR));
        assertEquals(1, Granularity.div(march, HOUR, HOUR));
        // A larger divisor gives 0, so counts are rounded down.
        assertEquals(0, Granularity.div(march, FIVE_MIN, HOUR));
        assertEquals(300000L, FIVE_MIN.getNumberMilliSeconds());
        assertEquals(3600000L, HOUR.getNumberMilliSeconds());
        assertEquals(604800000L, WEEK.getNumberMilliSeconds());
        assertEquals(30 * 86400000L, MONTH.getNumberMilliSeconds());
    }

    @Test
    public void closestGranularityFollowsTheRoundedTime() throws Exception {
        assertEquals(FIVE_MIN, Granularity.closestGranularity(at("2026-03-10 10:05:00")));
        assertEquals(QUARTER, Granularity.closestGranularity(at("2026-03-10 10:15:00")));
        // 10:00 and 12:00 both give HOUR, and midnight on a day that starts no month gives DAY.
        assertEquals(HOUR, Granularity.closestGranularity(at("2026-03-10 10:00:00")));
        assertEquals(HOUR, Granularity.closestGranularity(at("2026-03-10 12:00:00")));
        assertEquals(DAY, Granularity.closestGranularity(at("2026-03-10 00:00:00")));
        // One minute past midnight on the first of a month still gives MONTH.
        assertEquals(MONTH, Granularity.closestGranularity(at("2026-03-01 00:01:00")));
    }

    @Test
    public void namesFormatsAndNeighbours() throws Exception {
        Date date = at("2026-03-11 10:07:40");
        // Each format keeps only the fields its granularity resolves: minutes for QUARTER, the
        // hour for HOUR, year and month for MONTH, just the year for RAW.
        assertEquals("2026/03/11 10:07", Granularity.dateFormat(QUARTER, date));
        assertEquals("2026/03/11 10", Granularity.dateFormat(HOUR, date));
        assertEquals("2026/03", Granularity.dateFormat(MONTH, date));
        assertEquals("2026", Granularity.dateFormat(RAW, date));
        // Lower-case names with the underscore match, but 5min without it throws
        // IllegalArgumentException.
        assertEquals(FIVE_MIN, Granularity.permissiveValueOf("5_min"));
        assertEquals(HOUR, Granularity.permissiveValueOf("hour"));
        try {
            Granularity.permissiveValueOf("5min");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // WEEK sits between MONTH and the finer steps, and QUARTER follows FIVE_MIN directly.
        assertEquals(WEEK, MONTH.previousGranularity());
        assertEquals(MONTH, WEEK.nextGranularity());
        assertEquals(QUARTER, FIVE_MIN.nextGranularity());
        assertEquals("_5min", FIVE_MIN.getSuffix());
        assertEquals("", RAW.getSuffix());
        assertEquals("15 MINUTE", QUARTER.getMySqlInterval());
        assertEquals("1 WEEK", WEEK.getMySqlInterval());
    }
}
