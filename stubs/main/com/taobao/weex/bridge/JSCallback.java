/*
 * Stand-in for the uni-app runtime's callback (the host program, which no registry serves): a
 * value handed to it goes back to the JavaScript caller. invoke answers once, invokeAndKeepAlive
 * keeps the callback for further answers.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
