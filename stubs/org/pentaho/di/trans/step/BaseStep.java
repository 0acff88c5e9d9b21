// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// A step reads the rows of the step before it and writes rows to the step after it.
package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

public class BaseStep implements StepInterface {
    protected boolean first = true;

    private final StepMeta stepMeta;
    private final Trans trans;
    private final List<RowListener> rowListeners = new ArrayList<>();
    private RowSet inputRowSet;
    private RowSet outputRowSet;
    private RowMetaInterface inputRowMeta;
    private volatile boolean stopped;
    private long errors;

    public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        this.stepMeta = stepMeta;
        this.trans = trans;
    }

    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
        return true;
    }

    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        return false;
    }

    /** The next input row; null when the step before is done and all its rows are read, or when stopped. */
    public Object[] getRow() throws KettleException {
        while (inputRowSet != null && !stopped) {
            boolean done = inputRowSet.isDone();
            Object[] row;
            try {
                row = inputRowSet.getRowWait();
            } catch (InterruptedException e) {
                throw new KettleException("interrupted", e);
            }
            if (row != null) {
                inputRowMeta = inputRowSet.getRowMeta();
                return row;
            }
            if (done) {
                return null;
            }
        }
        return null;
    }

    public void putRow(RowMetaInterface rowMeta, Object[] row) {
        for (RowListener listener : rowListeners) {
            listener.rowWrittenEvent(rowMeta, row);
        }
        if (outputRowSet != null) {
            outputRowSet.putRow(rowMeta, row);
        }
    }

    public RowMetaInterface getInputRowMeta() {
        return inputRowMeta;
    }

    public Trans getTrans() {
        return trans;
    }

    public void setInputRowSet(RowSet rowSet) {
        inputRowSet = rowSet;
    }

    public void setOutputRowSet(RowSet rowSet) {
        outputRowSet = rowSet;
    }

    public void addRowListener(RowListener listener) {
        rowListeners.add(listener);
    }

    /** Stops every step of the transformation. */
    public void stopAll() {
        trans.stopAll();
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setOutputDone() {
        if (outputRowSet != null) {
            outputRowSet.setDone();
        }
    }

    public long getErrors() {
        return errors;
    }

    public void setErrors(long errors) {
        this.errors = errors;
    }

    public void logBasic(String message) {
        System.out.println(stepMeta.getName() + " - " + message);
    }

    public void logError(String message) {
        System.err.println(stepMeta.getName() + " - ERROR - " + message);
    }

    public void logError(String message, Throwable error) {
        logError(message);
        error.printStackTrace();
    }

    /** Called once when the step has ended; a step releases what it holds here. */
    public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
    }
}
