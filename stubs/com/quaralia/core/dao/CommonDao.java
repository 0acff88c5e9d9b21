// Stand-in for the maker's framework data access object, on plain JDBC. A connection is opened on
// first use with autocommit off, and again after close(), so one instance serves many rows.
package com.quaralia.core.dao;

import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CommonDao {
    private final DataSourceConfig config;

    private Connection connection;

    private CommonDao(DataSourceConfig config) {
        this.config = config;
    }

    public static CommonDao getInstance(DataSourceConfig config) {
        return new CommonDao(config);
    }

    private Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
            connection.setAutoCommit(false);
        }
        return connection;
    }

    /** Upper-cased column name to its java.sql.Types code. */
    public Map<String, Integer> getTableFields(String tableName) throws SQLException {
        Map<String, Integer> fields = new HashMap<>();
        Connection conn = connection();
        try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, null)) {
            while (rs.next()) {
                fields.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
            }
        }
        return fields;
    }

    public CommonDao getCrudService() {
        return this;
    }

    /** Runs one statement with its parameters bound as given (the type only for NULL); the last argument is not used here. */
    public int executeSqlNative(String sql, Object[] params, int[] types, Object unused) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                if (params[i] == null) {
                    ps.setNull(i + 1, types[i]);
                } else {
                    ps.setObject(i + 1, params[i]);
                }
            }
            return ps.executeUpdate();
        }
    }

    public void commitTransaction() throws SQLException {
        connection().commit();
    }

    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }
}
