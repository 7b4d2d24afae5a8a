/*
 * Integer codes for chat message kinds and send states.
 */
package com.ralvatix.data;

public class MessageType {

    public static final int AUDIO = 1;
    
    public static final int TEXT = 2;
    
    public static final int IMAGE = 3;
    
    public static final int SYSTEM = 4;
    
    public static final int GIFT = 5;
    
    public static final int CARE = 6;
    
    /**
     * Send states use hex values (0x1001, 0x1000, 0x1100) outside the 1–6 type range, and they go
     * in ChatInfo.sendStatus rather than messageType.
     */
    public static final int SUCCESS = 0x1001;

    public static final int FAIL = 0x1000;

    public static final int SENDING = 0x1100;
}
