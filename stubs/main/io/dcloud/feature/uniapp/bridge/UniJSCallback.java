/*
 * Stand-in for the uni-app runtime's callback type (the host program, which no registry serves).
 */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
