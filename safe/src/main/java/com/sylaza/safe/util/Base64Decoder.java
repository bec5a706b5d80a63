/*
 * Decodes Base64 with the MIME decoder, which skips any character outside the Base64 alphabet.
 */
package com.sylaza.safe.util;

import java.util.Base64;

/**
 * Base64 解码（容许换行）
 */
public class Base64Decoder {

    public static byte[] decodeToBytes(String str) {
        return Base64.getMimeDecoder().decode(str);
    }
}
