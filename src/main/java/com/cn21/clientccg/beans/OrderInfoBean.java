package com.cn21.clientccg.beans;

/**
 * 流量查询
 * 
 */
public class OrderInfoBean extends BaseBean
{
    /**
     * 流量所属手机号
     */
    private String mobile;

    /**
     * 总流量
     */
    private String totalFlow;

    /**
     * 已用流量
     */
    private String usedFlow;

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
     * @return totalFlow
     */
    public String getTotalFlow()
    {
        return totalFlow;
    }

    /**
     * @param totalFlow 要设置的 totalFlow
     */
    public void setTotalFlow(String totalFlow)
    {
        this.totalFlow = totalFlow;
    }

    /**
     * @return usedFlow
     */
    public String getUsedFlow()
    {
        return usedFlow;
    }

    /**
     * @param usedFlow 要设置的 usedFlow
     */
    public void setUsedFlow(String usedFlow)
    {
        this.usedFlow = usedFlow;
    }
}
