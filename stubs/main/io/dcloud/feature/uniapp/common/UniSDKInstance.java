/*
 * Stand-in for the uni-app runtime's SDK instance (the host program, which no registry serves):
 * it gives a module the context of the page that created it.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
