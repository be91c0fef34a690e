// Stand-in for the Honor push SDK (not available from a registry): an asynchronous call's result.
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
