// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.row;

import org.pentaho.di.core.row.value.ValueMetaBase;

public class ValueMetaAndData {
    private final ValueMetaInterface valueMeta;

    public ValueMetaAndData(String name, Object data) {
        valueMeta = new ValueMetaBase(name);
    }

    public ValueMetaInterface getValueMeta() {
        return valueMeta;
    }
}
