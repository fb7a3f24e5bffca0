package com.epson.epos2.commbox;

/**
 * Receives each message addressed to this member of the comm box, or to all members.
 */
public interface ReceiveListener {
    public void onCommBoxReceive(CommBox commBoxObj, String senderId, String receiverId, String message);
}
