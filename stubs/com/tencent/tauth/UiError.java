// Stand-in for the QQ SDK's UI error; the SDK is not served. The app only names the type.
package com.tencent.tauth;

public class UiError {
}
