package com.epson.epos2.commbox;

/**
 * Receives the result of sendMessage: a code from Epos2CallbackCode and the task id of the
 * message.
 */
public interface SendMessageCallback {
    public void onCommBoxSendMessage(CommBox commBoxObj, int code, int count);
}
