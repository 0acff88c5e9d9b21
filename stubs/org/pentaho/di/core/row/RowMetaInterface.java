// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.row;

public interface RowMetaInterface {
    void addValueMeta(ValueMetaInterface valueMeta);

    /** The index of the named field, ignoring case; -1 when there is none. */
    int indexOfValue(String name);

    int size();

    ValueMetaInterface getValueMeta(int index);

    RowMetaInterface clone();
}
