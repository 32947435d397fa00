/*
 * Reports whether the running JVM is a 32-bit one.
 */
package se.telsatia.breeze.util;

public class JvmInfo {

    public static boolean is32bit() {
        // If the property is missing or not "64", this returns true.
        return !"64".equals(System.getProperty("sun.arch.data.model"));
    }

}
