/*
 * Response bean for pushed messages, holding BaseBean's result and message plus a list of
 * EntityBean entries. Each entry carries an integer message code and priority, a description, a
 * creation time as text and two free-form extension strings. The bean only stores values and does
 * not sort by priority or interpret codes.
 */
package com.cn21.clientccg.beans;

import java.util.List;

/**
 * 推送消息实体类
 * 
 */
public class NotificationBean extends BaseBean
{
    /**
     * Null until set. The getter returns the same list reference that was passed to the setter.
     */
    private List<EntityBean> entityList;

    /**
     * @return entityList
     */
    public List<EntityBean> getEntityList()
    {
        return entityList;
    }

    /**
     * @param entityList 要设置的 entityList
     */
    public void setEntityList(List<EntityBean> entityList)
    {
        this.entityList = entityList;
    }

    /**
     * Static, so entries can be built without an outer NotificationBean. The int fields start at 0
     * and the string fields at null until set.
     */
    public static class EntityBean
    {

        /**
         * 消息标识码
         */
        private int code;

        /**
         * 消息优先级
         */
        private int priority;

        /**
         * 消息描述
         */
        private String description;

        /**
         * 消息产生时间
         */
        private String createTime;

        /**
         * 扩展字段1
         */
        private String extraOne;

        /**
         * 扩展字段二
         */
        private String extraTwo;

        /**
         * @return code
         */
        public int getCode()
        {
            return code;
        }

        /**
         * @param code 要设置的 code
         */
        public void setCode(int code)
        {
            this.code = code;
        }

        /**
         * @return priority
         */
        public int getPriority()
        {
            return priority;
        }

        /**
         * @param priority 要设置的 priority
         */
        public void setPriority(int priority)
        {
            this.priority = priority;
        }

        /**
         * @return description
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * @param description 要设置的 description
         */
        public void setDescription(String description)
        {
            this.description = description;
        }

        /**
         * @return createTime
         */
        public String getCreateTime()
        {
            return createTime;
        }

        /**
         * @param createTime 要设置的 createTime
         */
        public void setCreateTime(String createTime)
        {
            this.createTime = createTime;
        }

        /**
         * @return extraOne
         */
        public String getExtraOne()
        {
            return extraOne;
        }

        /**
         * @param extraOne 要设置的 extraOne
         */
        public void setExtraOne(String extraOne)
        {
            this.extraOne = extraOne;
        }

        /**
         * @return extraTwo
         */
        public String getExtraTwo()
        {
            return extraTwo;
        }

        /**
         * @param extraTwo 要设置的 extraTwo
         */
        public void setExtraTwo(String extraTwo)
        {
            this.extraTwo = extraTwo;
        }
    }
}
