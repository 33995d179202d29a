package elvotia.com.core.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class MultiUserHelper {

    // Placeholder salt (8 bytes); set the real value before use
    private static final byte[] salt = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /**
     * Encrypts the information with the pin and salt
     *
     * @param text string to encrypt
     * @param pin  digit key for encryption
     * @return base64 string
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    public static String encrypt(String text, String pin) throws GeneralSecurityException, UnsupportedEncodingException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(pin.toCharArray()));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, 20));
        return encodeBase64(pbeCipher.doFinal(text.getBytes("UTF-8")));

    }

    /**
     * encode with base64
     *
     * @param bytes bytes to encode
     * @return string encoded in base64
     */
    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, 0);
    }

    /**
     * @param text base64 to decrypt
     * @param pin  digit key for decryption
     * @return decrypted string
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static String decrypt(String text, String pin) throws GeneralSecurityException, IOException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(pin.toCharArray()));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, 20));
        return new String(pbeCipher.doFinal(decodeBase64(text)), "UTF-8");
    }

    /**
     * decode and translate the Base64 string in byte chain
     *
     * @param arg string to decode
     * @return byte string
     */
    private static byte[] decodeBase64(String arg) throws IOException {
        return Base64.decode(arg, 0);
    }

}
