/*
 * Bundles a command string with an optional message UID and page number, and each constructor sets
 * only the values it receives.
 */
package jp.co.pellarex.xgate;

import jp.co.pellarex.net.MessageUid;

/**
 * 宛先情報クラス.
 */
public class MessageDest {
    public String cmd;
    public MessageUid uid = null;
    /**
     * Stays -1 when the chosen constructor takes no page, just as uid stays null when none is
     * passed.
     */
    public int page = -1;

    public MessageDest(String cmd) {
        this.cmd = cmd;
    }

    public MessageDest(String cmd, MessageUid uid) {
        this.uid = uid;
        this.cmd = cmd;
    }

    public MessageDest(String cmd, MessageUid uid, int page) {
        this.uid = uid;
        this.cmd = cmd;
        this.page = page;
    }

    public MessageDest(String cmd, int page) {
        this.cmd = cmd;
        this.page = page;
    }
}
