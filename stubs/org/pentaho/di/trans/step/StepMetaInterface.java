// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// A step's settings: it creates the step and its data, and names its settings dialog.
package org.pentaho.di.trans.step;

import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

public interface StepMetaInterface {
    StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans);

    StepDataInterface getStepData();

    String getDialogClassName();
}
