/*
 * End-to-end runs of MySQL capture against a local server. Statements made in the source reach the
 * binlog, EpointCdc emits them as change rows, and the example transformation writes them into
 * cdc_test_target. Source and target tables are then compared. Each test takes an id from the
 * clock and uses it for its table names and its batch job_<id>. The Redis keys and the
 * cdc-<id>-history.dat file removed at the end therefore belong to that run alone.
 */
package com.quaralia.di.cdc;

import static com.quaralia.di.cdc.Transformations.DB;
import static com.quaralia.di.cdc.Transformations.TARGET;
import static com.quaralia.di.cdc.Transformations.mariaDb;
import static com.quaralia.di.cdc.Transformations.query;
import static com.quaralia.di.cdc.Transformations.rows;
import static com.quaralia.di.cdc.Transformations.sql;
import static org.junit.Assert.assertEquals;

import com.quaralia.core.utils.memory.RedisCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.encryption.Encr;

public class MysqlCdcTest {

    private static EpointCdcMeta cdc(String database, String tableNames, String password) {
        EpointCdcMeta cdc = new EpointCdcMeta();
        cdc.setDatabaseMeta(mariaDb(database, password));
        cdc.setTableNames(tableNames);
        cdc.setTryTimes("5");
        return cdc;
    }

    @Test
    public void capturesInsertUpdateDeleteAndMakesTheTargetEqual() throws Exception {
        // The modulo keeps the id below 1,000,000,000.
        long id = System.currentTimeMillis() % 1_000_000_000;
        String table = "orders_" + id;
        // The target is created LIKE the source so their columns match. All changes happen before
        // the run starts, so they are read back from the binlog.
        sql("CREATE TABLE " + table + "(id INT PRIMARY KEY, name VARCHAR(20), note VARCHAR(20), created DATETIME)",
                "CREATE TABLE " + TARGET + "." + table + " LIKE " + table,
                "INSERT INTO " + table + " VALUES (1, 'a', 'x', '2024-01-02 03:04:05'), (2, 'b', 'y', NULL)",
                "UPDATE " + table + " SET note = NULL, name = 'c' WHERE id = 1",
                "DELETE FROM " + table + " WHERE id = 2");

        // The source password is stored the way the host stores it: encrypted.
        Transformations run = new Transformations().run(cdc(DB, table, Encr.PREFIX + Encr.encryptPassword("cdc")),
                mariaDb(TARGET, "cdc"), "job_" + id, 0);

        // DROP statements of other tables in the binlog come out too: only this table's rows count here.
        List<String> ops = new ArrayList<>();
        // row[1] holds the database, row[2] the table, row[3] the operation and row[5] the key
        // fields.
        for (Object[] row : run.changes) {
            if (table.equals(row[2])) {
                ops.add(row[1] + "." + row[2] + ":" + row[3] + ":" + row[5]);
            }
        }
        String t = DB + "." + table;
        // Two inserts, one update and one delete, in source order, all keyed on id.
        assertEquals(Arrays.asList(t + ":I:id", t + ":I:id", t + ":U:id", t + ":D:id"), ops);
        assertEquals(0, run.errors);
        // The nulled note stays null, and the DATETIME arrives unchanged; row 2 is gone. The
        // trailing | comes from rows ending every column with one.
        assertEquals(Arrays.asList("1|c|null|2024-01-02 03:04:05|"), rows(TARGET + "." + table));
        assertEquals(rows(DB + "." + table), rows(TARGET + "." + table));
        new File("cdc-" + id + "-history.dat").delete();
    }

    private static long binlogReaders() {
        // Counts live threads whose names start with blc-.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("blc-")).count();
    }

    @Test(timeout = 120_000)
    public void aRunFromTheEndOfAnIdleBinlogStartsThereAndLeavesNoBinlogReaderWhenTheHostStopsIt() throws Exception {
        // Adding 2 here and 1 in the resume test gives the three tests different ids even within
        // the same millisecond.
        long id = System.currentTimeMillis() % 1_000_000_000 + 2;
        // The first two columns of SHOW MASTER STATUS, the binlog file and position, become the
        // stored checkpoint, so capture starts at the current end of the binlog.
        String[] end = query("SHOW MASTER STATUS").get(0).split("\\|");
        new RedisCacheUtil().putByString("cdcsite-" + id + "_Mysql_B", "mysql," + end[0] + "," + end[1]);
        // No statement here creates or touches idle_<id>, so there is nothing to capture.
        EpointCdcMeta cdc = cdc(DB, "idle_" + id, "cdc");
        cdc.setTryTimes("100");

        // This run does not end by itself; the host stops it after 8000 ms.
        Transformations run = new Transformations().run(cdc, mariaDb(TARGET, "cdc"), "job_" + id, 8000);

        assertEquals(Arrays.asList(), run.changes);
        assertEquals(0, run.errors);
        // The binlog client reads in a thread named "blc-<host>:<port>" until the engine stops.
        for (int i = 0; i < 50 && binlogReaders() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, binlogReaders());
        new File("cdc-" + id + "-history.dat").delete();
    }

    @Test
    public void secondRunOfTheBatchResumesWithTheSchemasOfTheFirst() throws Exception {
        long id = System.currentTimeMillis() % 1_000_000_000 + 1;
        String source = "cdc_test_resume." + "items_" + id;
        String target = TARGET + ".items_" + id;
        // The table is created before run 1; a DROP in another database comes after it in the binlog.
        sql("CREATE DATABASE IF NOT EXISTS cdc_test_resume",
                "CREATE TABLE " + source + "(id INT PRIMARY KEY, name VARCHAR(20), updated DATETIME)",
                "CREATE TABLE " + target + " LIKE " + source, "INSERT INTO " + source + " VALUES (1, 'a', NULL), (2, 'b', NULL)",
                "CREATE TABLE " + TARGET + ".dropped_" + id + "(id INT)", "DROP TABLE " + TARGET + ".dropped_" + id);
        EpointCdcMeta cdc = cdc("cdc_test_resume", "items_" + id, "cdc");
        // The first run of the batch brings the target level with the source.
        new Transformations().run(cdc, mariaDb(TARGET, "cdc"), "job_" + id, 0);
        assertEquals(rows(source), rows(target));

        sql("INSERT INTO " + source + " VALUES (3, 'c', NULL)",
                "UPDATE " + source + " SET updated = '2026-12-11 09:30:00' WHERE id = 1", "DELETE FROM " + source + " WHERE id = 2");
        // The second run of the same batch resumes after the first run's position, so only the
        // three new changes come out.
        Transformations run = new Transformations().run(cdc, mariaDb(TARGET, "cdc"), "job_" + id, 0);

        List<String> ops = new ArrayList<>();
        for (Object[] row : run.changes) {
            ops.add(row[2] + ":" + row[3]);
        }
        assertEquals(Arrays.asList("items_" + id + ":I", "items_" + id + ":U", "items_" + id + ":D"), ops);
        assertEquals(0, run.errors);
        // Row 1 carries the new updated value, row 2 is deleted and row 3 is inserted.
        assertEquals(Arrays.asList("1|a|2026-12-11 09:30:00|", "3|c|null|"), rows(target));
        assertEquals(rows(source), rows(target));
        new File("cdc-" + id + "-history.dat").delete();
    }
}
