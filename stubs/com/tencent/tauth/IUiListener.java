// Stand-in for the QQ SDK's UI listener interface; the SDK is not served. Called members only.
package com.tencent.tauth;

public interface IUiListener {
    /** Completed, with the SDK's JSON answer. */
    void onComplete(Object response);

    void onError(UiError error);

    /** Cancelled. */
    void onCancel();
}
