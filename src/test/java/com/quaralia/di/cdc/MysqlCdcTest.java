package com.quaralia.di.cdc;

import static com.quaralia.di.cdc.Transformations.DB;
import static com.quaralia.di.cdc.Transformations.TARGET;
import static com.quaralia.di.cdc.Transformations.mariaDb;
import static com.quaralia.di.cdc.Transformations.rows;
import static com.quaralia.di.cdc.Transformations.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaralia.core.utils.memory.RedisCacheUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.encryption.Encr;

public class MysqlCdcTest {

    private static EpointCdcMeta cdc(String tableNames, String password) {
        EpointCdcMeta cdc = new EpointCdcMeta();
        cdc.setDatabaseMeta(mariaDb(DB, password));
        cdc.setTableNames(tableNames);
        cdc.setTryTimes("2");
        return cdc;
    }

    @Test
    public void capturesInsertUpdateDeleteAndMakesTheTargetEqual() throws Exception {
        long id = System.currentTimeMillis() % 1_000_000_000;
        String table = "orders_" + id;
        sql("CREATE TABLE " + table + "(id INT PRIMARY KEY, name VARCHAR(20), note VARCHAR(20), created DATETIME)",
                "CREATE TABLE " + TARGET + "." + table + " LIKE " + table,
                "INSERT INTO " + table + " VALUES (1, 'a', 'x', '2024-01-02 03:04:05'), (2, 'b', 'y', NULL)",
                "UPDATE " + table + " SET note = NULL, name = 'c' WHERE id = 1",
                "DELETE FROM " + table + " WHERE id = 2");

        // The source password is stored the way the host stores it: encrypted.
        Transformations run = new Transformations().run(cdc(table, Encr.PREFIX + Encr.encryptPassword("cdc")),
                mariaDb(TARGET, "cdc"), "job_" + id, 0);

        // DROP statements of other tables in the binlog come out too: only this table's rows count here.
        List<String> ops = new ArrayList<>();
        for (Object[] row : run.changes) {
            if (table.equals(row[2])) {
                ops.add(row[1] + "." + row[2] + ":" + row[3] + ":" + row[5]);
            }
        }
        String t = DB + "." + table;
        assertEquals(Arrays.asList(t + ":I:id", t + ":I:id", t + ":U:id", t + ":D:id"), ops);
        assertEquals(0, run.errors);
        assertEquals(Arrays.asList("1|c|null|2024-01-02 03:04:05|"), rows(TARGET + "." + table));
        assertEquals(rows(DB + "." + table), rows(TARGET + "." + table));
    }

    @Test
    public void resumesFromThePositionTheSiteHandsBack() throws Exception {
        long id = System.currentTimeMillis() % 1_000_000_000 + 1;
        String table = "resumed_" + id;
        String saved;
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "cdc", "cdc");
                ResultSet rs = c.createStatement().executeQuery("SHOW MASTER STATUS")) {
            rs.next();
            saved = "mysql," + rs.getString("File") + "," + rs.getLong("Position") + "#" + rs.getLong("Position");
        }
        new RedisCacheUtil().putByString("cdcsite-" + id + "_Mysql_B", saved);
        sql("CREATE TABLE " + table + "(id INT PRIMARY KEY, name VARCHAR(20))",
                "CREATE TABLE " + TARGET + "." + table + " LIKE " + table, "INSERT INTO " + table + " VALUES (7, 'z')");

        Transformations run = new Transformations().run(cdc(table, "cdc"), mariaDb(TARGET, "cdc"), "job_" + id, 0);

        assertEquals(saved, run.positions.get(0)[0]);
        assertEquals(1, run.changes.size());
        assertEquals("I", run.changes.get(0)[3]);
        long savedPos = Long.parseLong(saved.split(",")[2].split("#")[0]);
        assertTrue(Long.parseLong(run.changes.get(0)[0].toString().split(",")[1].split("#")[0]) >= savedPos);
        assertEquals(Arrays.asList("7|z|"), rows(TARGET + "." + table));
    }
}
