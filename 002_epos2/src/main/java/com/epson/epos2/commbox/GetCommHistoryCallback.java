package com.epson.epos2.commbox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the result of getCommHistory: a code from Epos2CallbackCode and, when it is
 * CODE_SUCCESS, the messages as maps with the keys senderId, receiverId and message.
 */
public interface GetCommHistoryCallback {
    public void onGetCommHistory(CommBox commBoxObj, int code, ArrayList<HashMap<String, String>> historyList);
}
