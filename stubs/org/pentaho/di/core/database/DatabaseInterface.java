// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.database;

import java.util.Properties;

public interface DatabaseInterface {
    String getDisplayName();

    String getHostname();

    String getDatabasePortNumberString();

    String getDatabaseName();

    String getUsername();

    String getPassword();

    Properties getAttributes();

    boolean isUsingConnectionPool();

    /** The JDBC URL of this connection. */
    String getURL();
}
