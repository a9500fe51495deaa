// Stand-in for the uni-app runtime's JS callback (a host program, not rebuilt): the page's function
// that a plug-in method answers through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the page once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
