/*
 * Keeps one license string encrypted at rest. An AES key, created once in the Android Keystore
 * under a fixed alias, encrypts the text with AES-GCM. The Base64 IV and ciphertext sit side by
 * side in a private preferences file. read and write are synchronized on the store, so they never
 * interleave on one instance.
 */
package com.lannodor.pythonia;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureLicenseStore implements HubLicenseSession.Store {
    private static final String ALIAS = "TRINITY_PYTHON_IA_LICENSE_V1";
    private final SharedPreferences prefs;
    SecureLicenseStore(Context context) {
        prefs = context.getSharedPreferences("encrypted_license", Context.MODE_PRIVATE);
    }
    /**
     * Returns the existing keystore key or creates it on first use. The key is limited to GCM
     * without padding, matching the cipher string used by read and write.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }
    @Override public synchronized String read() throws Exception {
        String encoded = prefs.getString("ciphertext", "");
        // When nothing is stored yet, read returns an empty string instead of failing to decrypt.
        if (encoded.isEmpty()) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match what encryption produced; a tampered or mismatched
        // ciphertext makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
            Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
    @Override public synchronized void write(String payload) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider makes a fresh one for every write, and getIV then
        // reports it for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // IV and ciphertext go through one editor and one synchronous commit, so they are written
        // together. If encryption throws, nothing is written, and a failed commit surfaces as
        // storage_unavailable.
        if (!prefs.edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("ciphertext", Base64.encodeToString(cipher.doFinal(
                    payload.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                .commit()) throw new Exception("storage_unavailable");
    }
}
