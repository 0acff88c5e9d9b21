// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// A connection's settings; the subclasses give the JDBC URL of their database type.
package org.pentaho.di.core.database;

import java.util.Properties;

public class BaseDatabaseMeta implements DatabaseInterface {
    String displayName;
    String hostname;
    String port;
    String databaseName;
    String username;
    String password;
    Properties attributes = new Properties();

    public String getDisplayName() {
        return displayName;
    }

    public String getHostname() {
        return hostname;
    }

    public String getDatabasePortNumberString() {
        return port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Properties getAttributes() {
        return attributes;
    }

    public boolean isUsingConnectionPool() {
        return false;
    }

    public String getURL() {
        throw new UnsupportedOperationException("no JDBC driver for " + displayName + " in this stand-in");
    }
}
