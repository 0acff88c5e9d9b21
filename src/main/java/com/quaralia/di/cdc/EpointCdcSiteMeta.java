package com.quaralia.di.cdc;

import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Settings of EpointCdcSite: which of its two parts the step plays, stored by description.
 */
public class EpointCdcSiteMeta extends BaseStepMeta implements StepMetaInterface {

    /**
     * Status 0 hands back the resume position at the start of a transformation; status 1 marks
     * the rows that reach it as done.
     */
    public enum SiteType {
        GET_POSITION("获取位点", 0), MARK_DONE("完成位点", 1);

        private final String description;
        private final int status;

        SiteType(String description, int status) {
            this.description = description;
            this.status = status;
        }

        public String getDescription() {
            return description;
        }

        public int getStatus() {
            return status;
        }
    }

    private String siteType = SiteType.GET_POSITION.getDescription();

    public void setSiteType(String siteType) {
        this.siteType = siteType;
    }

    /**
     * The site type whose description is stored; null when none matches.
     */
    public SiteType getSiteTypeByDesc() {
        for (SiteType type : SiteType.values()) {
            if (type.getDescription().equals(siteType)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        return new EpointCdcSite(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        return new EpointCdcSiteData();
    }

    @Override
    public String getDialogClassName() {
        return null;
    }
}
