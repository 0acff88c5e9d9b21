// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.row.RowMetaInterface;

public interface RowListener {
    void rowWrittenEvent(RowMetaInterface rowMeta, Object[] row);
}
