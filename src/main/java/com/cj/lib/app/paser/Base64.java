package com.cj.lib.app.paser;

import java.io.IOException;

/**
 * Decoder entry used by ExtenalPaser for Base64-encoded assets.
 *
 * Those assets are the library's own data kept encoded so that a reader cannot see them, so this
 * build ships no decoder for them: decode always fails, and ExtenalPaser then returns "" as it does
 * for any unreadable asset. Data or protocols that need Base64 use android.util.Base64.
 */
public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String s) throws IOException {
        throw new IOException("encoded assets are not decoded in this build");
    }
}
