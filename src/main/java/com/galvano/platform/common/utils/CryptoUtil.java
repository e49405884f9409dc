/*
 * Encrypts text with AES in CBC mode using the key and IV strings from a CryptoInfo, and returns
 * Base64 text.
 */
package com.galvano.platform.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * AES/CBC/PKCS5Padding with the key info's key and IV (their UTF-8 bytes), as Base64 without
     * line breaks.
     */
    public static String AesEncryptWithCryptoInfo(String text, CryptoInfo cryptoInfo) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes must be 16, 24 or 32 long and the IV's 16, or init throws. Every
        // exception passes to the caller unchanged.
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(cryptoInfo.getKey().getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(cryptoInfo.getIv().getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
