// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// The host's look settings: this stand-in keeps SWT's own look.
package org.pentaho.di.ui.core;

import org.eclipse.swt.widgets.Control;

public class PropsUI {
    public void setLook(Control control) {
    }

    /** Where labels end and inputs begin, in percent of the dialog's width. */
    public int getMiddlePct() {
        return 35;
    }
}
