// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// Inserts rows through JDBC on the connection of a DatabaseMeta.
package org.pentaho.di.core.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.pentaho.di.core.encryption.Encr;
import org.pentaho.di.core.row.RowMetaInterface;

public class Database {
    private final DatabaseMeta databaseMeta;

    private Connection connection;

    private PreparedStatement prepStatementInsert;

    public Database(Object parent, DatabaseMeta databaseMeta) {
        this.databaseMeta = databaseMeta;
    }

    public void connect() throws SQLException {
        DatabaseInterface db = databaseMeta.getDatabaseInterface();
        connection = DriverManager.getConnection(db.getURL(), db.getUsername(),
                Encr.decryptPasswordOptionallyEncrypted(db.getPassword()));
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public void prepareInsert(RowMetaInterface rowMeta, String tableName) throws SQLException {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < rowMeta.size(); i++) {
            columns.append(i == 0 ? "" : ", ").append(rowMeta.getValueMeta(i).getName());
            marks.append(i == 0 ? "?" : ", ?");
        }
        prepStatementInsert = connection.prepareStatement(
                "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + marks + ")");
    }

    public PreparedStatement getPrepStatementInsert() {
        return prepStatementInsert;
    }

    public void setValues(RowMetaInterface rowMeta, Object[] data, PreparedStatement ps) throws SQLException {
        for (int i = 0; i < rowMeta.size(); i++) {
            Object value = data[i];
            // Every value is bound with setObject, a Date as a Timestamp, whatever its value meta
            // says, in this stub; Kettle's Database binds each value by the type of its value
            // meta.
            ps.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    public void insertRow(PreparedStatement ps) throws SQLException {
        ps.executeUpdate();
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public Connection getConnection() {
        return connection;
    }
}
