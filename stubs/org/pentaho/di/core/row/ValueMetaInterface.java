// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.core.row;

public interface ValueMetaInterface {
    String getName();
}
