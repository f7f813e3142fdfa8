package com.belderix.callbacks;

/**
 * Reply of an SDK call: onSuccess with the answer's text, or onFailure with a code and a message.
 */
public interface MiCOCallBack {
    void onSuccess(String message);

    void onFailure(int errorcode, String message);
}
