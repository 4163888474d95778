/*
 * Holds database connection settings and a table and field schema. synchronizeWithFile fills them:
 * the connection values come from a Configuration, and the tables come from XML read with XPath.
 * Tables are stored by their key attribute, and each table stores its fields by their key
 * attribute. A process-wide instance can be registered with setGlobalInstance and fetched with
 * getGlobalInstance, which throws until one has been set.
 */
package com.ixvovia.common.configuration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Configuration element that stores database informations
 * 
 */
public class DatabaseConfiguration implements IConfiguration {

    /**
     * Stays null until setGlobalInstance is called.
     */
    public static DatabaseConfiguration globalInstance = null;

    /**
     * Throws rather than returning null, so a missing start-up initialization shows up at the
     * first access.
     */
    public static DatabaseConfiguration getGlobalInstance() throws ConfigurationException {
        if (globalInstance == null) {
            throw new ConfigurationException(
                "DatabaseConfiguration isn't instanciate yet. Please initialize it at application start");
        }
        return globalInstance;
    }

    public static void setGlobalInstance(DatabaseConfiguration configuration) {
        globalInstance = configuration;
    }

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseConfiguration.class);

    /**
     * Used when "database.simultaneousConnections" is absent.
     */
    protected static final int DEFAULT_SIMULTANEOUS_CONNECTIONS = 4;

    /**
     * One table element: the database attribute of its enclosing tableschema, its own key and
     * name, and its fields by key.
     */
    public static class TableConfiguration {

        protected String key;
        protected String name;
        protected String database;

        protected Map<String, TableFieldConfiguration> fieldsByKey;

        public TableConfiguration(String database, String key, String name) {
            this.key = key;
            this.name = name;
            this.database = database;

            this.fieldsByKey = new HashMap<String, DatabaseConfiguration.TableFieldConfiguration>();
        }

        /**
         * A field whose key is already present replaces the earlier field.
         */
        public void addField(TableFieldConfiguration field) {
            this.fieldsByKey.put(field.getKey(), field);
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getDatabase() {
            return database;
        }

        /**
         * Returns the internal map itself, so a caller's changes alter this table.
         */
        public Map<String, TableFieldConfiguration> getFields() {
            return this.fieldsByKey;
        }

        public TableFieldConfiguration getField(String key) {
            return this.fieldsByKey.get(key);
        }
    }

    /**
     * Key and name pair read from one field element.
     */
    public static class TableFieldConfiguration {

        protected String key;
        protected String name;

        public TableFieldConfiguration(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * These stay null, or 0 for the count, until synchronizeWithFile runs.
     */
    protected String host;
    protected String user;
    protected String password;
    protected String currenDatabase;
    protected int simultaneousConnections;

    /**
     * Table keys are shared across all tableschema elements, so the same key in two databases
     * keeps only the table parsed last.
     */
    protected Map<String, TableConfiguration> tablesSchemasByKey;

    public DatabaseConfiguration() {
        this.tablesSchemasByKey = new HashMap<String, DatabaseConfiguration.TableConfiguration>();
    }

    /**
     * Set the values of this database configuration element from the XML configuration file sections
     * 
     * @param xPath
     * @param xmlNode
     * @throws IOException
     * @throws SAXException
     */
    @Override
    public void synchronizeWithFile(Configuration configuration, XPath xPath, Node xmlNode) throws IOException,
            SAXException {

        // Default connection informations
        this.host = configuration.get("database.host");
        // Along with host above, these use the single-argument get, which in
        // DefaultingConfiguration throws for a missing key. A missing connection value therefore
        // aborts the method before any schema is read.
        this.user = configuration.get("database.user");
        this.password = configuration.get("database.password");

        this.currenDatabase = configuration.get("database.name");
        // With DefaultingConfiguration, suffixed values such as "1K" are accepted here, giving
        // 1000.
        this.simultaneousConnections =
                configuration.getInt("database.simultaneousConnections", DEFAULT_SIMULTANEOUS_CONNECTIONS);

        // Available tables
        try {

            // The path is relative to xmlNode, so xmlNode must be the parent of the configuration
            // element, such as the Document node itself.
            NodeList tablesSchemasByDatabases =
                    (NodeList)xPath.compile("configuration/database/tableschema")
                            .evaluate(xmlNode, XPathConstants.NODESET);
            Node tablesSchemasByDatabase;
            String databaseName;
            NodeList tablesSchemas;
            Node tableSchemaNode;

            for (int k =0; k < tablesSchemasByDatabases.getLength(); k++) {

                tablesSchemasByDatabase = tablesSchemasByDatabases.item(k);

                // Database name and schema
                databaseName = xPath.evaluate("@database", tablesSchemasByDatabase);

                // Tables definition
                tablesSchemas =
                        (NodeList)xPath.compile("table").evaluate(tablesSchemasByDatabase, XPathConstants.NODESET);

                for (int i = 0; i < tablesSchemas.getLength(); i++) {

                    tableSchemaNode = tablesSchemas.item(i);

                    String tableKey = xPath.evaluate("@key", tableSchemaNode);
                    String tableName = xPath.evaluate("@name", tableSchemaNode);

                    TableConfiguration tableConfiguration = new TableConfiguration(databaseName, tableKey, tableName);

                    // Fields
                    NodeList fieldsNode =
                            (NodeList)xPath.compile("field").evaluate(tableSchemaNode, XPathConstants.NODESET);
                    for (int j = 0; j < fieldsNode.getLength(); j++) {
                        Node field = fieldsNode.item(j);

                        String fieldKey = xPath.evaluate("@key", field);
                        String fieldName = xPath.evaluate("@name", field);

                        tableConfiguration.addField(new TableFieldConfiguration(fieldKey, fieldName));
                    }

                    // Put replaces any table parsed earlier with the same key.
                    this.tablesSchemasByKey.put(tableConfiguration.getKey(), tableConfiguration);
                }
            }

        } catch (XPathExpressionException e) {
            // XPath errors are logged and swallowed. The connection values are already set, and
            // tables stored before the failure stay in the map.
            if (LOG.isErrorEnabled()) {
                LOG.error("An error occured during parsing. May be your configuration file doesn't contain informations expected ?", e);
            }
        }

    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the value of "database.name", not the database attribute of any table.
     */
    public String getDatabase() {
        return this.currenDatabase;
    }

    public int getSimultaneousConnections() {
        return this.simultaneousConnections;
    }

    /**
     * Returns null for a key that no table element declared.
     */
    public TableConfiguration getTablesSchemas(String key) {

        return this.tablesSchemasByKey.get(key);
    }

}
