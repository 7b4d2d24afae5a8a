/*
 * Callback contract with a single method that takes no arguments and returns nothing.
 */
package com.ralvatix.data.interfacepakage;

public interface BlueToothInterface {
    void getBLEed();
}
