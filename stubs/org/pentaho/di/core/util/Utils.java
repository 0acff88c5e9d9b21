// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.util;

public class Utils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
