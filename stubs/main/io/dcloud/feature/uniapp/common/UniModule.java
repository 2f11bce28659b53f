/*
 * Stand-in for the uni-app runtime's module base class (the host program, which no registry
 * serves). The runtime creates a module, sets both instance fields to the page's SDK instance,
 * and forwards activity and permission results to it.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
