// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.trans.step;

public class StepMeta {
    private final String name;
    private final StepMetaInterface stepMetaInterface;

    public StepMeta(String name, StepMetaInterface stepMetaInterface) {
        this.name = name;
        this.stepMetaInterface = stepMetaInterface;
    }

    public String getName() {
        return name;
    }

    public StepMetaInterface getStepMetaInterface() {
        return stepMetaInterface;
    }

    /** No error hops exist in this stand-in. */
    public boolean isDoingErrorHandling() {
        return false;
    }
}
