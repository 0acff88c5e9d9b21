// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.database;

public class MSSQLServerNativeDatabaseMeta extends BaseDatabaseMeta {
    @Override
    public String getURL() {
        return "jdbc:sqlserver://" + hostname + ":" + port + ";databaseName=" + databaseName;
    }
}
