/*
 * Wraps javax.crypto so one instance, fixed to an algorithm and a mode, encrypts or decrypts whole
 * byte arrays in a single doFinal call, with a fresh Cipher each time.
 */
package com.pelralia.droid.net;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher, e.g. new Crypto("AES", "CBC/PKCS5Padding"). Both methods return null when the
 * data, key or iv is unusable.
 */
public class Crypto {

    private final String algorithm;
    private final String transformation;

    public Crypto(String algorithm, String modeAndPadding) {
        this.algorithm = algorithm;
        // E.g. "AES" and "CBC/PKCS5Padding" give "AES/CBC/PKCS5Padding"; the algorithm alone names
        // the key type.
        this.transformation = algorithm + "/" + modeAndPadding;
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        return doFinal(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        return doFinal(Cipher.DECRYPT_MODE, data, key, iv);
    }

    private byte[] doFinal(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

}
