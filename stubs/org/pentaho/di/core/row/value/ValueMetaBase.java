// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaBase implements ValueMetaInterface {
    private final String name;

    public ValueMetaBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
