/*
 * Encrypts and decrypts short strings, used by cmApp for the stored device token; decryptText
 * reverses encryptText using the same fixed KEY.
 */
package com.pelnobex.campusm.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC with a random IV stored in front of the cipher text; the whole is Base64 text. */
public class EncryptionHelper {

    private static final SecretKeySpec KEY = new SecretKeySpec("cmPrefs-deviceTk".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encryptText(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The cipher made a fresh random IV at init. It is 16 bytes for AES, which decryptText
        // relies on when it splits its input.
        byte[] iv = cipher.getIV();
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decryptText(String text) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes are the IV and the rest is the cipher text. Bad Base64, input shorter
        // than 16 bytes or bad padding all throw.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
