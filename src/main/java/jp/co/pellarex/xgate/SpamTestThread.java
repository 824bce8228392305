/*
 * Runs one spam check of msg through filter on its own thread and stores the result in isSpam or
 * the IOException in exception. filter and msg must be set before start, since runImpl reads them.
 */
package jp.co.pellarex.xgate;

import java.io.IOException;
import java.io.StringReader;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.spam.SpamFilter;

class SpamTestThread extends Thread {
    SpamFilter filter;
    String msg;
    Exception exception;
    MessageUid uid;
    boolean isRunning;
    boolean isSpam;

    final ImapMailerContext mailerContext;

    SpamTestThread(ImapMailerContext context) {
        this.mailerContext = context;
        this.exception = null;
        this.isRunning = false;
        this.isSpam = false;
    }

    public void run() {
        synchronized (this) {
            isRunning = true;
            exception = null;
        }
        try {
            runImpl();
        }
        catch (IOException e) {
            exception = e;
        }
        // Clearing the flag and notifying under the monitor lets a thread waiting on this object
        // wake once the result is stored.
        synchronized (this) {
            isRunning = false;
            notify();
        }
    }

    public synchronized boolean isRunning() {
        return isRunning;
    }

    public void runImpl() throws IOException {
        isSpam = filter.isSpam(new StringReader(msg));
    }
}
