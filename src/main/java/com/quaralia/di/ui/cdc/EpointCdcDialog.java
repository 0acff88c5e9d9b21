/*
 * Builds the Spoon settings dialog for EpointCdcMeta, covering the step name, connection, source
 * tables, retry count and the Oracle CDB username, password and service name. open lays the form
 * out top to bottom, attaching each row below the previous control. It then loads stored values
 * with getData and runs the SWT event loop until the shell is disposed, returning stepname. ok
 * checks the step name and connection, copies every field into the metadata via setData, may show
 * a warning, and closes the dialog. cancel, or closing the window, returns null. Edit listeners
 * mark the metadata changed, and the flag saved on opening is restored after loading so that
 * filling the fields does not count as an edit.
 */
package com.quaralia.di.ui.cdc;

import com.quaralia.di.cdc.EpointCdcMeta;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.core.widget.TextVar;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class EpointCdcDialog extends BaseStepDialog implements StepDialogInterface {

    /**
     * 国际化资源类
     */
    private static Class<?> PKG = EpointCdcMeta.class; // for i18n purposes

    /**
     * 步骤元数据
     */
    private EpointCdcMeta input;

    /**
     * 表名list
     */
    private TextVar tableNames;

    /**
     * 重试次数
     */
    private TextVar tryTimes;

    /**
     * 数据源
     */
    private CCombo wConnection;

    /**
     * cdb用户名
     */
    private TextVar oracleUsername;

    /**
     * cdb密码
     */
    private TextVar oraclePassword;

    /**
     * cdb服务名
     */
    private TextVar oracleServiceName;

    /**
     * 构造方法
     */
    public EpointCdcDialog(Shell parent, Object in, TransMeta tr, String sname) {
        // The metadata object must be an EpointCdcMeta; any other type makes the cast throw.
        super(parent, (BaseStepMeta) in, tr, sname);
        input = (EpointCdcMeta) in;
    }

    /**
     * 为填写类的属性配置
     */
    public String open() {
        Shell parent = getParent();
        Display display = parent.getDisplay();

        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
        props.setLook(shell);
        setShellImage(shell, input);

        // Any text edit in a field carrying this listener flags the step as modified.
        ModifyListener lsMod = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                input.setChanged();
            }
        };

        SelectionListener lsSelection = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                input.setChanged();
            }
        };
        // Recorded before getData fills the fields, whose setText calls fire lsMod; it is put back
        // after loading.
        changed = input.hasChanged();

        FormLayout formLayout = new FormLayout();
        formLayout.marginWidth = 5;
        formLayout.marginHeight = 5;

        shell.setLayout(formLayout);
        shell.setText("数据库日志采集");

        // Labels end margin pixels left of the middle percentage line and inputs start on it. For
        // example, with middle 35 and margin 4, a label's right edge sits 4 pixels left of the 35%
        // line.
        int middle = props.getMiddlePct();
        int margin = 4;

        // Stepname line
        wlStepname = new Label(shell, SWT.RIGHT);
        wlStepname.setText("步骤名称");
        props.setLook(wlStepname);
        fdlStepname = new FormData();
        fdlStepname.left = new FormAttachment(0, 0);

        fdlStepname.right = new FormAttachment(middle, -margin);
        fdlStepname.top = new FormAttachment(0, margin);

        wlStepname.setLayoutData(fdlStepname);
        wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        // The field starts with the step's current name. OK returns it as the step name unless
        // the user edits it.
        wStepname.setText(stepname);
        props.setLook(wStepname);
        wStepname.addModifyListener(lsMod);
        fdStepname = new FormData();
        fdStepname.left = new FormAttachment(middle, 0);
        fdStepname.top = new FormAttachment(0, margin);
        fdStepname.right = new FormAttachment(100, 0);
        wStepname.setLayoutData(fdStepname);

        // Each new row's top is attached to this control, which is then moved to the row just
        // added.
        Control lastControl = wStepname;

        wConnection = addConnectionLine(shell, wStepname, middle, margin);
        // A step with no connection yet gets the only available one preselected; with several
        // connections nothing is chosen.
        if (input.getDatabaseMeta() == null && transMeta.nrDatabases() == 1) {
            wConnection.select(0);
        }
        wConnection.addModifyListener(lsMod);
        wConnection.addSelectionListener(lsSelection);
        lastControl = wConnection;

        // tableNames字段
        Label wlTableNames = new Label(shell, SWT.RIGHT);
        wlTableNames.setText("来源表");
        props.setLook(wlTableNames);
        FormData fdlContent = new FormData();
        fdlContent.top = new FormAttachment(lastControl, margin);
        fdlContent.left = new FormAttachment(0, 0);
        fdlContent.right = new FormAttachment(middle, -margin);
        wlTableNames.setLayoutData(fdlContent);

        tableNames = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);

        props.setLook(wlTableNames);
        tableNames.addModifyListener(lsMod);
        FormData fdContent = new FormData();
        fdContent.top = new FormAttachment(lastControl, margin);
        fdContent.left = new FormAttachment(middle, 0);
        fdContent.right = new FormAttachment(100, 0);
        tableNames.setLayoutData(fdContent);
        lastControl = tableNames;

        // tryTimes字段
        Label wltryTimes = new Label(shell, SWT.RIGHT);
        wltryTimes.setText("重试次数");
        props.setLook(wltryTimes);
        FormData fdlTryContent = new FormData();
        fdlTryContent.top = new FormAttachment(lastControl, margin);
        fdlTryContent.left = new FormAttachment(0, 0);
        fdlTryContent.right = new FormAttachment(middle, -margin);
        wltryTimes.setLayoutData(fdlTryContent);
        tryTimes = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        // This default stays when the metadata has no retry count, so OK then saves "100".
        tryTimes.setText("100");
        props.setLook(wltryTimes);
        tryTimes.addModifyListener(lsMod);
        FormData fdTryContent = new FormData();
        fdTryContent.top = new FormAttachment(lastControl, margin);
        fdTryContent.left = new FormAttachment(middle, 0);
        fdTryContent.right = new FormAttachment(100, 0);
        tryTimes.setLayoutData(fdTryContent);
        lastControl = tryTimes;

        // oracleUsername字段
        Label wloracleUsername = new Label(shell, SWT.RIGHT);
        wloracleUsername.setText("oracle cdb用户名");
        props.setLook(wloracleUsername);
        FormData fdloracleUsername = new FormData();
        fdloracleUsername.top = new FormAttachment(lastControl, margin);
        fdloracleUsername.left = new FormAttachment(0, 0);
        fdloracleUsername.right = new FormAttachment(middle, -margin);
        wloracleUsername.setLayoutData(fdloracleUsername);
        oracleUsername = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        // The three Oracle CDB fields start empty and keep that value when the metadata holds
        // null.
        oracleUsername.setText("");
        props.setLook(wloracleUsername);
        oracleUsername.addModifyListener(lsMod);
        FormData fdoracleUsername = new FormData();
        fdoracleUsername.top = new FormAttachment(lastControl, margin);
        fdoracleUsername.left = new FormAttachment(middle, 0);
        fdoracleUsername.right = new FormAttachment(100, 0);
        oracleUsername.setLayoutData(fdoracleUsername);
        lastControl = oracleUsername;
        // oraclePassword字段
        Label wloraclePassword = new Label(shell, SWT.RIGHT);
        wloraclePassword.setText("oracle cdb密码");
        props.setLook(wloraclePassword);
        FormData fdloraclePassword = new FormData();
        fdloraclePassword.top = new FormAttachment(lastControl, margin);
        fdloraclePassword.left = new FormAttachment(0, 0);
        fdloraclePassword.right = new FormAttachment(middle, -margin);
        wloraclePassword.setLayoutData(fdloraclePassword);
        oraclePassword = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        oraclePassword.setText("");
        props.setLook(wloraclePassword);
        oraclePassword.addModifyListener(lsMod);
        FormData fdoraclePassword = new FormData();
        fdoraclePassword.top = new FormAttachment(lastControl, margin);
        fdoraclePassword.left = new FormAttachment(middle, 0);
        fdoraclePassword.right = new FormAttachment(100, 0);
        oraclePassword.setLayoutData(fdoraclePassword);
        lastControl = oraclePassword;
        // oracleServiceName字段
        Label wloracleServiceName = new Label(shell, SWT.RIGHT);
        wloracleServiceName.setText("oracle cdb服务名");
        props.setLook(wloracleServiceName);
        FormData fdloracleServiceName = new FormData();
        fdloracleServiceName.top = new FormAttachment(lastControl, margin);
        fdloracleServiceName.left = new FormAttachment(0, 0);
        fdloracleServiceName.right = new FormAttachment(middle, -margin);
        wloracleServiceName.setLayoutData(fdloracleServiceName);
        oracleServiceName = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        oracleServiceName.setText("");
        props.setLook(wloracleServiceName);
        oracleServiceName.addModifyListener(lsMod);
        FormData fdoracleServiceName = new FormData();
        fdoracleServiceName.top = new FormAttachment(lastControl, margin);
        fdoracleServiceName.left = new FormAttachment(middle, 0);
        fdoracleServiceName.right = new FormAttachment(100, 0);
        oracleServiceName.setLayoutData(fdoracleServiceName);
        lastControl = oracleServiceName;

        // OK and cancel buttons
        wOK = new Button(shell, SWT.PUSH);
        wOK.setText(BaseMessages.getString("System.Button.OK"));
        wCancel = new Button(shell, SWT.PUSH);
        wCancel.setText(BaseMessages.getString("System.Button.Cancel"));

        setButtonPositions(new Button[] {wOK, wCancel}, margin, null);

        // Add listeners for cancel and OK
        lsCancel = new Listener() {
            public void handleEvent(Event e) {
                cancel();
            }
        };
        lsOK = new Listener() {
            public void handleEvent(Event e) {
                ok();
            }
        };
        wCancel.addListener(SWT.Selection, lsCancel);
        wOK.addListener(SWT.Selection, lsOK);

        // Pressing Enter in the step name, table or retry field acts as OK; the Oracle fields and
        // the connection combo do not have this listener.
        lsDef = new SelectionAdapter() {
            public void widgetDefaultSelected(SelectionEvent e) {
                ok();
            }
        };
        wStepname.addSelectionListener(lsDef);
        tableNames.addSelectionListener(lsDef);
        tryTimes.addSelectionListener(lsDef);
        // Detect X or ALT-F4 or something that kills this window...
        shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                cancel();
            }
        });
        // Sizes the shell using 800 by 550 before the values are loaded.
        setSize(shell, 800, 550, true);

        getData();
        // Undoes the changed flag that getData's setText calls set, so a dialog opened and closed
        // without edits leaves the step unmodified.
        input.setChanged(changed);
        shell.open();

        // open blocks here until ok or cancel disposes the shell, then returns the new step name,
        // or null after a cancel.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return stepname;
    }

    /**
     * A null step name tells the caller the dialog was cancelled. Only the changed flag is reset
     * here; a failed OK writes nothing to the metadata.
     */
    private void cancel() {
        stepname = null;
        input.setChanged(changed);
        dispose();
    }

    /**
     * Copies stored values into the widgets, skipping nulls so the defaults set in open remain;
     * the connection is shown by name.
     */
    private void getData() {
        if (input.getTableNames() != null) tableNames.setText(input.getTableNames());
        if (input.getTryTimes() != null) tryTimes.setText(input.getTryTimes());
        if (input.getOracleUsername() != null) oracleUsername.setText(input.getOracleUsername());
        if (input.getOraclePassword() != null) oraclePassword.setText(input.getOraclePassword());
        if (input.getOracleServiceName() != null) oracleServiceName.setText(input.getOracleServiceName());
        if (input.getDatabaseMeta() != null) wConnection.setText(input.getDatabaseMeta().getName());
        // The whole name is selected and focused, so typing replaces it at once.
        wStepname.selectAll();
        wStepname.setFocus();
    }

    private void ok() {
        // An empty name shows an error and returns with the dialog still open and nothing written.
        if (Utils.isEmpty(wStepname.getText())) {
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            mb.setMessage("步骤名称不能为空");
            mb.setText("提示");
            mb.open();
            return;
        }
        // The name is kept even if the connection check then fails; a later cancel resets it to
        // null.
        stepname = wStepname.getText(); // return value
        // The metadata is written only after the connection check. When that check fails, the
        // dialog stays open and the metadata is left as it was.
        if (transMeta.findDatabase(wConnection.getText()) == null) {
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            mb.setMessage(BaseMessages.getString(PKG, "数据源不能为空"));
            mb.setText(BaseMessages.getString(PKG, "System.Dialog.Error.Title"));
            mb.open();
            return;
        }
        setData(input);
        DatabaseMeta databaseMeta = input.getDatabaseMeta();

        // The warning appears only when the step does error handling and the connection lacks
        // batch error handling support. It is shown after the metadata is already written and does
        // not stop the dialog from closing.
        boolean supportsBatchErrorHandling = databaseMeta != null && databaseMeta.supportsErrorHandlingOnBatchUpdates();
        boolean hasErrorHandling = stepMeta.isDoingErrorHandling();

        if (!supportsBatchErrorHandling && hasErrorHandling) {
            MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
            mb.setMessage(BaseMessages.getString(PKG,
                    "DataDesensitization.Warning.ErrorHandlingIsNotFullySupportedWithBatchProcessing"));
            mb.setText(BaseMessages.getString(PKG, "DataDesensitization.Warning"));
            mb.open();
        }

        // Disposing ends the event loop in open, which then returns the name set above.
        dispose();
    }

    /**
     * Every field is stored as raw text without checks, so a retry count such as "abc" is saved as
     * typed.
     */
    private void setData(EpointCdcMeta input) {
        input.setTableNames(tableNames.getText());
        input.setTryTimes(tryTimes.getText());
        input.setOracleUsername(oracleUsername.getText());
        input.setOraclePassword(oraclePassword.getText());
        input.setOracleServiceName(oracleServiceName.getText());
        // The connection is looked up by its displayed name; ok has checked that it matches one of
        // the transformation's.
        input.setDatabaseMeta(transMeta.findDatabase(wConnection.getText()));
        // The step is marked modified on every OK, even when no value differs from before.
        input.setChanged();
    }

}
