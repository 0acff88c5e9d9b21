/*
 * Holds the target connection of the EpointCdcWrite step and tells the host how to build it:
 * getStep makes a new EpointCdcWrite on each call, and getStepData makes an empty
 * EpointCdcWriteData.
 */
package com.quaralia.di.cdc;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Settings of EpointCdcWrite: the target connection the change rows are applied to.
 */
public class EpointCdcWriteMeta extends BaseStepMeta implements StepMetaInterface {

    /**
     * The target connection; CdcExample adds it to the transformation before setting it here.
     */
    private DatabaseMeta databaseMeta;

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public void setDatabaseMeta(DatabaseMeta databaseMeta) {
        this.databaseMeta = databaseMeta;
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        return new EpointCdcWrite(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        return new EpointCdcWriteData();
    }

    @Override
    public String getDialogClassName() {
        // No dialog class is named for this step.
        return null;
    }
}
