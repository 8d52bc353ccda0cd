package com.melrinix.apm.it.apps;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Crypto and randomness: getInstance in one entry point, use in another, both outside any transaction too. */
public class CryptoApp {

    Cipher cipher;
    MessageDigest digest;
    SecureRandom secure;

    /** Entry point: only gets the instances, and calls a generic method that gets and uses its own. */
    public void open() throws Exception {
        secure = SecureRandom.getInstance("SHA1PRNG"); // gets a "SHA" MessageDigest of its own
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        digest = MessageDigest.getInstance("SHA-256");
        nested();
    }

    /** Entry point: only uses the instances. */
    public String use() throws Exception {
        return work(cipher, digest, secure);
    }

    /** Entry point: uses no randomness, only loads a class that the agent transforms (a Runnable). */
    public Class<?> load() throws Exception {
        return Class.forName("com.melrinix.apm.it.apps.CryptoApp$Later");
    }

    static class Later implements Runnable {
        public void run() {
        }
    }

    /** A generic element (no entry point): records nothing. */
    public String nested() throws Exception {
        return fresh();
    }

    static String fresh() throws Exception {
        return work(Cipher.getInstance("AES/CBC/PKCS5Padding"), MessageDigest.getInstance("SHA-256"), SecureRandom.getInstance("SHA1PRNG"));
    }

    static String work(Cipher cipher, MessageDigest digest, SecureRandom secure) throws Exception {
        secure.nextBytes(new byte[4]);
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] sealed = cipher.doFinal("secret".getBytes());
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        String plain = new String(cipher.doFinal(sealed));
        digest.update("a".getBytes());
        StringBuilder hash = new StringBuilder();
        for (byte b : digest.digest("bc".getBytes())) hash.append(String.format("%02x", b));
        double m = Math.random();
        return plain + " " + hash + " " + new Random(42).nextInt() + " " + (m >= 0 && m < 1);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("outside " + fresh());
        CryptoApp app = new CryptoApp();
        app.open();
        System.out.println("use " + app.use());
        app.load();
    }
}
