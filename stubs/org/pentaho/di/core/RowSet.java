// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// The buffer of rows between two steps, in the order they were put.
package org.pentaho.di.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.row.RowMetaInterface;

public class RowSet {
    private final LinkedBlockingQueue<Object[]> rows = new LinkedBlockingQueue<>();

    private volatile RowMetaInterface rowMeta;

    private volatile boolean done;

    public void putRow(RowMetaInterface rowMeta, Object[] row) {
        this.rowMeta = rowMeta;
        rows.add(row);
    }

    /** The next row, or null when none came within a tenth of a second. */
    public Object[] getRowWait() throws InterruptedException {
        return rows.poll(100, TimeUnit.MILLISECONDS);
    }

    public RowMetaInterface getRowMeta() {
        return rowMeta;
    }

    public void setDone() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }
}
