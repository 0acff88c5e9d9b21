// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// The parent job carries the batch number that EpointCdc reads at init.
package org.pentaho.di.job;

public class Job {
    private final String batchNum;

    public Job(String batchNum) {
        this.batchNum = batchNum;
    }

    public String getBatchNum() {
        return batchNum;
    }
}
