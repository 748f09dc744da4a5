/*
 * Stand-in for the push SDK's CloudPushService (the SDK is served by no registry here).
 * Only the members the app calls; see PushServiceFactory for the stand-in behind it.
 */
package com.alibaba.sdk.android.push;

public interface CloudPushService {
    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);
}
