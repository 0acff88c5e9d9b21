package com.quaralia.di.cdc;

import com.quaralia.example.CdcExample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.Job;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/**
 * Runs the example's transformation and collects what its first two steps emit.
 */
class Transformations {
    /**
     * The database the MySQL tests capture from.
     */
    static final String DB = "cdc_test";
    /**
     * The database the example transformation writes into.
     */
    static final String TARGET = "cdc_test_target";

    /**
     * Filled by row listeners on the step threads during run, and read after waitUntilFinished.
     */
    final List<Object[]> positions = new ArrayList<>();
    final List<Object[]> changes = new ArrayList<>();
    long errors;

    /**
     * The database name doubles as the connection name, and the user is always cdc; only the
     * password varies, so a caller can pass it encrypted.
     */
    static DatabaseMeta mariaDb(String database, String password) {
        return new DatabaseMeta(database, "MySQL", "Native", "127.0.0.1", database, "3306", "cdc", password);
    }

    static void sql(String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "cdc", "cdc");
                Statement s = c.createStatement()) {
            // Both databases are created on every call so statements may name either. USE makes
            // unqualified names resolve in cdc_test.
            s.execute("CREATE DATABASE IF NOT EXISTS " + DB);
            s.execute("CREATE DATABASE IF NOT EXISTS " + TARGET);
            s.execute("USE " + DB);
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** The rows of a table, ordered by their first column, one string each. */
    static List<String> rows(String table) throws SQLException {
        return query("SELECT * FROM " + table + " ORDER BY 1");
    }

    /** The rows a statement answers, one string each. */
    static List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "cdc", "cdc");
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // Each column is followed by |, and a null column appends the text null, so the
                // row (1, NULL) reads 1|null|.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(rs.getString(i)).append('|');
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Runs until EpointCdc stops the transformation, or until stopAfterMillis when that is positive. */
    Transformations run(EpointCdcMeta cdc, DatabaseMeta target, String batchNum, long stopAfterMillis) throws Exception {
        TransMeta transMeta = new TransMeta();
        CdcExample.addSteps(transMeta, cdc, target);
        Trans trans = new Trans(transMeta);
        // The batch number reaches the steps through a parent Job built from batchNum.
        trans.setParentJob(new Job(batchNum));
        trans.prepareExecution();
        // Listeners are added after prepareExecution, once the steps exist, and before
        // startThreads, so no emitted row is missed.
        trans.findStep("EpointCdcSite read").addRowListener((meta, row) -> positions.add(row));
        trans.findStep("EpointCdc").addRowListener((meta, row) -> changes.add(row));
        trans.startThreads();
        // With zero or less, only EpointCdc itself can end the run.
        if (stopAfterMillis > 0) {
            CdcExample.stopAfter(trans, stopAfterMillis);
        }
        trans.waitUntilFinished();
        // The error count is read only after every step has finished.
        errors = trans.getErrors();
        return this;
    }
}
