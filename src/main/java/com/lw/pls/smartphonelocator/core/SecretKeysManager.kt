/*
 * Encrypts and decrypts strings with AES-256 in GCM mode. The key and a fallback IV are stored
 * through StateManagerRepository as Java-serialized objects in Base64. On first access, init
 * generates and saves both when no key is stored, so any call made later finds a key.
 * encryptedData picks a fresh random IV for each value and prefixes it to the output.
 * decryptingData reads that prefix first and falls back to the stored IV when tag verification
 * fails.
 */
package com.lw.pls.smartphonelocator.core

import android.util.Base64

import com.lw.pls.smartphonelocator.persistence.master.StateManagerRepository

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecretKeysManager {

    private const val SECRET_KEY = "secret_key";
    private const val INIT_VECTOR = "InitVector";
    private const val ANDROID_KEYSTORE = "AndroidKeyStore";
    private const val KEYSTORE_ALIAS = "SupportKeys";
    private const val TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The IV is 12 bytes, and the 128-bit tag adds 16 bytes that GCM appends to the ciphertext.
     */
    private const val IV_SIZE = 12;
    private const val TAG_BITS = 128;

    private val IV: ByteArray = ByteArray(IV_SIZE);
    /**
     * One shared generator supplies the fresh IV for each encryptedData call.
     */
    private val secureRandom = SecureRandom();

    init {
        // First run: generate and persist the key and the IV
        val storedKey = StateManagerRepository.getString(SECRET_KEY);
        // Generation runs only when the repository returns an empty string for the key name.
        if (storedKey == "") {
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(256)
            val secretKey:SecretKey = keyGen.generateKey()
            saveSecretKey(secretKey)

            // Initialised without a parameter spec, the cipher chooses its own IV, which is kept
            // as the fallback IV for decryptingData.
            val encryptionCipher: Cipher = Cipher.getInstance(TRANSFORMATION);
            encryptionCipher.init(Cipher.ENCRYPT_MODE, getSavedSecretKey())
            val iv = encryptionCipher.iv;
            saveInitializationVector(iv);
        }
    }

    fun encryptedData(strToEncrypt: String): String {
        // Kotlin's toByteArray encodes the text as UTF-8, matching the String(bytes) decoding in
        // decryptingData.
        val input: ByteArray = strToEncrypt.toByteArray()

        val iv = ByteArray(IV_SIZE);
        secureRandom.nextBytes(iv);
        val ivSpec = GCMParameterSpec(TAG_BITS, iv);

        val encryptionCipher: Cipher = Cipher.getInstance(TRANSFORMATION);
        encryptionCipher.init(Cipher.ENCRYPT_MODE, getSavedSecretKey(), ivSpec);
        // Layout is IV plus ciphertext plus tag; for a 5-byte input that is 12 + 5 + 16 = 33 bytes
        // before Base64 encoding.
        var encryptedBytes:ByteArray = iv + encryptionCipher.doFinal(input);

        encryptedBytes = Base64.encode(encryptedBytes, Base64.DEFAULT);
        return String(encryptedBytes);
    }

    /**
     * Empty input returns an empty string without touching the key.
     */
    fun decryptingData(dataToDecrypt:String): String {
        if(dataToDecrypt == "") {
            return "";
        }

        val input :ByteArray = Base64.decode(dataToDecrypt, Base64.DEFAULT);

        // A value needs at least 12 + 16 = 28 bytes to hold an IV prefix and a tag; shorter input
        // goes straight to the stored-IV path.
        if (input.size >= IV_SIZE + TAG_BITS / 8) {
            try {
                val prefixSpec = GCMParameterSpec(TAG_BITS, input, 0, IV_SIZE);
                val prefixCipher: Cipher = Cipher.getInstance(TRANSFORMATION);
                prefixCipher.init(Cipher.DECRYPT_MODE, getSavedSecretKey(), prefixSpec);
                // Decrypts from offset 12 over size - 12 bytes. Only AEADBadTagException falls
                // through to the fallback; any other exception propagates.
                return String(prefixCipher.doFinal(input, IV_SIZE, input.size - IV_SIZE));
            } catch (e: AEADBadTagException) {
                // Values written with the stored initialization vector
            }
        }

        // The fallback treats the whole input as ciphertext under the stored IV, and a tag
        // mismatch here throws to the caller.
        val ivSpec = GCMParameterSpec(TAG_BITS, getSavedInitializationVector());

        val decryptionCipher: Cipher = Cipher.getInstance(TRANSFORMATION);
        decryptionCipher.init(Cipher.DECRYPT_MODE, getSavedSecretKey(), ivSpec);
        var decryptedBytes:ByteArray = decryptionCipher.doFinal(input);

        return String(decryptedBytes);
    }

    /**
     * The key is written with ObjectOutputStream, then Base64-encoded and stored under the
     * SECRET_KEY name.
     */
    fun saveSecretKey(secretKey: SecretKey) {
        val bo = ByteArrayOutputStream();
        val so = ObjectOutputStream(bo);
        so.writeObject(secretKey);
        var secretKeyByte: ByteArray = bo.toByteArray();
        secretKeyByte = Base64.encode(secretKeyByte, Base64.DEFAULT);
        val encodedValue = String(secretKeyByte);

        StateManagerRepository.setString(SECRET_KEY, encodedValue);
    }

    /**
     * Reverses saveSecretKey; the cast throws if the stored object is not a SecretKey.
     */
    fun getSavedSecretKey(): SecretKey {
        val secretKeyResult = StateManagerRepository.getString(SECRET_KEY);
        val secretKeyBytes:ByteArray = Base64.decode(secretKeyResult, Base64.DEFAULT);
        val bi = ByteArrayInputStream(secretKeyBytes);
        val si = ObjectInputStream(bi);
        return si.readObject() as SecretKey;
    }

    /**
     * Stored in the same format as the key, but under the INIT_VECTOR name.
     */
    fun saveInitializationVector(initializationVector: ByteArray) {
        val bo = ByteArrayOutputStream();
        val so = ObjectOutputStream(bo);
        so.writeObject(initializationVector);
        var ivByte: ByteArray = bo.toByteArray();
        ivByte = Base64.encode(ivByte, Base64.DEFAULT);
        val encodedValue = String(ivByte);

        StateManagerRepository.setString(INIT_VECTOR, encodedValue);
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun getSavedInitializationVector(): ByteArray {
        val ivResult = StateManagerRepository.getString(INIT_VECTOR);
        val ivBytes:ByteArray = Base64.decode(ivResult, Base64.DEFAULT);
        val bi = ByteArrayInputStream(ivBytes);
        val si = ObjectInputStream(bi);
        return si.readObject() as ByteArray;
    }
}
