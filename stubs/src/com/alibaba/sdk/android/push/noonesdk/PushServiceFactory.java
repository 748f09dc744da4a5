/*
 * Stand-in for the push SDK's PushServiceFactory (the SDK is served by no registry here):
 * a plain push service that remembers the bound account, in this process, and answers onSuccess,
 * or onFailed while its server is set unreachable. No push message is ever delivered.
 */
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

public class PushServiceFactory {
    private static final StandInPushService SERVICE = new StandInPushService();

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    public static class StandInPushService implements CloudPushService {
        private String account = "";
        /** Whether the push server can be reached; false makes unbindAccount fail as with no network. */
        public boolean reachable = true;

        /** The account bound now, "" when none. */
        public String getAccount() {
            return account;
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            // Succeeds at once, even when unreachable; the SDK binds over the network and can
            // fail.
            this.account = account;
            callback.onSuccess("bind " + account);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            if (!reachable) {
                callback.onFailed("NETWORK_UNAVAILABLE", "the push server can't be reached");
                return;
            }
            account = "";
            callback.onSuccess("unbind");
        }
    }
}
