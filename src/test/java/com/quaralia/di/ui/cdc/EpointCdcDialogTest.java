/*
 * Drives EpointCdcDialog through SWT. Each test schedules a timer callback that runs once the
 * dialog's event loop is going. The callback finds Text fields by walking every open shell, reads
 * or types into them, and presses buttons by label. open blocks until the dialog closes, so all
 * interaction happens inside timerExec callbacks, and the checks come after open returns.
 */
package com.quaralia.di.ui.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

    /**
     * Depth-first, parent before children, so texts come out in widget-tree order.
     */
    private static void collect(Control control, List<Control> found) {
        found.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, found);
            }
        }
    }

    private static List<Control> controls(Display display) {
        List<Control> controls = new ArrayList<>();
        for (Shell shell : display.getShells()) {
            collect(shell, controls);
        }
        return controls;
    }

    private static List<Text> texts(List<Control> controls) {
        List<Text> texts = new ArrayList<>();
        for (Control control : controls) {
            if (control instanceof Text) {
                texts.add((Text) control);
            }
        }
        return texts;
    }

    /**
     * Fires Selection on the first Button whose label matches exactly, and does nothing if none
     * matches.
     */
    private static void press(List<Control> controls, String label) {
        for (Control control : controls) {
            if (control instanceof Button && label.equals(((Button) control).getText())) {
                control.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
    }

    /** A dialog for the step "EpointCdc" (renamed from its default) whose meta holds tableNames a;b. */
    private static EpointCdcDialog dialog(Display display, TransMeta transMeta, EpointCdcMeta meta) {
        meta.setTableNames("a;b");
        meta.setTryTimes("7");
        transMeta.addStep(new StepMeta("EpointCdc", meta));
        return new EpointCdcDialog(new Shell(display), meta, transMeta, "EpointCdc");
    }

    @Test
    public void showsTheStoredSettingsAndOkStoresWhatWasTyped() {
        Display display = Display.getDefault();
        TransMeta transMeta = new TransMeta();
        DatabaseMeta source = new DatabaseMeta("source", "MySQL", "Native", "127.0.0.1", "db", "3306", "u", "p");
        transMeta.addDatabase(source);
        EpointCdcMeta meta = new EpointCdcMeta();
        EpointCdcDialog dialog = dialog(display, transMeta, meta);
        List<String> shown = new ArrayList<>();
        // The callback runs on the UI thread after 500 ms, while open is blocked in the dialog's
        // loop.
        display.timerExec(500, () -> {
            List<Control> controls = controls(display);
            List<Text> texts = texts(controls);
            for (Text text : texts) {
                shown.add(text.getText());
            }
            // In the shown order, index 1 is the table list and index 3 is the Oracle user; index
            // 0 is the step name and index 2 is tryTimes.
            texts.get(1).setText("x;y");
            texts.get(3).setText("c##cdc");
            press(controls, "OK");
        });

        String stepName = dialog.open();

        assertEquals("[EpointCdc, a;b, 7, , , ]", shown.toString());
        assertEquals("EpointCdc", stepName);
        assertEquals("x;y", meta.getTableNames());
        assertEquals("7", meta.getTryTimes());
        assertEquals("c##cdc", meta.getOracleUsername());
        // No connection is typed; the one database added to the TransMeta is the one that ends up
        // on the meta.
        assertSame(source, meta.getDatabaseMeta());
    }

    @Test
    public void okWithoutAConnectionStoresNothingSoCancelLeavesTheStepAsItWas() {
        Display display = Display.getDefault();
        EpointCdcMeta meta = new EpointCdcMeta();
        // This TransMeta has no database, so OK has no connection to use.
        EpointCdcDialog dialog = dialog(display, new TransMeta(), meta);
        display.timerExec(500, () -> {
            List<Control> controls = controls(display);
            texts(controls).get(1).setText("x;y");
            // The error box that OK opens is closed with Escape.
            display.timerExec(500, () -> {
                // This nested timer fires while press(OK) is blocked in the error box, so the
                // posted Escape down and up reach that box.
                for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
                    Event key = new Event();
                    key.type = type;
                    key.keyCode = SWT.ESC;
                    display.post(key);
                }
            });
            press(controls, "OK");
            // Once the error box closes, Cancel closes the dialog, so open returns null.
            press(controls, "Cancel");
        });

        assertNull(dialog.open());
        assertEquals("a;b", meta.getTableNames());
        // The meta stays unchanged: the typed x;y never reached it.
        assertFalse(meta.hasChanged());
    }
}
