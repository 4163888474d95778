/*
 * Gathers database connection, batching, column and locale settings from a Configuration into
 * final public fields. The tagged constructor reads each key as tag.key, then database.key, then a
 * fixed default. The untagged constructor reads database.* keys only. Per-prefix field limits come
 * from numbered keys. A CalendarFactory builds calendars in the resolved time zone and locale, and
 * both constructors create the temporary directory if it is missing.
 */
package com.ixvovia.common.util;

import com.ixvovia.common.configuration.Configuration;
import com.ixvovia.common.configuration.SystemConfigurationUtils;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DatabaseDefinition {
    public final String host;
    public final String user;
    public final String password;
    public final String engine;
    public final int preferredNumberOfSimultaneousConnections;
    public final int maxPerIn;
    public final int maxPerBatch;
    public final int fieldMaxLength;
    /**
     * Maps a table-name prefix to a field limit, read from numbered maxFieldsPerTable#N entries;
     * an entry with no prefix key is stored under a null key.
     */
    public final Map<String, Integer> maxFieldsPerTable = new HashMap<String, Integer>();
    public final long alterLimit;
    public final int varcharLength;
    public final File tempDirectory;
    public final boolean localLoad;

    public final String autoincColumn;
    public final String equipmentIdColumn;
    public final String timestampColumn;

    public final String language;
    public final String country;
    public final String timeZone;
    public final CalendarFactory calendarFactory;

    /**
     * For example, with tag archive and only database.batch=5000 set, maxPerBatch is 5000, and
     * with neither key set it is 1000000.
     */
    public DatabaseDefinition(final Configuration configuration, final String tag) {
        this.host = configuration.get(tag + ".host", configuration.get("database.host"));
        this.user = configuration.get(tag + ".user", configuration.get("database.user"));
        this.password = configuration.get(tag + ".password", configuration.get("database.password"));
        this.engine = configuration.get(tag + ".engine", configuration.get("database.engine", "MyISAM"));
        this.preferredNumberOfSimultaneousConnections = configuration.getInt(tag + ".simultaneousConnections", configuration.getInt("database.simultaneousConnections", 4));
        this.maxPerIn = configuration.getInt(tag + ".maxPerInSelect", configuration.getInt("database.maxPerInSelect", 100));
        this.maxPerBatch = configuration.getInt(tag + ".batch", configuration.getInt("database.batch", 1000000));
        this.fieldMaxLength = configuration.getInt(tag + ".fieldMaxLength", configuration.getInt("database.fieldMaxLength", 64));
        // Indexes must run from 0 without gaps, because the scan stops at the first missing one:
        // #0 and #2 without #1 reads only #0.
        int id = 0;
        do {
            final Integer current = configuration.getInt("database.maxFieldsPerTable#" + id, null);
            if (current == null) {
                break;
            }
            this.maxFieldsPerTable.put(configuration.get("database.maxFieldsPerTable#" + id + ".prefix", null), current);
            id += 1;
        } while (true);
        // Tag limits are read after the shared ones, so a tag entry with the same prefix replaces
        // the shared value.
        id = 0;
        do {
            final Integer current = configuration.getInt(tag + ".maxFieldsPerTable#" + id, null);
            if (current == null) {
                break;
            }
            this.maxFieldsPerTable.put(configuration.get(tag + ".maxFieldsPerTable#" + id + ".prefix", null), current);
            id += 1;
        } while (true);
        this.alterLimit = configuration.getLong(tag + ".alterLimit", configuration.getLong("database.alterLimit", 10000L));
        this.varcharLength = configuration.getInt(tag + ".varcharLength", configuration.getInt("database.varcharLength", 250));
        // With neither key set, the directory is the value SystemConfigurationUtils returns for
        // java.io.tmpdir.
        this.tempDirectory = new File(configuration.get(tag + ".tempDirectory", configuration.get("database.tempDirectory", SystemConfigurationUtils.get("java.io.tmpdir", null))));
        this.localLoad = configuration.getBoolean(tag + ".localLoad", configuration.getBoolean("database.localLoad", true));

        this.autoincColumn = configuration.get(tag + ".columns.autoinc", configuration.get("database.columns.autoinc", "_autoinc"));
        this.equipmentIdColumn = configuration.get(tag + ".columns.equipmentId", configuration.get("database.columns.equipmentId", "_id"));
        this.timestampColumn = configuration.get(tag + ".columns.timestamp", configuration.get("database.columns.timestamp", "_timestamp"));

        // Language and country come only from locale.* keys, never from tag keys, and default to
        // the JVM locale.
        this.language = configuration.get("locale.language", Locale.getDefault().getLanguage());
        this.country = configuration.get("locale.country", Locale.getDefault().getCountry());
        this.timeZone = configuration.get(tag + ".timeZone", configuration.get("database.timeZone", TimeZone.getDefault().getID()));

        // The factory captures the resolved strings and builds a new GregorianCalendar on each
        // call, so callers may change the result freely. An unrecognised zone ID gives GMT, as
        // TimeZone.getTimeZone does.
        this.calendarFactory = new CalendarFactory() {
            @Override
            public Calendar calendar() {
                return new GregorianCalendar(TimeZone.getTimeZone(timeZone), new Locale(language, country));
            }
        };

        if (this.tempDirectory != null) {
            this.tempDirectory.mkdirs();
        }
    }

    /**
     * Reads the same settings from database.* keys only and skips tag limits. Here the equipment
     * ID and timestamp columns default to ne and datetime rather than _id and _timestamp.
     */
    public DatabaseDefinition(final Configuration configuration) {
        this.host = configuration.get("database.host");
        this.user = configuration.get("database.user");
        this.password = configuration.get("database.password");
        this.engine = configuration.get("database.engine", "MyISAM");
        this.preferredNumberOfSimultaneousConnections = configuration.getInt("database.simultaneousConnections", 4);
        this.maxPerIn = configuration.getInt("database.maxPerInSelect", 100);
        this.maxPerBatch = configuration.getInt("database.batch", 1000000);
        this.fieldMaxLength = configuration.getInt("database.fieldMaxLength", 64);
        int id = 0;
        do {
            final Integer current = configuration.getInt("database.maxFieldsPerTable#" + id, null);
            if (current == null) {
                break;
            }
            this.maxFieldsPerTable.put(configuration.get("database.maxFieldsPerTable#" + id + ".prefix", null), current);
            id += 1;
        } while (true);
        this.alterLimit = configuration.getLong("database.alterLimit", 10000L);
        this.varcharLength = configuration.getInt("database.varcharLength", 250);
        this.tempDirectory = new File(configuration.get("database.tempDirectory", SystemConfigurationUtils.get("java.io.tmpdir", null)));
        this.localLoad = configuration.getBoolean("database.localLoad", true);

        this.autoincColumn = configuration.get("database.columns.autoinc", "_autoinc");
        this.equipmentIdColumn = configuration.get("database.columns.equipmentId", "ne");
        this.timestampColumn = configuration.get("database.columns.timestamp", "datetime");

        this.language = configuration.get("locale.language", Locale.getDefault().getLanguage());
        this.country = configuration.get("locale.country", Locale.getDefault().getCountry());
        this.timeZone = configuration.get("database.timeZone", TimeZone.getDefault().getID());

        this.calendarFactory = new CalendarFactory() {
            @Override
            public Calendar calendar() {
                return new GregorianCalendar(TimeZone.getTimeZone(timeZone), new Locale(language, country));
            }
        };

        if (this.tempDirectory != null) {
            this.tempDirectory.mkdirs();
        }
    }

    public interface CalendarFactory {
        public Calendar calendar();
    }
}
