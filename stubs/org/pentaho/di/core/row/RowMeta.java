// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.List;

public class RowMeta implements RowMetaInterface {
    private final List<ValueMetaInterface> valueMetas = new ArrayList<>();

    public void addValueMeta(ValueMetaInterface valueMeta) {
        valueMetas.add(valueMeta);
    }

    public int indexOfValue(String name) {
        for (int i = 0; i < valueMetas.size(); i++) {
            if (valueMetas.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return valueMetas.size();
    }

    public ValueMetaInterface getValueMeta(int index) {
        return valueMetas.get(index);
    }

    @Override
    public RowMeta clone() {
        RowMeta copy = new RowMeta();
        copy.valueMetas.addAll(valueMetas);
        return copy;
    }
}
