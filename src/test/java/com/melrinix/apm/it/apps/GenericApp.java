/*
 * Hashes its input with SHA-256, calls fail, which always throws, catches that exception and
 * returns the input in upper case; main prints "result ABC" for "abc".
 */
package com.melrinix.apm.it.apps;

import java.security.MessageDigest;

/** An application whose methods the tests name in an extension file. */
public class GenericApp {

    public String handle(String input) throws Exception {
        MessageDigest.getInstance("SHA-256").digest(input.getBytes());
        try {
            fail(input);
        } catch (IllegalStateException expected) {
        }
        return input.toUpperCase();
    }

    public void fail(String why) {
        throw new IllegalStateException("failed on " + why);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("result " + new GenericApp().handle("abc"));
    }
}
