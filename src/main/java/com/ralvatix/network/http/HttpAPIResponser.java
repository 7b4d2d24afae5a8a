/*
 * Callbacks a request owner implements: request start, success with parsed results and message,
 * failure, and parameter supply.
 */
package com.ralvatix.network.http;

import java.util.List;
import java.util.Map;

public abstract interface HttpAPIResponser
{
    public abstract void onRequest();

    public abstract void onSuccess(Object oResp, List<?> listResp, String messageCode, String message);

    public abstract void onFailed(Exception ex);

    public abstract Map<String, Object> getRequestParams();
}
