// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// The parts every step dialog shares: step name, connection line, OK and Cancel.
package org.pentaho.di.ui.trans.step;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.ui.core.PropsUI;

public class BaseStepDialog extends Dialog {
    protected Shell shell;
    protected PropsUI props = new PropsUI();
    protected boolean changed;
    protected String stepname;
    protected TransMeta transMeta;
    protected StepMeta stepMeta;
    protected Label wlStepname;
    protected Text wStepname;
    protected FormData fdlStepname;
    protected FormData fdStepname;
    protected Button wOK;
    protected Button wCancel;
    protected Listener lsOK;
    protected Listener lsCancel;
    protected SelectionAdapter lsDef;

    public BaseStepDialog(Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname) {
        super(parent, SWT.NONE);
        this.transMeta = transMeta;
        this.stepname = stepname;
        this.stepMeta = transMeta.findStep(stepname);
    }

    /**
     * An empty body in this stub; Kettle's dialog sets the step's icon on the shell.
     */
    public void setShellImage(Shell shell, Object stepMetaInterface) {
    }

    /** A label and a drop-down of the transformation's connections, below previous. */
    public CCombo addConnectionLine(Composite parent, Control previous, int middle, int margin) {
        Label label = new Label(parent, SWT.RIGHT);
        label.setText("Connection");
        FormData fdLabel = new FormData();
        fdLabel.left = new FormAttachment(0, 0);
        fdLabel.right = new FormAttachment(middle, -margin);
        fdLabel.top = new FormAttachment(previous, margin);
        label.setLayoutData(fdLabel);
        CCombo combo = new CCombo(parent, SWT.BORDER | SWT.READ_ONLY);
        for (int i = 0; i < transMeta.nrDatabases(); i++) {
            combo.add(transMeta.getDatabase(i).getName());
        }
        FormData fdCombo = new FormData();
        fdCombo.left = new FormAttachment(middle, 0);
        fdCombo.right = new FormAttachment(100, 0);
        fdCombo.top = new FormAttachment(previous, margin);
        combo.setLayoutData(fdCombo);
        return combo;
    }

    /** Puts the buttons side by side at the bottom. */
    public static void setButtonPositions(Button[] buttons, int margin, Control lastControl) {
        // The first button starts at 40% of the width and lastControl is ignored here, while
        // Kettle centers the row of buttons.
        for (int i = 0; i < buttons.length; i++) {
            FormData fd = new FormData();
            fd.bottom = new FormAttachment(100, 0);
            fd.left = i == 0 ? new FormAttachment(40, 0) : new FormAttachment(buttons[i - 1], margin);
            buttons[i].setLayoutData(fd);
        }
    }

    /**
     * Sets exactly the given size and ignores packIt, unlike Kettle, which packs the shell and
     * keeps it at least this large.
     */
    public void setSize(Shell shell, int minWidth, int minHeight, boolean packIt) {
        shell.setSize(minWidth, minHeight);
    }

    public void dispose() {
        shell.dispose();
    }
}
