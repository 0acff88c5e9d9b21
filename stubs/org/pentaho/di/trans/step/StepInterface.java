// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;

public interface StepInterface {
    boolean init(StepMetaInterface smi, StepDataInterface sdi);

    boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException;

    void setInputRowSet(RowSet rowSet);

    void setOutputRowSet(RowSet rowSet);

    void addRowListener(RowListener listener);

    boolean isStopped();

    void setStopped(boolean stopped);

    void setOutputDone();

    long getErrors();

    void setErrors(long errors);

    void logError(String message, Throwable error);

    void dispose(StepMetaInterface smi, StepDataInterface sdi);
}
