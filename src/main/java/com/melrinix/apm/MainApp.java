/*
 * Prints a greeting followed by the current time of day, formatted by java.sql.Time.
 */
package com.melrinix.apm;

import java.sql.Time;

public class MainApp {

    public static void main( String[] args ) {
        Time t = new Time(System.currentTimeMillis());
        System.out.println( "Hello from the melrinix agent! :" + t);
    }
}
