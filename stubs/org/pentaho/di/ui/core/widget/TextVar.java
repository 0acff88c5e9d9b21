// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// A one-line text field.
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.trans.TransMeta;

public class TextVar extends Composite {
    private final Text text;

    public TextVar(TransMeta space, Composite parent, int style) {
        super(parent, 0);
        setLayout(new FillLayout());
        text = new Text(this, style);
    }

    public void setText(String value) {
        text.setText(value);
    }

    public String getText() {
        return text.getText();
    }

    public void addModifyListener(ModifyListener listener) {
        text.addModifyListener(listener);
    }

    public void addSelectionListener(SelectionListener listener) {
        text.addSelectionListener(listener);
    }
}
