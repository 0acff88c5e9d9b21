package com.quaralia.di.cdc;

import org.pentaho.di.trans.step.StepDataInterface;

/**
 * Step data of EpointCdcSite: the step keeps its state in Redis.
 */
public class EpointCdcSiteData implements StepDataInterface {
}
