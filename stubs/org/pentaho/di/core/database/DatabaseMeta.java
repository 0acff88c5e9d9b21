// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// A named connection; the type name picks its DatabaseInterface.
package org.pentaho.di.core.database;

import java.util.Properties;

public class DatabaseMeta {
    private final BaseDatabaseMeta databaseInterface;

    /**
     * The access argument is ignored in this stub and each connection is made through plain JDBC;
     * Kettle's DatabaseMeta records it as the connection's access type.
     */
    public DatabaseMeta(String name, String type, String access, String host, String db, String port, String user,
            String pass) {
        switch (type) {
            case "MySQL":
                databaseInterface = new MySQLDatabaseMeta();
                break;
            case "Oracle":
                databaseInterface = new OracleDatabaseMeta();
                break;
            case "MS SQL Server (Native)":
                databaseInterface = new MSSQLServerNativeDatabaseMeta();
                break;
            default:
                databaseInterface = new BaseDatabaseMeta();
        }
        databaseInterface.displayName = name;
        databaseInterface.hostname = host;
        databaseInterface.databaseName = db;
        databaseInterface.port = port;
        databaseInterface.username = user;
        databaseInterface.password = pass;
    }

    public DatabaseInterface getDatabaseInterface() {
        return databaseInterface;
    }

    public String getName() {
        return databaseInterface.displayName;
    }

    public Properties getAttributes() {
        return databaseInterface.attributes;
    }

    public void setAttributes(Properties attributes) {
        databaseInterface.attributes = attributes;
    }

    public boolean supportsErrorHandlingOnBatchUpdates() {
        return true;
    }
}
