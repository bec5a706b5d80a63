/*
 * Static helpers that build a DES key, encrypt with it and hash strings. Checked security
 * exceptions become IllegalArgumentException or IllegalStateException.
 */
package com.sylaza.safe.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密与摘要工具
 */
public class Security {

    /**
     * 由8个字符生成DES密钥
     */
    public static SecretKey getKey(String strKey) {
        try {
            // DESKeySpec uses the first 8 bytes of the UTF-8 encoding. Fewer than 8 bytes fails,
            // extra bytes are ignored, and a non-ASCII character counts as several bytes.
            DESKeySpec keySpec = new DESKeySpec(strKey.getBytes(StandardCharsets.UTF_8));
            return SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * DES/ECB/PKCS5Padding 加密
     */
    public static byte[] desEncode(SecretKey key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The output is the input padded up to the next multiple of 8: 5 bytes give 8, and 8
            // bytes give 16.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 32位小写MD5摘要
     */
    public static String md5s32(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking keeps each byte as two hex digits: -1 becomes ff, and 10 becomes 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
