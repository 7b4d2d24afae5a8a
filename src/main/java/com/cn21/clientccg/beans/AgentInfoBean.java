/*
 * Holds the proxy and authorization details returned by the server, on top of BaseBean's result,
 * msg and data. It stores the proxy's host and port as strings, a UA key, a token expiry interval
 * and the operator type. The token, key and timestamp fields can only be reached through private
 * accessors, so outside code reads and writes just the mobile number, domain, port, UA key, expiry
 * interval, operator type and extra field. OperatorType pairs each constant with an integer code
 * and builds its display label from that code.
 */
package com.cn21.clientccg.beans;

/**
 * 代理信息实体类
 * 
 */
public class AgentInfoBean extends BaseBean
{
    /**
     * 手机号
     */
    private String mobile;

    /**
     * 代理域名
     */
    private String domain;

    /**
     * 代理端口
     */
    private String port;

    /**
     * 鉴权token值
     */
    @Deprecated
    private String token;

    /**
     * key
     */
    @Deprecated
    private String key;

    /**
     * 时间戳
     */
    @Deprecated
    private String timestamp;

    /**
     * UA key
     */
    private String uAkey;

    /**
     * Token失效时间间隔
     */
    private int expireInterval;

    /**
     * 运营商类型
     */
    private OperatorType operatorType;
    
    /**
     * 保留字段
     */
    private String extra;

    /**
     * Each constant carries a fixed code from 0 to 3 in declaration order. Only toString reads the
     * code.
     */
    public static enum OperatorType
    {
        CDMA(0), TDSCDMA(1), WCDMA(2), OTHER(3);

        /**
         * Set only by the constructor and has no getter, so the numeric code is never exposed
         * outside the enum.
         */
        private int code;

        private OperatorType(int code)
        {
            this.code = code;
        }

        /**
         * Returns a display label rather than the constant name. Code that needs the name must
         * call name() instead of toString().
         */
        @Override
        public String toString()
        {
            // The default label for any code without a case, which is what OTHER(3) gets.
            String str = "未知";
            switch (code)
            {
                // Codes 0, 1 and 2, the first three constants, each map to their own fixed
                // operator name.
                case 0:
                {
                    str = "中国电信";
                    break;
                }
                case 1:
                {
                    str = "中国移动";
                    break;
                }
                case 2:
                {
                    str = "中国联通";
                    break;
                }
            }
            return str;
        }
    }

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
     * @return domain
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * @param domain 要设置的 domain
     */
    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    /**
     * @return port
     */
    public String getPort()
    {
        // The port is kept as text, so a caller that needs a number must parse it.
        return port;
    }

    /**
     * @param port 要设置的 port
     */
    public void setPort(String port)
    {
        this.port = port;
    }

    /**
     * @return token
     */
    @Deprecated
    private String getToken()
    {
        return token;
    }

    /**
     * @param token 要设置的 token
     */
    @Deprecated
    private void setToken(String token)
    {
        this.token = token;
    }

    /**
     * @return key
     */
    @Deprecated
    private String getKey()
    {
        return key;
    }

    /**
     * @param key 要设置的 key
     */
    @Deprecated
    private void setKey(String key)
    {
        this.key = key;
    }

    /**
     * @return timestamp
     */
    @Deprecated
    private String getTimestamp()
    {
        return timestamp;
    }

    /**
     * @param timestamp 要设置的 timestamp
     */
    @Deprecated
    private void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * @return uAkey
     */
    public String getUAkey()
    {
        return uAkey;
    }

    /**
     * @param uAkey 要设置的 uAkey
     */
    public void setUAkey(String uAkey)
    {
        this.uAkey = uAkey;
    }

    /**
     * @return expireInterval
     */
    public int getExpireInterval()
    {
        // Returns 0 until set, because the field is a primitive int.
        return expireInterval;
    }

    /**
     * @param expireInterval 要设置的 expireInterval
     */
    public void setExpireInterval(int expireInterval)
    {
        this.expireInterval = expireInterval;
    }

    /**
     * @return operatorType
     */
    public OperatorType getOperatorType()
    {
        // Returns null until setOperatorType is called.
        return operatorType;
    }

    /**
     * @param operatorType 要设置的 operatorType
     */
    public void setOperatorType(OperatorType operatorType)
    {
        this.operatorType = operatorType;
    }

    /**
     * @return extra
     */
    public String getExtra()
    {
        return extra;
    }

    /**
     * @param extra 要设置的 extra
     */
    public void setExtra(String extra)
    {
        this.extra = extra;
    }
}
