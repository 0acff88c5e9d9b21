/*
 * Drives a single EpointCdcSite step by hand and checks the Redis state it reads and writes. For
 * batch job_N, pending positions sit in the list cdcsite-N. The last confirmed positions sit under
 * cdcsite-N_Mysql_B, cdcsite-N_Oracle_B and cdcsite-N_Oracle_C. GET_POSITION emits where capture
 * should resume. MARK_DONE stores the finished position and trims pending entries up to it. Every
 * scenario takes a fresh batch from System.nanoTime, so no keys are shared.
 */
package com.quaralia.di.cdc;

import static org.junit.Assert.assertEquals;

import com.quaralia.core.utils.memory.RedisCacheUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;

public class EpointCdcSiteTest {
    private final RedisCacheUtil redis = new RedisCacheUtil();

    /** Runs one EpointCdcSite of the given type over the input rows [pos, type]; returns what it emits. */
    private static List<Object> site(EpointCdcSiteMeta.SiteType type, String batch, Object[]... input) throws Exception {
        EpointCdcSiteMeta meta = new EpointCdcSiteMeta();
        meta.setSiteType(type.getDescription());
        TransMeta transMeta = new TransMeta();
        transMeta.addStep(new StepMeta("site", meta));
        Trans trans = new Trans(transMeta);
        // The Redis keys checked below are cdcsite- followed by the part of this value after the
        // underscore.
        trans.setVariable("dxp_batchnum", batch);
        StepInterface step = meta.getStep(transMeta.getSteps().get(0), meta.getStepData(), 0, transMeta, trans);
        RowSet rows = new RowSet();
        RowMeta rowMeta = new RowMeta();
        rowMeta.addValueMeta(ValueMetaFactory.createValueMeta("pos", 2));
        rowMeta.addValueMeta(ValueMetaFactory.createValueMeta("type", 2));
        for (Object[] row : input) {
            rows.putRow(rowMeta, row);
        }
        rows.setDone();
        step.setInputRowSet(rows);
        List<Object> out = new ArrayList<>();
        // Only the first field of each emitted row is collected.
        step.addRowListener((m, row) -> out.add(row[0]));
        // processRow is called until it returns false.
        while (step.processRow(meta, null)) {
            // next row
        }
        return out;
    }

    private static String batch() {
        return "job_" + System.nanoTime();
    }

    @Test
    public void typeZeroHandsBackTheOldestPendingPositionElseTheCheckpoint() throws Exception {
        String pending = batch();
        String key = "cdcsite-" + pending.split("_")[1];
        // lpush adds at the head, so rpop takes from the tail and returns 100#120, the first one
        // pushed.
        redis.lpush(key, Arrays.asList("mysql,bin.000001,100#120", "mysql,bin.000001,200#220"));
        // With pending entries, the oldest is emitted with ,1 appended. Afterwards the list holds
        // only that entry.
        assertEquals(Arrays.asList("mysql,bin.000001,100#120,1"), site(EpointCdcSiteMeta.SiteType.GET_POSITION, pending));
        assertEquals("mysql,bin.000001,100#120", redis.rpop(key));
        assertEquals(null, redis.rpop(key));

        String checkpoint = batch();
        // With no pending list, the checkpoint under _Mysql_B is emitted exactly as stored, with
        // no suffix.
        redis.putByString("cdcsite-" + checkpoint.split("_")[1] + "_Mysql_B", "mysql,bin.000002,4#40");
        assertEquals(Arrays.asList("mysql,bin.000002,4#40"), site(EpointCdcSiteMeta.SiteType.GET_POSITION, checkpoint));

        String oracle = batch();
        String oracleKey = "cdcsite-" + oracle.split("_")[1];
        // The Oracle result mixes both keys: 100 comes from _B, and 130,7 comes from _C, giving
        // oracle,100,130,7.
        redis.putByString(oracleKey + "_Oracle_B", "oracle,100,120,-1");
        redis.putByString(oracleKey + "_Oracle_C", "oracle,90,130,7");
        assertEquals(Arrays.asList("oracle,100,130,7"), site(EpointCdcSiteMeta.SiteType.GET_POSITION, oracle));

        // When nothing is stored for the batch, no row is emitted.
        assertEquals(Arrays.asList(), site(EpointCdcSiteMeta.SiteType.GET_POSITION, batch()));
    }

    @Test
    public void typeOneStoresTheDonePositionAndTrimsThePendingOnesUpToIt() throws Exception {
        String batch = batch();
        String key = "cdcsite-" + batch.split("_")[1];
        // Positions compare as numbers: 900 comes before 1000.
        redis.lpush(key, Arrays.asList("mysql,bin.000001,900#920", "mysql,bin.000001,1000#1020", "mysql,bin.000001,1100#1120"));

        // The input row is [position without the database prefix, database type], and it is passed
        // on unchanged.
        List<Object> out = site(EpointCdcSiteMeta.SiteType.MARK_DONE, batch, new Object[] { "bin.000001,1000#1020", "mysql" });

        assertEquals(Arrays.asList("bin.000001,1000#1020"), out);
        // The stored checkpoint gets the mysql, prefix back.
        assertEquals("mysql,bin.000001,1000#1020", redis.getByString(key + "_Mysql_B"));
        // Entries up to and including the done one are removed. 900 counts as before 1000, so only
        // 1100#1120 is left.
        assertEquals("mysql,bin.000001,1100#1120", redis.rpop(key));
        assertEquals(null, redis.rpop(key));

        String oracle = batch();
        String oracleKey = "cdcsite-" + oracle.split("_")[1];
        // The first numbers are equal, so the entries ending 999 and 1000 fall at or before the
        // done position, while 1001 stays.
        redis.lpush(oracleKey, Arrays.asList("oracle,1000000,999,AAA", "oracle,1000000,1000,AAB", "oracle,1000000,1001,AAC"));
        site(EpointCdcSiteMeta.SiteType.MARK_DONE, oracle, new Object[] { "1000000,1000,AAB", "oracle" });
        // A done Oracle position is stored under _Oracle_C, not _Oracle_B.
        assertEquals("oracle,1000000,1000,AAB", redis.getByString(oracleKey + "_Oracle_C"));
        assertEquals("oracle,1000000,1001,AAC", redis.rpop(oracleKey));
        assertEquals(null, redis.rpop(oracleKey));
    }
}
