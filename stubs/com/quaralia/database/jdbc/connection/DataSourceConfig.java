// Stand-in for the maker's framework data source settings: a JDBC URL and its credentials.
package com.quaralia.database.jdbc.connection;

public class DataSourceConfig {
    private final String url;
    private final String user;
    private final String password;
    private String dsType;

    public DataSourceConfig(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public void setDsType(String dsType) {
        this.dsType = dsType;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
