/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which is not served by any package
 * registry under this package. A request sent to WeChat; it travels to WeChat as intent extras.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
    }
}
