package au.net.jalrimex.support.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A private SharedPreferences file whose values are encrypted with AES-256/GCM, and whose keys are
 * replaced by their HMAC-SHA256 when encryptKeys is set, so neither is stored in plain text.
 * SHA-512 of the secure key gives both keys: its first half for AES, its second half for HMAC.
 * Each value is stored as Base64 of a fresh random 12-byte IV followed by the ciphertext and tag.
 */
public class SecurePreferences {
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SharedPreferences mPrefs;
    private final SecretKeySpec mValueKey;
    private final Mac mKeyMac;
    private final boolean mEncryptKeys;
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Throws when the platform lacks the algorithms, so a caller can go without the store.
     */
    public SecurePreferences(Context context, String preferenceName, String secureKey,
            boolean encryptKeys) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-512")
                .digest(secureKey.getBytes(StandardCharsets.UTF_8));
        mValueKey = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 32), "AES");
        mKeyMac = Mac.getInstance("HmacSHA256");
        mKeyMac.init(new SecretKeySpec(Arrays.copyOfRange(hash, 32, 64), "HmacSHA256"));
        mEncryptKeys = encryptKeys;
        Cipher.getInstance(CIPHER);
        mPrefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * The value stored under key, or null when there is none or it cannot be decrypted (for
     * example when it was written with another secure key).
     */
    public String getString(String key) {
        String stored = mPrefs.getString(storedKey(key), null);
        if (stored == null)
            return null;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mValueKey,
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Stores value under key, or removes the key when value is null. The write is committed before
     * this returns, so a caller may then safely delete its plain copy.
     */
    public void put(String key, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (value == null) {
            editor.remove(storedKey(key));
        } else {
            editor.putString(storedKey(key), encrypt(value));
        }
        editor.commit();
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mValueKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    // The same key always gives the same stored name, so it can be looked up again.
    private String storedKey(String key) {
        if (!mEncryptKeys)
            return key;
        synchronized (mKeyMac) {
            return Base64.encodeToString(mKeyMac.doFinal(key.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        }
    }
}
