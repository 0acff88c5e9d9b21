package com.quaralia.example;

import com.quaralia.cdc.util.DxpConstantUtil;
import com.quaralia.di.cdc.EpointCdcMeta;
import com.quaralia.di.cdc.EpointCdcSiteMeta;
import com.quaralia.di.cdc.EpointCdcWriteMeta;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.Job;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMeta;

import standin.oracle.OracleStandIn;

/**
 * Plays the host's part: builds one transformation EpointCdcSite (type 0) -> EpointCdc ->
 * EpointCdcWrite -> EpointCdcSite (type 1) from a settings file and runs it, printing each change
 * row EpointCdc emits. With --dialog it opens EpointCdc's settings dialog instead.
 *
 * Usage: CdcExample settings.properties [--dialog]
 */
public class CdcExample {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        TransMeta transMeta = new TransMeta();
        DatabaseMeta source = connection("source", settings);
        transMeta.addDatabase(source);
        DatabaseMeta target = connection("target", settings);
        transMeta.addDatabase(target);

        EpointCdcMeta cdc = new EpointCdcMeta();
        cdc.setDatabaseMeta(source);
        cdc.setTableNames(settings.getProperty("tableNames"));
        cdc.setTryTimes(settings.getProperty("tryTimes"));
        cdc.setWhiteList(settings.getProperty("whiteList"));
        cdc.setOracleUsername(settings.getProperty("oracle.username"));
        cdc.setOraclePassword(settings.getProperty("oracle.password"));
        cdc.setOracleServiceName(settings.getProperty("oracle.serviceName"));
        addSteps(transMeta, cdc, target);

        if (Arrays.asList(args).contains("--dialog")) {
            openDialog(transMeta, cdc);
            return;
        }
        if (settings.getProperty("oracle.standin.script") != null) {
            OracleStandIn.load(settings.getProperty("oracle.standin.script"));
        }
        Trans trans = new Trans(transMeta);
        trans.setParentJob(new Job(settings.getProperty("batchNum")));
        trans.prepareExecution();
        trans.findStep("EpointCdc").addRowListener((rowMeta, row) -> System.out.println(Arrays.toString(row)));
        trans.startThreads();
        if (settings.getProperty("seconds") != null) {
            // EpointCdc stops itself after tryTimes empty MySQL or SQL Server polls; Oracle capture
            // runs until the host stops it.
            stopAfter(trans, 1000L * Integer.parseInt(settings.getProperty("seconds")));
        }
        trans.waitUntilFinished();
        System.exit(trans.getErrors() == 0 ? 0 : 1);
    }

    /**
     * Adds the steps EpointCdcSite (type 0) "EpointCdcSite read" -> "EpointCdc" -> "EpointCdcWrite"
     * -> EpointCdcSite (type 1) "EpointCdcSite done", in the order rows pass through them.
     */
    public static void addSteps(TransMeta transMeta, EpointCdcMeta cdc, DatabaseMeta target) {
        EpointCdcWriteMeta write = new EpointCdcWriteMeta();
        write.setDatabaseMeta(target);
        EpointCdcSiteMeta done = new EpointCdcSiteMeta();
        done.setSiteType(EpointCdcSiteMeta.SiteType.MARK_DONE.getDescription());
        transMeta.addStep(new StepMeta("EpointCdcSite read", new EpointCdcSiteMeta()));
        transMeta.addStep(new StepMeta("EpointCdc", cdc));
        transMeta.addStep(new StepMeta("EpointCdcWrite", write));
        transMeta.addStep(new StepMeta("EpointCdcSite done", done));
    }

    /** Stops every step of the transformation after the given time, as a user stopping it would. */
    public static void stopAfter(Trans trans, long millis) {
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                trans.stopAll();
            }
        }, millis);
    }

    /** The connection "source" or "target": type mysql, oracle or sqlserver, host, port, database, user, password. */
    private static DatabaseMeta connection(String name, Properties settings) {
        String type = settings.getProperty(name + ".type", DxpConstantUtil.DBTYPE_MYSQL);
        String typeDescription = type.equals(DxpConstantUtil.DBTYPE_ORACLE) ? DxpConstantUtil.ORACLE_TYPE_DESCRIPTION
                : type.equals(DxpConstantUtil.DBTYPE_SQLSERVER) ? DxpConstantUtil.SQLSERVER_TYPE_DESCRIPTION
                        : DxpConstantUtil.MYSQL_TYPE_DESCRIPTION;
        return new DatabaseMeta(name, typeDescription, DxpConstantUtil.ACCESS, settings.getProperty(name + ".host"),
                settings.getProperty(name + ".database"), settings.getProperty(name + ".port"),
                settings.getProperty(name + ".user"), settings.getProperty(name + ".password"));
    }

    /** Opens the step's dialog, as named by its meta, in a shell of its own, and prints what OK stored. */
    private static void openDialog(TransMeta transMeta, EpointCdcMeta cdc) throws Exception {
        Display display = new Display();
        Shell shell = new Shell(display);
        StepDialogInterface dialog = (StepDialogInterface) Class.forName(cdc.getDialogClassName())
                .getConstructor(Shell.class, Object.class, TransMeta.class, String.class)
                .newInstance(shell, cdc, transMeta, "EpointCdc");
        String stepName = dialog.open();
        if (stepName == null) {
            System.out.println("cancelled");
        } else {
            System.out.println("step " + stepName + ": connection=" + cdc.getDatabaseMeta().getName() + " tableNames="
                    + cdc.getTableNames() + " tryTimes=" + cdc.getTryTimes() + " oracleUsername="
                    + cdc.getOracleUsername() + " oracleServiceName=" + cdc.getOracleServiceName());
        }
        display.dispose();
    }
}
