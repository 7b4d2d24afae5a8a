/*
 * Carries the result code, message and untyped data payload that every response bean extends. The
 * two setError overloads fill result and msg together. One takes the message from CCGStatus and
 * logs a warning, and the other takes the message from the caller and logs nothing.
 */
package com.cn21.clientccg.beans;

import com.cn21.clientccg.CCGStatus;
import com.cn21.clientccg.util.AppHelper;

import java.io.Serializable;

/**
 * 
 * 实体类基类
 * 
 */
public class BaseBean implements Serializable
{
    private int result;

    private String msg;

    /**
     * An untyped payload, while subclasses add their own typed fields. Because the class is
     * Serializable, serializing it needs a serializable value here.
     */
    private Object data;

    /**
     * @return result
     */
    public int getResult()
    {
        return result;
    }

    /**
     * @param result 要设置的 result
     */
    public void setResult(int result)
    {
        this.result = result;
    }

    /**
     * @return msg
     */
    public String getMsg()
    {
        return msg;
    }

    /**
     * @param msg 要设置的 msg
     */
    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    /**
     * @return data
     */
    public Object getData()
    {
        return data;
    }

    /**
     * @param data 要设置的 data
     */
    public void setData(Object data)
    {
        this.data = data;
    }

    public void setError(int errorCode)
    {
        setResult(errorCode);

        // For example, setError(-10001) stores -10001 with the parameter-error description. An
        // unknown code gets the generic text.
        String desc = CCGStatus.getDescription(errorCode);
        setMsg(desc);

        AppHelper.log(AppHelper.LogLevel.Warn, "请求响应码: " + result + ",结果描述:" + msg);
    }

    public void setError(int errorCode, String msg)
    {
        setResult(errorCode);
        setMsg(msg);
    }
}
