// Stand-in for Honor's push SDK (a vendor push service, not rebuilt): the answer to a token request.
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorString);
}
