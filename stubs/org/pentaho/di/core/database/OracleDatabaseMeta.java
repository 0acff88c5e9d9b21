// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.database;

public class OracleDatabaseMeta extends BaseDatabaseMeta {
    @Override
    public String getURL() {
        return "jdbc:oracle:thin:@" + hostname + ":" + port + ":" + databaseName;
    }
}
