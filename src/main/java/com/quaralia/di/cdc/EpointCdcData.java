package com.quaralia.di.cdc;

import org.pentaho.di.trans.step.StepDataInterface;

/**
 * Step data of EpointCdc: the step keeps its state in its own fields.
 */
public class EpointCdcData implements StepDataInterface {
}
