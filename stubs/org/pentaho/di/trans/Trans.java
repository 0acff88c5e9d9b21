// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// Runs a transformation: every step is initialised, then each runs in a thread of its own, calling
// processRow until it returns false or the step is stopped, then dispose; rows pass from each step to the next in order.
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.Job;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class Trans {
    private final TransMeta transMeta;
    private final Map<String, String> variables = new HashMap<>();
    private final List<StepInterface> steps = new ArrayList<>();
    private final List<StepDataInterface> stepData = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private Job parentJob;

    public Trans(TransMeta transMeta) {
        this.transMeta = transMeta;
    }

    /** A variable of this transformation, else the system property of that name. */
    public String getVariable(String name) {
        String value = variables.get(name);
        return value != null ? value : System.getProperty(name);
    }

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    public Job getParentJob() {
        return parentJob;
    }

    public void setParentJob(Job parentJob) {
        this.parentJob = parentJob;
    }

    /** The step created for the named step meta. */
    public StepInterface findStep(String name) {
        return steps.get(transMeta.getSteps().indexOf(transMeta.findStep(name)));
    }

    public void prepareExecution() throws KettleException {
        RowSet rowSet = null;
        for (StepMeta stepMeta : transMeta.getSteps()) {
            StepMetaInterface meta = stepMeta.getStepMetaInterface();
            StepDataInterface data = meta.getStepData();
            StepInterface step = meta.getStep(stepMeta, data, 0, transMeta, this);
            step.setInputRowSet(rowSet);
            rowSet = steps.size() + 1 < transMeta.getSteps().size() ? new RowSet() : null;
            step.setOutputRowSet(rowSet);
            steps.add(step);
            stepData.add(data);
        }
        for (int i = 0; i < steps.size(); i++) {
            if (!steps.get(i).init(transMeta.getSteps().get(i).getStepMetaInterface(), stepData.get(i))) {
                throw new KettleException("step " + transMeta.getSteps().get(i).getName() + " failed to initialise");
            }
        }
    }

    public void startThreads() {
        for (int i = 0; i < steps.size(); i++) {
            StepInterface step = steps.get(i);
            StepMeta stepMeta = transMeta.getSteps().get(i);
            StepMetaInterface meta = stepMeta.getStepMetaInterface();
            StepDataInterface data = stepData.get(i);
            Thread thread = new Thread(() -> {
                try {
                    while (!step.isStopped() && step.processRow(meta, data)) {
                        // next row
                    }
                } catch (Exception e) {
                    step.logError("step failed", e);
                    step.setErrors(1);
                    stopAll();
                }
                step.setOutputDone();
                step.dispose(meta, data);
            }, stepMeta.getName());
            threads.add(thread);
            thread.start();
        }
    }

    public void waitUntilFinished() throws InterruptedException {
        for (Thread thread : threads) {
            thread.join();
        }
    }

    public void stopAll() {
        for (StepInterface step : steps) {
            step.setStopped(true);
        }
    }

    public long getErrors() {
        long errors = 0;
        for (StepInterface step : steps) {
            errors += step.getErrors();
        }
        return errors;
    }
}
