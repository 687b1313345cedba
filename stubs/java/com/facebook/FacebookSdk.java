// Stand-in for Facebook's SDK settings: its activity request codes start at 0xface.
package com.facebook;

public class FacebookSdk {
    public static final int REQUEST_CODE_OFFSET = 0xface;

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + 100;
    }
}
