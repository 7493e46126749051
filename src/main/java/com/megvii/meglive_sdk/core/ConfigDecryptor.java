/*
 * Decrypts configuration data: AES in ECB mode with PKCS5 padding, keyed by the bytes of a
 * 32-character key.
 */
package com.megvii.meglive_sdk.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ConfigDecryptor
{
    public byte[] decrypt(String key, byte[] data) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(data);
    }
}
