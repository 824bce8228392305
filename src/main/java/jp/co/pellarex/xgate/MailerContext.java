package jp.co.pellarex.xgate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.net.imap.MailboxAttribute;
import jp.co.pellarex.net.imap.MailboxStatus;
import jp.co.pellarex.net.imap.ServerType;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.spam.SpamFilter;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.VirtualText;

/**
 * IMAP/POP 接続用抽象クラス.
 */
public abstract class MailerContext { 
  	//==============================================================================
	// timeout ....................................................................................................................
	//==============================================================================
	/**
	 * The Timeout status flag.
	 */
	private boolean _isTimeout = false;

	/**
	 * The Timer thread.
	 */
	private TimerThread _timerThread;

	/**
	 * The Socket timeout.
	 */
	private int _socketTimeout = 0;

	/**
	 * Negative values are ignored, so the previous timeout stays in place. Zero is accepted and is
	 * also the initial value.
	 */
	public final void setSoTimeout(int timeout) {
		if(timeout < 0) {
			return;
		}
		_socketTimeout = timeout;
	}
	
    //==============================================================================
	// sessions ....................................................................................................................
	//==============================================================================
	public final synchronized boolean isTimeOut() {
		// This becomes true only after the timer thread has finished its logout path, so a caller
		// polling here sees false while logout is still running.
		return _isTimeout;
	} 

	/**
	 * Invalidates this context by interrupting the timer thread.
	 */
	public final void invalidate() {
	    // invalidate ends the session through the same path as an idle timeout. The interrupt
	    // breaks the timer's sleep, and the thread then logs LOGOUT, deletes temp files and logs
	    // out. This call returns without waiting for any of that.
	    interrupt();
	} 

	/**
	 * interrupt timer thread
	 */
	private final void interrupt() { 
		// If the thread is inside onTimer rather than sleep, the interrupt flag stays set and the
		// next sleep throws at once, so the session still ends after that tick.
		_timerThread.interrupt();
	} 

	/**
	 * login time
	 */
	private Date _loginTime;
	
	/**
	 * last access time
	 */
	private Date _lastAccessTime;

	/**
	 * Sets login time 
	 */
	protected final void setLoginTime() {
		_loginTime = new Date();
	} 

	/**
	 * Getter login time
	 * @return login time
	 */
	public final Date getLoginTime() {
		return _loginTime;
	} 
    
	/**
	 * Getter last access time
	 * @return last access time
	 */
	synchronized public Date getLastAccessTime() {
		return _lastAccessTime;
	} 

	/**
	 * Hook run by the timer thread once per timerInterval; the default does nothing. Any exception
	 * thrown here stops the loop and logs the session out, the same as invalidate.
	 */
	protected void onTimer() throws Exception {
	}

	/**
	 * Set last_access_time now
	 */
	protected final synchronized void updateLastAccessTime() { 
		// Paired with the synchronized getter so the timer thread reads the latest value when it
		// writes the LOGOUT record.
		_lastAccessTime = new Date();
	}

	/**
	 * Calls onTimer periodically; when stopped, logs out and cleans up.
	 */	
	static class TimerThread extends Thread { 

		/**
		 * The context this thread serves. Its timerInterval is read on each loop, and the context
		 * is logged out when the loop ends.
		 */
		final  MailerContext mailerContext;

		/**
		 * Constructor
		 */
		TimerThread(MailerContext context) { 
			mailerContext = context;
		}

		/**
		 * run 
		 */
		public void run() { 
			try { 
				while( true ) { 
					// The interval is read on every pass, so a changed timerInterval applies from
					// the next sleep. The sleep comes first, so onTimer never runs until one full
					// interval after start.
					sleep(mailerContext.timerInterval);
					mailerContext.onTimer();
					Logger.debug("onTimer");
				} 
			} 
			catch( InterruptedException iex ) { 
				// interrupted from invalidate 
			} 
			catch( Exception ex ) { 
				// A failure in onTimer is logged and then falls through to the logout below; the
				// loop is never restarted.
				Logger.error(ex);
			} 

			//session timeout logout 
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			/*
			  log id is the account sub id if an account is set,
			  otherwise the login name
			*/
			String id = ((mailerContext.getAccount() != null) ?
			    mailerContext.getAccount().getSubID() : mailerContext.getUserName());
			// The detail is "now/login" in HH:mm:ss, e.g. "10:15:30/09:02:11". It falls back to
			// the last access time, then to the current time alone when neither is set. No date is
			// included, so a session crossing midnight shows the earlier time first.
			if (mailerContext.getLoginTime() != null) {
		        new LogFormatter(
		            "LOGOUT",
		            id,
		            0,
		            new StringBuffer()
	                .append(sdf.format(new Date()))
	                .append("/")
	                .append(sdf.format(mailerContext.getLoginTime()))
	                .toString()
		        ).info();	        
			} else if (mailerContext.getLastAccessTime() != null) {
			    new LogFormatter(
			        "LOGOUT",
			        id,
			        0,
			        new StringBuffer()
		                .append(sdf.format(new Date()))
		                .append("/")
		                .append(sdf.format(mailerContext.getLastAccessTime()))
		                .toString()
			    ).info();
			} else {
			    new LogFormatter(
			        "LOGOUT",
			        id,
			        0,
	                sdf.format(new Date())
	            ).info();
			}
			// Temp files are deleted before logout, so they go even if logout throws.
			mailerContext.cleanupFile();
			try {
				mailerContext.logout(); 
			} catch (IOException iex) {
				// Only IOException is caught here; the flag below is still set after a failed
				// logout.
				Logger.error(iex);
			}

			// Set last, so isTimeOut stays false until files and connection have been dealt with.
			mailerContext._isTimeout = true;
		} 
	} 

    /**
     * Customer specific flag.
     */
    private boolean _isCustomerTokyoGas = false;
    public boolean isCustomerTokyoGas() {
        return _isCustomerTokyoGas;
    }
    public void setCustomerTokyoGas(boolean customerTokyoGas) {
        this._isCustomerTokyoGas = customerTokyoGas;
    }
    
    
	private GateAccount _account = null;

	/**
	 * The Host name.
	 */
	private String _hostName;
	
	/**
	 * The Port number.
	 */
	private int _port;

    /**
     * Filter mode bool.
     */
	private boolean _isFilterMode = true;

	/**
	 * Getter user name.
	 * @return the user name
	 */
	public final synchronized String getUserName() {
		return _account.getLoginName();
	} 

    /**
     * Setter host name.
     * @param name the host name
     */
	protected final void setHostName(String name) {
		_hostName = name;
	}
	
	/**
	 * Getter host name.
	 * @return the host name
	 */
	protected final String getHostName() {
		return _hostName;
	} 

	/**
	 * Setter port number.
	 * @param port the port
	 */
	protected final void setPort(int port) {
		_port = port;
	} 

	/**
	 * Getter port number.
	 * @return the port
	 */
	protected final int getPort() {
		return _port;
	} 

	/**
	 * set enabled filter.
	 * @param isUse the use flag
	 */
	public void enableFilter(boolean isUse) {
		_isFilterMode = isUse;
	} 

	/**
	 * Gets status filter.
	 * @return the filter mode flag
	 */
	public boolean isFilterMode() {
		return _isFilterMode;
	} 


	/**
	 * current mailbox
	 */
	private Mailbox _mailbox;

	/**
	 * Getter mailbox.
	 * @return the mailbox
	 */
	public final Mailbox getMailbox() {
		return _mailbox; 
	} 

	/**
	 * Setter mailbox.
	 * @param mailbox the mailbox
	 */
	public void setMailbox(Mailbox mailbox) {
		_mailbox = mailbox; 
	} 

	/**
	 * Selects the current mailbox.
	 * @return the boolean
	 */
	synchronized public boolean select() {
		// Delegates to the subclass with whatever mailbox setMailbox last stored.
		return select(_mailbox); 
	}

	/**
	 * Clean up temporary file.
	 */
	synchronized public void cleanupFile() {
		// Each tracked file gets one delete attempt. The result is not checked, and the list is
		// cleared regardless, so a failed delete is never retried.
		Enumeration en = _tempFile.keys();
		while (en.hasMoreElements()) {
			String fn = (String)en.nextElement();
			Logger.trace(new StringBuffer().append("delete >> ").append(fn).toString());
			File delFile = new File(fn);
			delFile.delete();
		}
		_tempFile.clear();
	} 

	/**
	 * The Temp file.
	 */
	private Hashtable _tempFile;

	/**
	 * Add temporary file name;
	 * @param filename the filename
	 */
	synchronized public void addFile(String filename) {
		// Keyed by path, so adding the same name twice tracks it once; the value is only a
		// placeholder. Hashtable rejects a null name with NullPointerException.
		_tempFile.put(filename, "1");
	} 
    /**
     * 前頭のメッセージ UIDを返す.
     * @param currentUid 現在のメッセージ UID
     * @return 前頭メッセージの UID  先頭メッセージ UIDであれば nullを返す
     */
    public MessageUid getPrevUid(MessageUid currentUid) {
        // Returns null when the uid has no message number or maps to number 0. Otherwise it looks
        // up number minus one, e.g. 5 gives the uid of 4.
        Long current = getMessageNumberFromUid(currentUid);
        if (current == null || current.longValue() == 0L) {
            return null;
        }
        return getUidFromMessageNumber(current.longValue() - 1);
    }
    /**
     * 次頭のメッセージ UIDを返す.
     * @param currentUid 現在のメッセージ UID
     * @return 次頭メッセージの UID
     */
    public MessageUid getNextUid(MessageUid currentUid) {
        // There is no upper bound here. For the last message this asks for number + 1 and returns
        // whatever getUidFromMessageNumber gives for it.
        Long current = getMessageNumberFromUid(currentUid);
        if (current == null) {
            return null;
        }
        // 最終メッセージかどうかのチェックは現在行わない
        
        return getUidFromMessageNumber(current.longValue() + 1);
    }
    public void setAccount(GateAccount account) {
    	this._account = account;
    }
    public GateAccount getAccount() {
    	return _account;
    }
	/**
	 * Constructor for MailerContext.
	 */
	protected MailerContext() { 
		// Both constructors start a timer thread per instance, and it keeps running until
		// invalidate or an onTimer failure ends it. This constructor uses the field default of
		// 180000 ms (3 minutes).
		this._timerThread = new TimerThread(this);
		this._timerThread.start();
		this._tempFile = new Hashtable();
		this._account = null;
	}

    /**
     * Constructor for MailerContext.
     * @param timerInterval the timer interval
     */
    protected MailerContext(int timerInterval) {
        // Assigned before start() so the new thread sees this interval from its first sleep.
        this.timerInterval = timerInterval;
        this._timerThread = new TimerThread(this);
        this._timerThread.start();
        this._tempFile = new Hashtable();
        this._account = null;
    }

    /**
     * Creates MailerContext instance.
     * @param iAccount the account
     * @param conf the configuration
     * @return the mailer context
     */
    static public MailerContext createInstance(GateAccount iAccount, XGateConfig conf) 
    {
        MailerContext ct;

        // POP accounts choose APOP or plain POP, and the IMAP server-type settings below are not
        // consulted.
        if(iAccount.isUsePop()) {
            ct = PopMailerContext.createInstance(iAccount.isUseApop() ? "APOP" : "POP");
        } else {
            // Account-level flags win in the order shown. The system setting is used only for a
            // system-default account, and GENERIC remains when neither source names a type.
            ServerType type = ServerType.GENERIC;
            
            //各アカウントのIMAPタイプをチェックする。デフォルトの場合、システムで指定したIMAPタイプを使う。
            if (iAccount.isMiraIMAP()) {
                type = ServerType.CYRUS;
            } else if (iAccount.isCourierIMAP()) {
                type = ServerType.COURIER;
            } else if (iAccount.isGenericIMAP()) { 
                type = ServerType.GENERIC; 
            } else if (  iAccount.isSystemDefaultIMAP() ) { 
                if (conf.isMirapointImap()) {
                    type = ServerType.CYRUS;
                } else if (conf.isCourierImap()) {
                    type = ServerType.COURIER;
                }
            }

            ct = ImapMailerContext.createInstance(type);
        }

        ct.setSearchCharset(conf.get( "imap_search_charset" ));

        ct.setAccount(iAccount);
        ct.setIsUseSpamAssassinFilter(conf.setIsUseSpamAssassinFilter());

        ct.setOutboxBaseName(conf.getOutboxMailboxName());
        ct.setSpamBaseName(conf.getSpamMailboxName());

        // account trash name, falling back to the configured one
        ct.setTrashName(iAccount.getTrash());
        // Read back through the subclass getter, so the fallback depends on what that subclass's
        // setTrashName stored.
        if (Text.isEmpty(ct.getTrashName())) {
        	ct.setTrashName((conf.getTrashMailboxName()));
        }

        // The static maximum message lines.
        PopMailerContext.setMaxMessageLines(conf.getPopMaxLines());

        ct.setCustomerTokyoGas(conf.isCustomerTokyoGas());

        return ct;
    }

    /**
     * The Outbox mailbox name basename.
     */
    private String outboxMailboxName = "Outbox";

    /**
     * Setter outbox mailbox name basename.
     * @param name the name
     */
    protected final void setOutboxBaseName(String name) {
        // createInstance replaces the default "Outbox" with the configured name.
        this.outboxMailboxName = name;
    }

    /**
     * Getter outbox mailbox name basename.
     * @return the outbox base name
     */
    protected final String getOutboxBaseName() {
        return this.outboxMailboxName;
    }

    /**
     * Getter outbox mailbox name.
     * @return the outbox name
     */
    public abstract String getOutboxName();

    /**
     * spam mailbox base name
     */
    private String spamMailboxName = "spam";

    /**
     * Getter spam mailbox name.
     * @return the spam name
     */
    abstract public String getSpamName();

    /**
     * Getter spam mailbox name basename.
     * @return the spam base name
     */
    public String getSpamBaseName() {
        return spamMailboxName;
    }

    /**
     * Setter spam mailbox name basename.
     * @param spamMailboxName the spam mailbox name
     */
    public void setSpamBaseName(String spamMailboxName) {
        // createInstance replaces the default "spam" with the configured name.
        this.spamMailboxName = spamMailboxName;
    }

    /**
     * Setter of the expunge process flag.
     * @param isExpunge is expunge
     */
    abstract public void setExpunge(boolean isExpunge);

    /**
     * Setter the trash mailbox name.
     * @param trashName the trash name
     */
    abstract public void setTrashName(String trashName);

    /**
     * Getter the trash mailbox name.
     * @return the trash name
     */
    abstract public String getTrashName();

    /**
     * Logout pure virtual function.
     * @throws IOException
     */
    abstract public void logout() throws IOException; 

    /**
     * Closes mailbox pure virtual function.
     */
    abstract public void closeMailboxNoExpunge();

    /**
     * Closes mailbox pure virtual function.
     */
    abstract public void closeMailbox();

    /**
     * Getter the total message count.
     * @return the total count
     */
    abstract public int getTotalCount();

    /**
     * Getter the unseen message count.
     * @return the unseen count
     */
    abstract public int getUnseenCount();

    /**
     * Getter the recent message count.
     * @return the recent count
     */
    abstract public int getRecentCount();

    /**
     * Convert uid to message number.
     * @param uid the uid
     * @return the message No.
     */
    abstract public Long getMessageNumberFromUid(MessageUid uid);

    /**
     * Convert message number to uid.
     * @param msgno the message no
     * @return the uid
     */
    abstract public MessageUid getUidFromMessageNumber(long msgno);

    /**
     * Sets the search parameter.
     * @param param the filter parameter
     */
    abstract public void setFilter(byte[] param);

    /**
     * Getter all message uid.
     * @return the array message uid
     */
    abstract public MessageUid[] getMessageUids();

    /**
     * Gets the mailbox read-only status flag.
     * @return the mailbox read only status
     */
    abstract public boolean isMailboxReadOnly();

    /**
     * Check TRASH selected in mail.
     * @return true if the trash mailbox is selected
     */
    abstract public boolean isTrashSelected();

    /**
     * Selects the mailbox.
     * @param mailbox the mailbox
     * @return the Mailbox Selected flag
     */
    abstract public boolean select(Mailbox mailbox);

    /**
     * Gets the mailbox select status.
     * @return the Mailbox Selected flag
     */
    abstract public boolean isSelected();

    /**
     * Login process pure virtual function.
     * @param host the host
     * @param user_name the user name
     * @throws IOException 
     */
    abstract public void login(InetHost host, String user_name)	throws IOException;

    /**
     * Getter list mailbox name.
     * @return the array mailbox
     */
    abstract public MailboxAttribute[] getMailboxList();
    
    /**
     * Makes messages list.
     * @param firstMsgNo the first msg no
     * @param lastMsgNo the last msg no
     * @return the boolean
     */
     abstract public boolean getMessageList(long firstMsgNo, long lastMsgNo);
    
    /**
     * Getter size of the message envelope.
     * @return the envelope size
     */
    abstract public int getEnvelopeSize();

    /**
     * Getter message envelopes.
     * @return envelopes envelopes
     */
    abstract public Vector getEnvelopes();

    /**
     * Check is mailbox exists process.
     * @param mailboxName the mailbox name
     * @return the boolean
     * @throws IOException
     */
    abstract public boolean isMailboxExist(String mailboxName) throws IOException; 

    /**
     * Makes message envelope
     * @param uid the mail uid
     * @return the envelope
     * @throws IOException
     * @throws MessageNotFoundException
     */
    abstract public Envelope getEnvelope(MessageUid uid)
            throws MessageNotFoundException, IOException;

    /**
     * Getter mail messages.
     * @param uid the uid
     * @return the mime content
     * @throws IOException for IMAP IO failure
     * @throws ImapParseException for IMAP protocol error
     */
    abstract public MimeContent getMessage(MessageUid uid)
            throws ImapParseException, IOException;

    /**
     * Getter mail messages.
     *
     * @param uid mail UID
     * @param markSeen 既読にする場合 true
     * @return the mime content
     * @throws IOException for IMAP IO failure
     * @throws ImapParseException for IMAP protocol error
     */
    abstract public MimeContent getMessage(MessageUid uid, boolean markSeen)
            throws ImapParseException, IOException;

    /**
     * Retrieve data
     * @param uid the mail uid
     * @param partId the part id
     * @return simple content
     * @throws ImapParseException for IMAP protocol error
     * @throws IOException for IMAP IO failure
     */
    abstract public SimpleContent getMessagePart(MessageUid uid, String partId) 
        throws ImapParseException, IOException;

    /**
     * Getter all mail messages.
	 * @param uid the mail uid
     * @return  the raw data of message
     * @throws IOException 
     */
    abstract public byte[] getEntireMessage(MessageUid uid) throws IOException;

    /**
     * Modify flags
     * @param uid
     * @param on
     * @param flags
     * @return
     */
    abstract public boolean modifyFlags(MessageUid uid, boolean on, int flags);
    
    
    /**
     * Gets the message flags.
     * @param uid the uid
     * @return the message flags
     */
    abstract public Integer getMessageFlags(MessageUid uid);
    
    /**
     * Expunge the deleted messages
     * @return the boolean
     */
    abstract public boolean expungeMessage();

    /**
     * Mail box status
     * @param mailbox_name the mailbox name
     * @param status the status to fill
     * @return the boolean
     */
    abstract public boolean getMailboxStatus(String mailbox_name, MailboxStatus status);

    /**
     * Deletes All messages.
     * @return the boolean
     */
    abstract public boolean deleteAllMessage();

    /**
     * Deletes messages.
     * @param uids the delete uids
     * @return the boolean
     */
    abstract public boolean deleteMessage(MessageUid[] uids);

    /**
     * Deletes messages.
     * @param uid the delete uid
     * @return the boolean
     */
    abstract public boolean deleteMessage(MessageUid uid);


    /**
     * copy message pure virtual function.
     * @param uid the copy mail uid
     * @param destMailboxName the dest mailbox name
     * @return the boolean
     */
    abstract public boolean copyMessage(MessageUid uid, String destMailboxName);

    /**
     * copy message pure virtual function.
     * @param uids the uids
     * @param destMailboxName the dest mailbox
     * @return TRUE : copy success, FALSE : copy failure
     */
    abstract public boolean copyMessage(MessageUid[] uids, String destMailboxName);

    /**
     * Creates mailbox.
     * @param mailboxName the mailbox name
     * @return the boolean
     */
    abstract public boolean createMailbox(String mailboxName); 

    /**
     * Deletes mailbox.
     * @param destMailbox the dest mailbox
     * @return TRUE : del success, FALSE : del failure
     */
    abstract public boolean deleteMailbox(String destMailbox); 

    /**
     * Setter search charset.
     * @param charset the charset
     */
    abstract public void setSearchCharset(String charset);

    /**
     * Getter storage quota.
     * @return the quota
     */
    abstract public long getQuota();

    /**
     * Cancels search mode
     */
    abstract public void leaveSearchMode();

    /**
     * Check is search mode
     * @return the boolean
     */
    abstract public boolean isSearchMode();

    /**
     * Search mail
     * @param search the search param
     */
    abstract public void searchMessage(byte[] search, boolean isSaveState);

    /**
     * Getter Virtual text
     * @return the virtual text
     */
    abstract public VirtualText getVirtualText();

    /**
     * Renames mailbox.
     * @param orgName the org name
     * @param newName the new name
     * @return the boolean
     */
    abstract public boolean renameMailbox(String orgName, String newName);

    /**
     * Append message.
     *
     * @param mailboxName the mailbox name
     * @param content the mail message
     * @param size the size
     * @return the boolean
     * @throws MailerContextNotSupportedException If the operation is not supported
     */
    abstract public boolean appendMessage(String mailboxName, InputStream content, 
        int size) throws MailerContextNotSupportedException;

    /** POP3, IMAPを問わず、
     * ソケットタイムアウトを返す
     */
    public int getSocketTimeout() { return _socketTimeout; }

    /**
     * spam assassin
     */ 
    private boolean _isUseSpamAssassinFilter = true;

    /**
     * Gets spam assassin flag.
     * @return true if spam asassin is applied,
     * false otherwise.
     */ 
    public boolean isUseSpamAssassinFilter() {
        return _isUseSpamAssassinFilter;
    }

    /**
     * Sets spam assassin flag.
     * @param isUse This set to enable spam-assassin filter if true, disable
     * spam-assassin filter otherwize.
     */ 
    public void setIsUseSpamAssassinFilter(boolean isUse) {
        // Defaults to true; createInstance overwrites it from configuration.
        _isUseSpamAssassinFilter = isUse;
    }

    /**
     * Spam フィルタを実行し該当メールを spamMailbox に移動.
     * 既定の実装は何もしない.
     *
     * @param filter the filter
     * @return Spam メールの Envelopeの配列。既定では空の配列
     * @throws IOException the io exception
     */ 
    public Envelope[] moveSpamMessages(SpamFilter filter) throws IOException {
        // Returns an empty array, never null, so callers can loop over the result without a check.
        return new Envelope[] { };
    }


    /**
     * 現在のメールボックスを再選択する.
     *
     * @throws IOException in case of error
     */ 

    public void reselect() throws IOException {
    }

    /**
     * The Timeout interval in millisec.
     */
    private int timerInterval = 180000;

}
