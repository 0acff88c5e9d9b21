// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.database;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MySQLDatabaseMeta extends BaseDatabaseMeta {
    /** Attributes named EXTRA_OPTION_MYSQL.x become URL options x=value. */
    @Override
    public String getURL() {
        StringBuilder url = new StringBuilder("jdbc:mysql://" + hostname + ":" + port + "/" + databaseName + "?useSSL=false");
        for (String name : attributes.stringPropertyNames()) {
            if (name.startsWith("EXTRA_OPTION_MYSQL.")) {
                try {
                    url.append('&').append(name.substring(19)).append('=')
                            .append(URLEncoder.encode(attributes.getProperty(name), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return url.toString();
    }
}
