// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// No message bundles ship here: a dotted key answers its last part ("System.Button.OK" gives "OK"),
// any other key answers itself.
package org.pentaho.di.i18n;

public class BaseMessages {
    public static String getString(String key) {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    public static String getString(Class<?> packageClass, String key) {
        return getString(key);
    }
}
