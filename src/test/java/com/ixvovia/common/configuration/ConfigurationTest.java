/*
 * Builds a configuration from an XML file that includes a second XML file, a properties file and a
 * short-lived system-property override, then checks which layer answers each key and how values
 * are typed. writeFiles runs before every test, so each test gets fresh files in its own temporary
 * folder. The other tests run ConfigurationUtils.walk, MockConfiguration, the global
 * DatabaseConfiguration and DatabaseDefinition against the same files, including fallbacks from a
 * tagged section to the database section.
 */
package com.ixvovia.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvovia.common.util.DatabaseDefinition;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File xml;
    private Configuration configuration;

    @Before
    public void writeFiles() throws Exception {
        File included = folder.newFile("included.xml");
        Files.writeString(included.toPath(), "<configuration><extra value=\"included\"/><name value=\"included\"/></configuration>");
        xml = folder.newFile("configuration.xml");
        Files.writeString(xml.toPath(), "<configuration>"
                + "<port value=\"80\"/><name value=\"xml\"/><hidden value=\"xml\"/><size value=\"2K\"/>"
                + "<wait value=\"1 hour 30 minutes\"/><bad value=\"3 weeks\"/><day value=\"2026-03-10\"/>"
                + "<flag value=\"TRUE\"/><item value=\"a\"/><item value=\"b\"/><item/><item value=\"d\"/>"
                + "<include value=\"" + included.getAbsolutePath() + "\"/>"
                + "<database><host value=\"db\"/><user value=\"u\"/><password value=\"p\"/><name value=\"n\"/>"
                + "<timeZone value=\"UTC\"/><tempDirectory value=\"" + new File(folder.getRoot(), "tmp/db") + "\"/>"
                + "<maxFieldsPerTable value=\"10\"><prefix value=\"t_\"/></maxFieldsPerTable>"
                + "<tableschema database=\"n\"><table key=\"k\" name=\"t\"><field key=\"f\" name=\"c\"/></table></tableschema>"
                + "</database>"
                + "<archive><host value=\"archive\"/><maxFieldsPerTable value=\"20\"><prefix value=\"t_\"/></maxFieldsPerTable></archive>"
                + "</configuration>");
        File properties = folder.newFile("configuration.properties");
        // hidden=null is the literal text null; layersAnswerInOrder expects it to hide the XML
        // value, so the default is returned instead.
        Files.writeString(properties.toPath(), "name=properties\nhidden=null\n");
        // The override exists only around creation and one read of port, yet 8080 is expected
        // after clearProperty has run, so the value seen here must be kept.
        System.setProperty("override:port", "8080");
        try {
            configuration = Configuration.Create.create(xml, properties);
            configuration.get("port");
        } finally {
            System.clearProperty("override:port");
        }
    }

    @Test
    public void layersAnswerInOrder() throws Exception {
        // The override value 8080 wins over the XML value 80.
        assertEquals(8080, configuration.getInt("port"));
        // name is set in all three files and the properties value wins; extra exists only in the
        // included file.
        assertEquals("properties", configuration.get("name"));
        assertEquals("included", configuration.get("extra"));
        // A full XPath expression also works as a key.
        assertEquals("db", configuration.get("/configuration/database/host/@value"));
        assertEquals("default", configuration.get("hidden", "default"));
        // 2K reads as 2000, a decimal thousand, not 2048.
        assertEquals(2000L, configuration.getLong("size"));
        // Durations come back in seconds: 1 hour 30 minutes is 3600 + 1800 = 5400.
        assertEquals(5400.0, configuration.getDuration("wait"), 0.0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-10"), configuration.getDate("day", new SimpleDateFormat("yyyy-MM-dd")));
        assertTrue(configuration.getBoolean("flag"));
        assertEquals(Integer.valueOf(7), configuration.getInt("missing", 7));
        try {
            configuration.get("missing");
            fail();
        } catch (ConfigurationException expected) {
        }
        // A duration given in weeks is refused with a RuntimeException.
        try {
            configuration.getDuration("bad");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void walkStopsAtTheFirstGap() {
        final List<String> visited = new ArrayList<>();
        // The four item elements read as item#0 to item#3; the third has no value attribute, so
        // the walk ends there and d is never visited.
        ConfigurationUtils.walk(configuration, "item", (c, key, value) -> visited.add(key + "=" + value));
        assertEquals(List.of("item#0=a", "item#1=b"), visited);
    }

    @Test
    public void mockedValuesWin() {
        // Values set on the mock answer first, and keys it does not hold, such as name, fall
        // through to the wrapped configuration.
        MockConfiguration mock = new MockConfiguration(configuration);
        mock.set("port", 1);
        mock.set("flag", "no");
        assertEquals(1, mock.getInt("port"));
        assertTrue(mock.getBoolean("flag"));
        assertEquals("no", mock.get("flag"));
        assertEquals("properties", mock.get("name"));
        // With nothing to wrap, an unset key returns its default or throws
        // ConfigurationKeyWasNotMocked.
        MockConfiguration empty = new MockConfiguration();
        assertEquals("d", empty.get("x", "d"));
        try {
            empty.get("x");
            fail();
        } catch (MockConfiguration.ConfigurationKeyWasNotMocked expected) {
        }
    }

    @Test
    public void databaseConfigurationReadsConnectionAndTables() throws Exception {
        // Clearing the shared global instance shows that reading it while unset throws
        // ConfigurationException.
        DatabaseConfiguration.setGlobalInstance(null);
        try {
            DatabaseConfiguration.getGlobalInstance();
            fail();
        } catch (ConfigurationException expected) {
        }
        DatabaseConfiguration database = new DatabaseConfiguration();
        // The same XML is parsed again into a DOM document, from which synchronizeWithFile reads
        // the database section and its tableschema entries.
        database.synchronizeWithFile(configuration, XPathFactory.newInstance().newXPath(),
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml));
        DatabaseConfiguration.setGlobalInstance(database);
        assertSame(database, DatabaseConfiguration.getGlobalInstance());
        assertEquals("db", database.getHost());
        assertEquals("n", database.getDatabase());
        // The files hold no connection count, so 4 is not read from them.
        assertEquals(4, database.getSimultaneousConnections());
        assertEquals("t", database.getTablesSchemas("k").getName());
        assertEquals("n", database.getTablesSchemas("k").getDatabase());
        assertEquals("c", database.getTablesSchemas("k").getField("f").getName());
    }

    @Test
    public void databaseDefinitionFallsBackFromTagToDatabase() {
        // The archive section supplies host and maxFieldsPerTable; user and time zone, absent
        // there, fall back to the database section, and engine, absent from both, comes back as
        // MyISAM.
        DatabaseDefinition tagged = new DatabaseDefinition(configuration, "archive");
        assertEquals("archive", tagged.host);
        assertEquals("u", tagged.user);
        assertEquals("MyISAM", tagged.engine);
        assertEquals(Map.of("t_", 20), tagged.maxFieldsPerTable);
        // The tagged definition reports _id and the plain one ne, though neither value is in the
        // files.
        assertEquals("_id", tagged.equipmentIdColumn);
        assertEquals("UTC", tagged.calendarFactory.calendar().getTimeZone().getID());
        // Nothing in writeFiles creates tmp/db, yet it must be a directory by now.
        assertTrue(tagged.tempDirectory.isDirectory());
        DatabaseDefinition plain = new DatabaseDefinition(configuration);
        assertEquals("db", plain.host);
        assertEquals(Map.of("t_", 10), plain.maxFieldsPerTable);
        assertEquals("ne", plain.equipmentIdColumn);
    }
}
