/*
 * Holds the EpointCdc step's settings as plain bean properties and tells the host how to build the
 * step. getStep makes a new EpointCdc on each call from the host's step meta, data, copy number,
 * transformation meta and transformation. getStepData supplies the empty EpointCdcData the host
 * passes back into getStep, and getDialogClassName names the dialog class the host loads by name.
 */
package com.quaralia.di.cdc;

import com.quaralia.di.ui.cdc.EpointCdcDialog;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Settings of EpointCdc: the source connection, its tables ("a;b"), how many empty polls end the
 * capture, an Oracle white list, and the Oracle CDB user, password and service name.
 */
public class EpointCdcMeta extends BaseStepMeta implements StepMetaInterface {

    /**
     * The source connection, which must be one the transformation knows; CdcExample adds it with
     * addDatabase before setting it here.
     */
    private DatabaseMeta databaseMeta;

    private String tableNames;

    /**
     * Kept as text; CdcExample sets it from the settings file without parsing it.
     */
    private String tryTimes;

    private String whiteList;

    private String oracleUsername;

    /**
     * Stored as given, encrypted or plain.
     */
    private String oraclePassword;

    private String oracleServiceName;

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public void setDatabaseMeta(DatabaseMeta databaseMeta) {
        this.databaseMeta = databaseMeta;
    }

    public String getTableNames() {
        return tableNames;
    }

    public void setTableNames(String tableNames) {
        this.tableNames = tableNames;
    }

    public String getTryTimes() {
        return tryTimes;
    }

    public void setTryTimes(String tryTimes) {
        this.tryTimes = tryTimes;
    }

    public String getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(String whiteList) {
        this.whiteList = whiteList;
    }

    public String getOracleUsername() {
        return oracleUsername;
    }

    public void setOracleUsername(String oracleUsername) {
        this.oracleUsername = oracleUsername;
    }

    public String getOraclePassword() {
        return oraclePassword;
    }

    public void setOraclePassword(String oraclePassword) {
        this.oraclePassword = oraclePassword;
    }

    public String getOracleServiceName() {
        return oracleServiceName;
    }

    public void setOracleServiceName(String oracleServiceName) {
        this.oracleServiceName = oracleServiceName;
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        // The meta only configures: each call yields a new step object sharing this meta's
        // settings.
        return new EpointCdc(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        return new EpointCdcData();
    }

    @Override
    public String getDialogClassName() {
        // The class is loaded by name; CdcExample calls its (Shell, Object, TransMeta, String)
        // constructor through reflection.
        return EpointCdcDialog.class.getName();
    }
}
