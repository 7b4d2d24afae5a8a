/*
 * Defines the integer status codes the SDK reports and maps each one to a readable description
 * through getDescription. The SDK-side codes sit just above -99999, the two server-style codes are
 * -10001 and -10024, and 0 means success. BaseBean.setError and SdkApiClient take their message
 * text from here, so a new code needs both a constant and a case in the switch.
 */
package com.cn21.clientccg;

/**
 * 
 * SDK返回的状态定义
 * 
 */
public class CCGStatus
{
    public static final int SDK_INIT_WRONG = -99999;  //SDK没有被初始化

    public static final int PARAM_PACK_WRONG = -99998;  //组装参数异常

    public static final int NOT_NEED_AGENT = -99997;    //当前网络环境不需要使用代理

    public static final int CALL_BACK_NONE = -99996;    //sdk监控回调类为空

    public static final int NEED_AGENT = -99995;    //需要先获取代理信息

    public static final int SUCCESS = 0;    //成功

    public static final int PARAM_WRONG = -10001;   //参数错误

    public static final int NETWORK_WRONG = -10024; //网络异常

    /**
     * 获取对应错误码的描述信息
     * 
     * @param errorCode 错误码值
     * @return 错误码值对应的描述信息
     */
    public static String getDescription(int errorCode)
    {
        // Every path through the switch overwrites this value, so the method never returns an
        // empty string.
        String desc = "";
        switch (errorCode)
        {
            case PARAM_WRONG:
            {
                desc = "参数错误";
                break;
            }
            case NETWORK_WRONG:
            {
                desc = "网络异常";
                break;
            }
            case NOT_NEED_AGENT:
            {
                desc = "当前网络环境不需要使用代理";
                break;
            }
            case NEED_AGENT:
            {
                desc = "需要先获取代理信息";
                break;
            }
            case SDK_INIT_WRONG:
            {
                desc = "SDK没有被初始化或Context不可用";
                break;
            }
            case PARAM_PACK_WRONG:
            {
                desc = "组装参数异常";
                break;
            }
            case CALL_BACK_NONE:
            {
                desc = "SDK监控回调类为空";
                break;
            }
            // Any code without a case falls through to the generic "other error" text. That
            // includes SUCCESS (0), so getDescription(0) does not describe success.
            default:
                desc = "其他异常";
                break;
        }
        return desc;
    }
}
