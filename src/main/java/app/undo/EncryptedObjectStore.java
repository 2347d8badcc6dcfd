/*
 * Saves a Serializable to a file as an AES-encrypted SealedObject and reads it back. saveObject
 * seals the object with a key made by deriveKey, then writes the sealed object through a cipher
 * stream that uses the same cipher, so the payload is encrypted in two layers. loadObject undoes
 * both layers with one cipher. If the given key fails while the streams are being opened, it
 * retries with two built-in key strings before giving up.
 */
package app.undo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedObjectStore
{
    public static Serializable loadObject(String key, String path)
            throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidAlgorithmParameterException
    {
        CipherInputStream cipherStream = null;
        ObjectInputStream objectInputStream;
        
        Serializable value;
        
        // Same transformation and IV as saveObject; the two must agree or decryption fails.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        
        File file = new File(path);
        
        // A missing file is reported before any key is tried.
        if (!file.exists())
        {
            throw new FileNotFoundException();
        }
        
        try
        {
            // Only failures while opening the streams trigger the fallback; the ObjectInputStream
            // constructor reads the stream header, so a key that doesn't match can surface here.
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(key), new IvParameterSpec(new byte[16]));
            
            cipherStream = new CipherInputStream(new BufferedInputStream(new FileInputStream(file)), cipher);
            objectInputStream = new ObjectInputStream(cipherStream);
        } catch (Exception e)
        {			
            // fall back to the built-in keys, once the stream of the failed attempt is closed
            if (cipherStream != null) cipherStream.close();
            try {
				cipher.init(Cipher.DECRYPT_MODE, deriveKey("LEGACY_KEY_1"), new IvParameterSpec(new byte[16]));
				
				cipherStream = new CipherInputStream(new BufferedInputStream(new FileInputStream(file)), cipher);
				objectInputStream = new ObjectInputStream(cipherStream);
			} catch (Exception e2) {
				if (cipherStream != null) cipherStream.close();
				// The third attempt is outside any try, so a failure here goes straight to the
				// caller.
				cipher.init(Cipher.DECRYPT_MODE, deriveKey("LEGACY_KEY_2"), new IvParameterSpec(new byte[16]));
				
				cipherStream = new CipherInputStream(new BufferedInputStream(new FileInputStream(file)), cipher);
				objectInputStream = new ObjectInputStream(cipherStream);
			}
        }
        
        try
        {
            // The cipher that decrypted the stream also opens the SealedObject, so whichever key
            // succeeded above is used for the inner layer as well.
            value = (Serializable) ((SealedObject) objectInputStream.readObject()).getObject(cipher);
        } finally
        {
            // Closing the object stream also closes the cipher and file streams beneath it, even
            // if reading failed.
            objectInputStream.close();
        }
        
        return value;
    }
    
    public static void saveObject(Serializable obj, String key, String path, String filename)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, InvalidAlgorithmParameterException
    {
        // Unlike loadObject, path here is a directory and filename is joined to it with a slash;
        // only the passed key is ever used for writing.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key), new IvParameterSpec(new byte[16]));
        
        // Sealing runs the cipher once over the serialized object; a finished Cipher operation
        // leaves it ready, so the same instance can then drive the output stream.
        SealedObject sealedObject = new SealedObject(obj, cipher);
        
        // Creates any missing directories; the result is not checked, and an existing directory is
        // fine.
        new File(path).mkdirs();
        
        FileOutputStream fileOutputStream = new FileOutputStream(path + "/" + filename);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(new BufferedOutputStream(fileOutputStream), cipher);
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(cipherOutputStream);
        objectOutputStream.writeObject(sealedObject);
        
        // Closing the object stream finishes the cipher stream, which writes the final padded
        // block; without this close the last block would not reach the file.
        objectOutputStream.close();
        fileOutputStream.close();
    }
    
    // zero-pads, or cuts, the UTF-8 bytes of the string to a 16-byte AES key
    private static SecretKey deriveKey(String keyString)
    {
        // Example: a 5-byte string fills bytes 0 to 4 and leaves 11 zeros, while a 20-byte string
        // keeps only its first 16, so strings sharing a 16-byte prefix give the same key.
        byte[] keyBytes = new byte[16];
        // Non-ASCII characters take several UTF-8 bytes, so the cut counts bytes, not characters.
        byte[] passwordBytes = keyString.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(passwordBytes, 0, keyBytes, 0, Math.min(passwordBytes.length, keyBytes.length));
        return new SecretKeySpec(keyBytes, "AES");
    }
}
