// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.row.value;

import java.util.Arrays;

import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaFactory {
    private static final String[] TYPE_NAMES = { "None", "Number", "String", "Date", "Boolean", "Integer",
        "BigNumber", "Serializable", "Binary", "Timestamp" };

    /** The type id of a type name, 0 ("None") for an unknown one. */
    public static int getIdForValueMeta(String typeName) {
        return Math.max(0, Arrays.asList(TYPE_NAMES).indexOf(typeName));
    }

    /** The value meta of a field; the type plays no part in this stand-in, which binds values as they are. */
    public static ValueMetaInterface createValueMeta(String name, int type) {
        return new ValueMetaBase(name);
    }
}
