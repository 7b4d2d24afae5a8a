/*
 * Response bean for a detailed traffic-usage query. It holds the phone number and a list of
 * per-date usage entries, alongside BaseBean's result and message. FlowBeanDetail pairs a date
 * string with a used-amount string, and both are kept as plain text without parsing.
 */
package com.cn21.clientccg.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 流量查询
 * 
 */
public class FlowBean extends BaseBean
{
    /**
     * 流量所属手机号
     */
    private String mobile;

    /**
     * 流量详细信息数组
     */
    private ArrayList<FlowBeanDetail> flowDetails;

    /**
     * @return mobile
     */
    public String getMobile()
    {
        return mobile;
    }

    /**
     * @param mobile 要设置的 mobile
     */
    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    /**
     * @return flowDetails
     */
    public ArrayList<FlowBeanDetail> getFlowDetails()
    {
        // Returns the stored list itself, so changes the caller makes show up in the bean. It is
        // null until set.
        return flowDetails;
    }

    /**
     * @param flowDetails 要设置的 flowDetails
     */
    public void setFlowDetails(ArrayList<FlowBeanDetail> flowDetails)
    {
        this.flowDetails = flowDetails;
    }

    /**
     * Static, so entries can be created without an outer FlowBean. It is Serializable so that the
     * list can be written when a FlowBean is serialized.
     */
    public static class FlowBeanDetail implements Serializable
    {
        private String countDate;
        private String countUsed;

        /**
         * @return countDate
         */
        public String getCountDate()
        {
            return countDate;
        }

        /**
         * @param countDate 要设置的 countDate
         */
        public void setCountDate(String countDate)
        {
            this.countDate = countDate;
        }

        /**
         * @return countUsed
         */
        public String getCountUsed()
        {
            return countUsed;
        }

        /**
         * @param countUsed 要设置的 countUsed
         */
        public void setCountUsed(String countUsed)
        {
            this.countUsed = countUsed;
        }

    }
}
