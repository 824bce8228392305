/*
 * Waits on a shared lock until another thread calls notify. It then reloads the recent account
 * list and checks each non-POP account in turn, each in its own short-lived thread that is joined
 * before the next one starts. The IMAP check logs in with the account's notification password,
 * selects INBOX and reads the count the server returns. If that count is positive, the single
 * ShortMail instance is pointed at the account's SMTP server and sends a notice from the account's
 * mail address to its cellular address. A notify sent while the loop is not inside wait is lost,
 * so the notifying side should first see _isWait set.
 */
package jp.co.pellarex.xgate.notice;

import javax.naming.NamingException;

import jp.co.pellarex.net.imap.ImapServer;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;

public class MailChecker implements Runnable{

    private GateAccountManager _manager = null;
    private String _mailfile = null;
    private String _subject = null;
    private ShortMail _sender = null;
    /**
     * Static, so every MailChecker instance shares it; getUserList replaces it on each wake-up of
     * the run loop.
     */
    private static GateAccount[] _user = null;
    private int _delaytime = 0;

    /**
     * Start index into _user for each pass; with _point 0, every account is visited.
     */
    public int _point = 0;
    /**
     * Reset to the array length on every pass; with _point 2 and 5 accounts, j runs 2 to 4 because
     * j<_user.length stops the loop before j<_point+_usercnt does.
     */
    public int _usercnt = 0;

    /**
     * Monitor the run loop waits on; another thread must hold it to call notify, and each notify
     * triggers one check pass.
     */
    public Object lock;
    
    /**
     * Set just before the first wait and never cleared, so it only shows that the loop has reached
     * wait at least once.
     */
    public boolean _isWait = false;

    public boolean _debug = false;


    public MailChecker(GateAccountManager manager, String mailfile) {
        if (manager != null) {
            _manager = manager;
        }
        // A null or blank mailfile leaves _sender null, and run then skips every check pass.
        if (mailfile != null && mailfile.trim().length()>0) {
            _mailfile = mailfile;
            _sender = new ShortMail(mailfile);
        }
        lock = new Object();
    }


    public void setSmtpHost(String host, int port, String fqdn) {
        if (_sender != null) {
            _sender.setSmtpHost(host, port, fqdn);
        }
    }

    public void setSubject(String subject) {
        if (subject != null && subject.trim().length()>0) {
            _subject = subject.trim();
        }
    }

    /**
     * run treats the NamingException from the manager as fatal and leaves its loop.
     */
    public void getUserList() throws NamingException {
        _user = _manager.getRecentAccount();
        Logger.trace(new StringBuffer("CheckUser : ").append(_user != null ? _user.length : 0).toString());
    }


    public int getUserCount() {
        if (_user != null) {
            return _user.length;
        }
        return 0;
    }

    public void setDelayTime(int time) {
        if (time > 0) {
            _delaytime = time;
        }
    }

    public void quit() {

    }

    /**
     * Inner class, so it uses the outer _sender and _delaytime; each instance checks a single
     * account.
     */
    class ImapChecker extends Thread {

        GateAccount _account = null;
        String _subject = null;


        public ImapChecker(GateAccount account, String subject) {
            _account = account;
            _subject = subject;
        }

        /**
         * The delay comes after the check, and because run joins each checker, it spaces out
         * consecutive accounts; _delaytime 3 gives a 3000 ms gap. An interrupt ends only this
         * thread.
         */
        public void run() {
            Integer recent = getRecentMail(_account);
            if (recent != null && recent.intValue() > 0) {
                // The shared sender is reconfigured for each account; this works because run joins
                // each checker before starting the next.
                _sender.setSmtpHost(_account.getSmtpServer().getHostName(), _account.getSmtpServer().getPort(), _account.getFqdn());
                _sender.send(_subject, _account.getMailAddress(), _account.getCellularMailAddress(), recent.intValue());
            }
            if (_delaytime > 0) {
                try{
                    Thread.sleep(1000*_delaytime);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }

        /**
         * Returns null on a failed connect, login or select, or on any exception, and the caller
         * then sends nothing.
         */
        private synchronized Integer getRecentMail(GateAccount account) {
            ImapServer _mailServer = new ImapServer();
            try{
                int imapPort = account.getImapPort();
                // A non-positive port falls back to 143, the standard IMAP port.
                if (imapPort <= 0) {
                    imapPort = 143;
                }
                if (!_mailServer.connect(account.getImapHostName(), imapPort)) {
                    // Cleared so that the finally block skips logout on a connection that never
                    // opened.
                    _mailServer = null;
                    return null;
                }

                    String password = account.getNotificationPassword();
                    if (!_mailServer.login(account.getLoginName(), password)) {
                        return null;
                    }
                Mailbox mailbox = new Mailbox("INBOX");
                // selectMailbox fills these two slots, and the second slot is returned as the mail
                // count.
                int counts[] = new int[2];
                if (!_mailServer.selectMailbox(mailbox, counts)) {
                    return null;
                }
                return new Integer(counts[1]);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // 接続失敗時は null になっている
                if (_mailServer != null) {
                    _mailServer.logout();
                }
            }
            return null;
        }
    }

    public void run() {
        try {
            for (;;) {
                synchronized (lock) {
                    if (_debug) Logger.trace("MailChecker sleep...");
                    _isWait = true;
                    // Blocks until notify is called; the monitor is released while waiting.
                    lock.wait();
                }

                if (_debug) Logger.trace("MailChecker awake...");
                if (_manager != null && _sender != null) {
                    try {
                        getUserList();
                    } catch (NamingException ex2) {
                        Logger.trace(ex2.toString());
                        return;
                    }
                    _usercnt = getUserCount();

                    // The _user null check guards an account list that getRecentAccount returned
                    // as null.
                    for (int j = _point; _user != null && j<_user.length && j<_point+_usercnt; j++) {
                        GateAccount account = _user[j];
                        // POP accounts are skipped; only IMAP accounts are checked.
                        if (account.isUsePop()) {
                            if (_debug) Logger.trace(new StringBuffer("user : ").append(j).append(" is POP-user").toString());
                            continue;
                        }
                        if (_debug) Logger.trace(new StringBuffer("user : ").append(j).toString());
                        ImapChecker checker = new ImapChecker(account, _subject);
                        checker.start();
                        // join makes the checks run one at a time, and the sender depends on that.
                        checker.join();
                    }
                }
            }
        } catch (InterruptedException ex) {
            //  いらない
        }
    }

}
