// Stand-in for the QQ SDK's UI listener interface (obfuscated name); the real SDK is not served.
// Called members only.
package com.tencent.tauth;

public interface b {
    /** Completed, with the SDK's JSON answer. */
    void a(Object response);

    void a(d error);

    /** Cancelled. */
    void b();
}
