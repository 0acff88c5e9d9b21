/*
 * Runs EpointCdcWrite as the only step of a transformation writing to the MariaDB target. It
 * checks that the step finishes once its input ends and that a row it cannot write is counted as
 * an error. The input fields are named after the keys of CDCEngine.getMeta, so the test rows
 * follow the engine's change-row layout.
 */
package com.quaralia.di.cdc;

import static org.junit.Assert.assertEquals;

import com.quaralia.cdc.CDCEngine;

import java.util.HashMap;

import org.junit.Test;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class EpointCdcWriteTest {

    /** Runs a transformation of EpointCdcWrite alone over the change rows until it ends; the errors counted. */
    private static long write(Object[]... input) throws Exception {
        EpointCdcWriteMeta write = new EpointCdcWriteMeta();
        write.setDatabaseMeta(Transformations.mariaDb(Transformations.TARGET, "cdc"));
        TransMeta transMeta = new TransMeta();
        transMeta.addStep(new StepMeta("EpointCdcWrite", write));
        Trans trans = new Trans(transMeta);
        // prepareExecution builds the steps, so findStep can reach the step to feed before
        // startThreads.
        trans.prepareExecution();
        RowSet rows = new RowSet();
        RowMeta rowMeta = new RowMeta();
        for (String name : new CDCEngine().getMeta().keySet()) {
            rowMeta.addValueMeta(ValueMetaFactory.createValueMeta(name, 2));
        }
        for (Object[] row : input) {
            rows.putRow(rowMeta, row);
        }
        // setDone marks the end of input, which the first test needs for the step to finish.
        rows.setDone();
        trans.findStep("EpointCdcWrite").setInputRowSet(rows);
        trans.startThreads();
        trans.waitUntilFinished();
        return trans.getErrors();
    }

    @Test(timeout = 30_000)
    public void endsWhenItsInputEnds() throws Exception {
        assertEquals(0, write());
    }

    @Test(timeout = 30_000)
    public void aRowThatCannotBeWrittenCountsAsAnError() throws Exception {
        // The target table is dropped first, so the insert must fail, giving exactly one error.
        Transformations.sql("DROP TABLE IF EXISTS " + Transformations.TARGET + ".missing");
        assertEquals(1, write(new Object[] { "bin.000001,4#4", Transformations.TARGET, "missing", "I",
            "{\"after_data\":{\"id\":{\"type\":\"null:INT32\",\"value\":1}}}", "id", "mysql", "", new HashMap<>() }));
    }
}
