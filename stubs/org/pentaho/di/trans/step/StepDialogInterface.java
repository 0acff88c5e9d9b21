// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.trans.step;

public interface StepDialogInterface {
    /** Opens the dialog and returns the step name, or null when it was cancelled. */
    String open();
}
