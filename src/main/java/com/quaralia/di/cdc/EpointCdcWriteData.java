package com.quaralia.di.cdc;

import org.pentaho.di.trans.step.StepDataInterface;

/**
 * Step data of EpointCdcWrite: the step keeps its state in its own fields.
 */
public class EpointCdcWriteData implements StepDataInterface {
}
