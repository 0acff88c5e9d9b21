package com.quaralia.di.ui.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.quaralia.di.cdc.EpointCdcMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class EpointCdcDialogTest {

    private static void collect(Control control, List<Control> found) {
        found.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, found);
            }
        }
    }

    @Test
    public void showsTheStoredSettingsAndOkStoresWhatWasTyped() {
        Display display = Display.getDefault();
        TransMeta transMeta = new TransMeta();
        DatabaseMeta source = new DatabaseMeta("source", "MySQL", "Native", "127.0.0.1", "db", "3306", "u", "p");
        transMeta.addDatabase(source);
        EpointCdcMeta meta = new EpointCdcMeta();
        meta.setTableNames("a;b");
        meta.setTryTimes("7");
        transMeta.addStep(new StepMeta("EpointCdc", meta));
        EpointCdcDialog dialog = new EpointCdcDialog(new Shell(display), meta, transMeta, "EpointCdc");
        List<String> shown = new ArrayList<>();
        display.timerExec(500, () -> {
            List<Control> controls = new ArrayList<>();
            for (Shell shell : display.getShells()) {
                collect(shell, controls);
            }
            List<Text> texts = new ArrayList<>();
            for (Control control : controls) {
                if (control instanceof Text) {
                    texts.add((Text) control);
                    shown.add(((Text) control).getText());
                }
            }
            texts.get(1).setText("x;y");
            texts.get(3).setText("c##cdc");
            for (Control control : controls) {
                if (control instanceof Button && "OK".equals(((Button) control).getText())) {
                    control.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        });

        String stepName = dialog.open();

        assertEquals("[数据库日志采集, a;b, 7, , , ]", shown.toString());
        assertEquals("数据库日志采集", stepName);
        assertEquals("x;y", meta.getTableNames());
        assertEquals("7", meta.getTryTimes());
        assertEquals("c##cdc", meta.getOracleUsername());
        assertSame(source, meta.getDatabaseMeta());
    }
}
