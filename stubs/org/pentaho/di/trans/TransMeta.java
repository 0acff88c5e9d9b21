// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// A transformation: its steps in the order rows pass through them, and its connections.
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.StepMeta;

public class TransMeta {
    private final List<StepMeta> steps = new ArrayList<>();
    private final List<DatabaseMeta> databases = new ArrayList<>();

    public void addStep(StepMeta stepMeta) {
        steps.add(stepMeta);
    }

    public List<StepMeta> getSteps() {
        return steps;
    }

    public StepMeta findStep(String name) {
        for (StepMeta stepMeta : steps) {
            if (stepMeta.getName().equalsIgnoreCase(name)) {
                return stepMeta;
            }
        }
        return null;
    }

    public void addDatabase(DatabaseMeta databaseMeta) {
        databases.add(databaseMeta);
    }

    public int nrDatabases() {
        return databases.size();
    }

    public DatabaseMeta getDatabase(int index) {
        return databases.get(index);
    }

    public DatabaseMeta findDatabase(String name) {
        for (DatabaseMeta databaseMeta : databases) {
            if (databaseMeta.getName().equalsIgnoreCase(name)) {
                return databaseMeta;
            }
        }
        return null;
    }
}
