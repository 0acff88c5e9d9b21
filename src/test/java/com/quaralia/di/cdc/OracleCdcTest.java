/*
 * Runs the example transformation against an Oracle connection for user scott, with the table list
 * EMP;NOPE. It checks the change rows emitted and the rows that reach the MariaDB target. Only
 * changes to SCOTT.EMP come out.
 */
package com.quaralia.di.cdc;

import static com.quaralia.di.cdc.Transformations.TARGET;
import static com.quaralia.di.cdc.Transformations.mariaDb;
import static com.quaralia.di.cdc.Transformations.rows;
import static com.quaralia.di.cdc.Transformations.sql;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.database.DatabaseMeta;

import standin.oracle.OracleStandIn;

public class OracleCdcTest {

    @Test
    public void capturesTheWhiteListedTableOnly() throws Exception {
        // The target EMP is recreated empty, so the final check sees only rows written by this
        // run.
        sql("DROP TABLE IF EXISTS " + TARGET + ".EMP", "CREATE TABLE " + TARGET + ".EMP(ID INT PRIMARY KEY, NAME VARCHAR(50))");
        OracleStandIn.load("example/oracle-standin.sql");
        EpointCdcMeta cdc = new EpointCdcMeta();
        cdc.setDatabaseMeta(new DatabaseMeta("oracle", "Oracle", "Native", "127.0.0.1", "ORCL", "1521", "scott", "tiger"));
        // Tables are separated by semicolons. NOPE yields no change rows.
        cdc.setTableNames("EMP;NOPE");

        // The host stops the run after 6000 ms.
        Transformations run = new Transformations().run(cdc, mariaDb(TARGET, "cdc"), "job_" + System.nanoTime(), 6000);

        List<String> ops = new ArrayList<>();
        for (Object[] row : run.changes) {
            // row[0] holds the Oracle position as two numbers and a row id, the same form
            // EpointCdcSiteTest pushes to Redis.
            ops.add(row[0] + ":" + row[1] + "." + row[2] + ":" + row[3]);
        }
        assertEquals(Arrays.asList("1000000,1000002,AAAR3sAAEAAAACXAAA:SCOTT.EMP:I",
                "1000000,1000004,AAAR3sAAEAAAACXAAB:SCOTT.EMP:I", "1000000,1000008,AAAR3sAAEAAAACXAAA:SCOTT.EMP:U",
                "1000000,1000010,AAAR3sAAEAAAACXAAB:SCOTT.EMP:D"), ops);
        // Two inserts, an update and a delete leave one row.
        assertEquals(Arrays.asList("1|Jones|"), rows(TARGET + ".EMP"));
    }
}
