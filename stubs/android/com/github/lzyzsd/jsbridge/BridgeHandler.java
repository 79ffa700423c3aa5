// Replacement for JsBridge's BridgeHandler: answers a call that the page makes by name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
