/*
 * Encrypts and decrypts memo text with AES-GCM, keyed by the SHA-256 digest of a key string. The
 * one-argument methods use the memo key: the user key stored under "keyKey", itself decrypted with
 * AppConstants.defaultName, or defaultName when none is stored. AppPreferences.init must have run
 * before those methods are called, because memoKey reads preferences through it.
 */
package it.mm.android.securememo.util;

import android.util.Base64;

import it.mm.android.securememo.AppConstants;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key derived (SHA-256) from a key string. The output is Base64 of the random IV
 * followed by the ciphertext, so it never holds the export separator '$'. A wrong key fails the
 * authentication tag and throws.
 */
public class CryptoUtil {

    private static final int IV_LENGTH = 12;

    /**
     * The memo key: the user's key when "keyKey" is set (stored encrypted under
     * AppConstants.defaultName), else AppConstants.defaultName.
     */
    private static String memoKey() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // An empty or missing value means no user key is set.
        String stored = AppPreferences.get().getString("keyKey", "");
        return stored.isEmpty() ? AppConstants.defaultName : decrypt(AppConstants.defaultName, stored);
    }

    public static String encrypt(String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encrypt(memoKey(), text);
    }

    public static String decrypt(String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decrypt(memoKey(), text);
    }

    public static String encrypt(String key, String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random 12-byte IV on every call makes the same text encrypt differently each
        // time. GCM must never reuse an IV under one key.
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout is the IV, then the ciphertext with its 16-byte tag. A 5-byte text gives 12 + 5 +
        // 16 = 33 bytes, which is 44 Base64 characters.
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        // Input shorter than the IV is rejected before splitting. Longer input that lacks a full
        // tag still fails in doFinal.
        if (in.length < IV_LENGTH) throw new IllegalBlockSizeException("Testo cifrato troppo corto");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
        // doFinal checks the tag over everything after the IV. A wrong key or altered text throws
        // AEADBadTagException, which is a BadPaddingException.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Hashing always yields 32 bytes, so the key is AES-256 whatever the length of the key
        // string.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        } catch (InvalidAlgorithmParameterException e) {
            // Wrapping the exception keeps the declared exceptions down to the ones the public
            // methods already throw.
            throw new InvalidKeyException(e);
        }
        return cipher;
    }
}
