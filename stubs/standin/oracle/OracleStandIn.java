// Stand-in for an Oracle server with LogMiner, which can't be had here. It is a JDBC driver for the
// same "jdbc:oracle:thin:@..." URLs that answers through one in-memory H2 database in Oracle mode.
// That database holds the dictionary views the session reads (V$DATABASE, ALL_TABLES, ALL_TAB_COLUMNS)
// as tables, and V$LOGMNR_CONTENTS as a view of the redo table LOGMNR_REDO from the SCN that
// DBMS_LOGMNR.START_LOGMNR was given. Its content is filled by whoever uses it: see load().
// PL/SQL calls "BEGIN pkg.proc(NAME => arg, ...); END;" are run as H2 calls of Java aliases.
package standin.oracle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleStandIn implements Driver {
    private static final String H2_URL = "jdbc:h2:mem:oracle-stand-in;MODE=Oracle;DB_CLOSE_DELAY=-1";

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS V$DATABASE(NAME VARCHAR(30), CURRENT_SCN NUMBER)",
        "CREATE TABLE IF NOT EXISTS ALL_TABLES(OWNER VARCHAR(128), TABLE_NAME VARCHAR(128))",
        "CREATE TABLE IF NOT EXISTS ALL_TAB_COLUMNS(OWNER VARCHAR(128), TABLE_NAME VARCHAR(128),"
            + " COLUMN_NAME VARCHAR(128), DATA_TYPE VARCHAR(128), COLUMN_ID NUMBER)",
        "CREATE TABLE IF NOT EXISTS LOGMNR_REDO(SCN NUMBER, COMMIT_SCN NUMBER, \"TIMESTAMP\" DATE,"
            + " OPERATION VARCHAR(32), OPERATION_CODE NUMBER, SEG_OWNER VARCHAR(128), TABLE_NAME VARCHAR(128),"
            + " ROW_ID VARCHAR(18), SQL_REDO VARCHAR(4000))",
        "CREATE TABLE IF NOT EXISTS LOGMNR_SESSION(ID INT PRIMARY KEY, START_SCN NUMBER)",
        "CREATE VIEW IF NOT EXISTS V$LOGMNR_CONTENTS AS SELECT R.* FROM LOGMNR_REDO R, LOGMNR_SESSION S"
            + " WHERE R.SCN >= S.START_SCN",
        "CREATE SCHEMA IF NOT EXISTS DBMS_LOGMNR",
        "CREATE CONSTANT IF NOT EXISTS DBMS_LOGMNR.COMMITTED_DATA_ONLY VALUE 2",
        "CREATE CONSTANT IF NOT EXISTS DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG VALUE 16",
        "CREATE CONSTANT IF NOT EXISTS DBMS_LOGMNR.CONTINUOUS_MINE VALUE 1024",
        "CREATE CONSTANT IF NOT EXISTS DBMS_LOGMNR.NO_ROWID_IN_STMT VALUE 2048",
        "CREATE ALIAS IF NOT EXISTS DBMS_LOGMNR.START_LOGMNR FOR \"standin.oracle.OracleStandIn.startLogMiner\"",
        "CREATE ALIAS IF NOT EXISTS DBMS_LOGMNR.END_LOGMNR FOR \"standin.oracle.OracleStandIn.endLogMiner\"" };

    static {
        try {
            // Ahead of any real Oracle driver, which would find no server here.
            List<Driver> others = new ArrayList<>();
            for (Driver driver : Collections.list(DriverManager.getDrivers())) {
                if (driver.acceptsURL("jdbc:oracle:thin:@localhost:1521:ORCL")) {
                    DriverManager.deregisterDriver(driver);
                    others.add(driver);
                }
            }
            DriverManager.registerDriver(new OracleStandIn());
            for (Driver driver : others) {
                DriverManager.registerDriver(driver);
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Runs an H2 script (the dictionary rows and the redo rows) against the stand-in. */
    public static void load(String scriptFile) throws SQLException {
        try (Connection connection = h2(); PreparedStatement ps = connection.prepareStatement("RUNSCRIPT FROM ?")) {
            ps.setString(1, scriptFile);
            ps.execute();
        }
    }

    private static Connection h2() throws SQLException {
        Connection connection = DriverManager.getConnection(H2_URL);
        try (Statement statement = connection.createStatement()) {
            for (String sql : SCHEMA) {
                statement.execute(sql);
            }
        }
        return connection;
    }

    public static void startLogMiner(Connection connection, long startScn, int options) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("MERGE INTO LOGMNR_SESSION KEY(ID) VALUES (1, ?)")) {
            ps.setLong(1, startScn);
            ps.execute();
        }
    }

    public static void endLogMiner(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM LOGMNR_SESSION");
        }
    }

    /** "BEGIN A.B(X => ?, Y => 1); END;" becomes "CALL A.B(?, 1)". */
    static String toH2Call(String plsql) {
        String call = plsql.trim().replaceFirst("(?i)^BEGIN\\s+", "CALL ").replaceFirst(";\\s*END;$", "")
                .replaceAll("\\b\\w+\\s*=>\\s*", "");
        return call.endsWith(")") ? call : call + "()";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = h2();
        return (Connection) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                    if (method.getName().equals("prepareCall")) {
                        args[0] = toH2Call((String) args[0]);
                    }
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:oracle:thin:@");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getGlobal();
    }
}
