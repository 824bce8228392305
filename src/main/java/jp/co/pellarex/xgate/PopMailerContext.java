/*
 * Adapts a POP3 or APOP connection to the MailerContext interface, exposing one fixed "inbox" and
 * returning fixed empty, zero or false results for folders, flags, search, copy and quota. Most
 * message operations first check the connection held in _pop and, if it is null, call reselect to
 * log in again with the stored host, port and password, which also refreshes _totalCount.
 * Envelopes are fetched one position at a time by the private getMessageList and memoized in
 * envelopeCache by UIDL string. _envelopes holds the last listing until deleteMessage or logout
 * clears it. onTimer keeps the session alive with NOOP and drops it after a minute idle, so the
 * next call reconnects.
 */
package jp.co.pellarex.xgate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.Apop;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.Pop;
import jp.co.pellarex.net.PopException;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.net.imap.MailboxAttribute;
import jp.co.pellarex.net.imap.MailboxStatus;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.VirtualText;

/**
 * POP接続用のMailerContext<br>
 */
public class PopMailerContext extends MailerContext {

	public static MailerContext createInstance(String server) {
		return new PopMailerContext(server);
	}

	/**
	 * コンストラクタ<br>
	 */
	private PopMailerContext(String server) {
		super(30000);
		// -1 means no mailbox status has been read yet, so getTotalCount reports -1 until a login
		// succeeds.
		_totalCount = -1;
		_envelopes = null;
		_vText = VirtualText.createInstance("POP");
		// Only the server string "APOP", in any case, makes login create an Apop session; every
		// other value uses plain Pop.
		if (server.equalsIgnoreCase("APOP")) {
			_isUseApop = true;
		}
	}

	protected void finalize() throws Throwable {
		try {
			invalidate();

		} finally {
			super.finalize();
		}
	}

	public void setExpunge(boolean expunge){}

	public void setTrashName(String trash){}

	public String getTrashName() {
		return "";
	}

	public String getOutboxName() {
		return "";
	}

	public synchronized void logout() {
		// The cached listing and count are cleared before talking to the server, so even a failed
		// logout leaves no stale data, and the finally block always drops the connection.
		_envelopes = null;
		_totalCount = -1;

		try {
			if (pop() != null) pop().logout();

		} catch (IOException e) {
			Logger.error(e);
			return;
		} finally {
			setPop(null);
		}

	}

	public synchronized void closeMailboxNoExpunge(){}

	public synchronized void closeMailbox(){}

	/**
	 * 選択中のメールボックスの全メッセージ数を取得します。<BR>
	 *
	 * @return		メッセージ数
	 */
	public synchronized int getTotalCount() {
		return _totalCount;
	}

	public synchronized int getUnseenCount() {
		return 0;
	}

	public synchronized int getRecentCount() {
		return 0;
	}

	public synchronized Long getMessageNumberFromUid(MessageUid uid) {
		if (pop() == null) {
			try {
				reselect();

			} catch (IOException e) {
				Logger.error(e);
				return null;
			}
		}
		// getIndexFor is one-based and returns -1 when the UID is unknown, while callers of this
		// class use zero-based numbers: index 3 becomes message number 2, and -1 becomes null.
		long index = pop().getIndexFor(uid);
		if (index == -1) return null;

		return new Long(index - 1);// メッセージ番号は0始まり
	}

	public synchronized MessageUid getUidFromMessageNumber(long number) {
		try {
			if (pop() == null) reselect();
			return pop().getMessageUid(number);

		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}

	public synchronized boolean isSelected() {
		if (pop() == null) {
			try {
				reselect();

			} catch (IOException e) {
				Logger.error(e);
				return false;
			}
		}
		if (pop().getState() == 2) return true;

		return false;
	}

	public synchronized void setFilter(byte[] filter){}

	/**
	 * Returns null rather than an empty array when reconnecting or reading the UID list fails; the
	 * vector filled by getMailboxStatus is copied in order into the array.
	 */
	public MessageUid[] getMessageUids() {
		if (pop() == null) {
			try {
				reselect();

			} catch (IOException e) {
				Logger.error(e);
				return null;
			}
		}
		Vector vec = new Vector();
		try {
			pop().getMailboxStatus(vec);
		
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
		MessageUid[] uids = new MessageUid[vec.size()];
		for (int n = 0; n < vec.size(); n++) {
			uids[n] = (MessageUid) vec.elementAt(n);
		}
		return uids;
	}

	public boolean isMailboxReadOnly() {
		return false;
	}

	public boolean isTrashSelected() {return false;}

	/**
	 * 指定のメールボックスの選択を行います。<br>
	 *
	 * @param		mailbox メールボックス
	 * @return		true:処理成功 false:処理失敗
	 */
	public synchronized boolean select(Mailbox mailbox) {
		Logger.debug("***PopMailerContext.select");
		if (pop() == null) {
			try {
				reselect();

			} catch (IOException e) {
				Logger.error(e);
				return false;
			}
		}
		// The mailbox argument is ignored and inbox is always used; the connection is non-null
		// here only if it already existed or reselect succeeded, because login throws on failure.
		if (pop() != null) return true;
 
		return false;
	}

	/**
	 * Requires an earlier successful login, because it reconnects with the host, port and password
	 * that login stored; any open session is logged out first and the message count is re-read.
	 */
	public void reselect() throws IOException {
		if (pop() != null) {
			pop().logout();
			setPop(null);
		}
		login(new InetHost(getHostName(), getPort()), getAccount().getPassword());

		_totalCount = pop().getMailboxStatus();
		setMailbox(new Mailbox("inbox"));
	}

	/**
	 * ログイン処理を行います。<br>
	 *
	 * @param host ログインホスト
	 * @param passWord パスワード
	 * @throws IOException IOエラー
	 */
	public synchronized void login(InetHost host, String passWord)
		throws IOException {
		try {
			if (_isUseApop) {
				setPop(new Apop());
			}
			else {
				setPop(new Pop());
			}

			pop().setSoTimeout(getSocketTimeout());
			int port = host.getPort();
			// A port of zero or less falls back to the standard POP3 port 110, but setPort below
			// stores the original value, so reselect applies the same fallback again.
			int pop_port = port > 0 ? port : 110;
			pop().connect(host.getHostName(), pop_port);

			// _limitLine is static and shared by every instance, so a change through
			// setMaxMessageLines applies only to connections opened afterwards.
			pop().setMaxMessageLines(_limitLine);
			// The trimmed password is what gets stored on the account below, so later reconnects
			// through reselect send the same trimmed value.
			passWord = passWord.trim();
			pop().login(getUserName(), passWord);
			_totalCount = pop().getMailboxStatus();

			setMailbox(new Mailbox("inbox"));
			updateLastAccessTime();
			getAccount().setPassword(passWord);
			setHostName(host.getHostName());
			setPort(port);
			// The login time is set only on the first successful login; reconnects through
			// reselect keep the original time.
			if (getLoginTime() == null) setLoginTime();

		} catch (IOException e) {
			Logger.error(e);
			// The half-open session is discarded so later calls try reselect instead of reusing
			// it, and the error is rethrown to the caller.
			setPop(null);
			throw e;
		}
	}

	/**
	 * メールボックス一覧を取得します。<br>
	 *
	 * @return		メールボックス一覧
	 */
	public MailboxAttribute[] getMailboxList() {
		// POP offers a single mailbox, so the list always holds exactly one inbox entry.
		MailboxAttribute[] mailboxes = new MailboxAttribute[1];
		mailboxes[0] = new MailboxAttribute("", "inbox", "/");

		return mailboxes;
	}

	// UIDLをキーにしたエンベロープのキャッシュ
	private HashMap envelopeCache = new HashMap();

	/**
	 * メッセージ一覧を取得します。<BR>
	 *
	 * @param		nStart	インデックス
	 * @param		nCount	データ数
	 * @param		messages エンベロープ格納先
	 * @return		true:処理成功 false:処理失敗
	 */
	private synchronized boolean getMessageList(long nStart, long nCount, Vector messages) {
		if (pop() == null) {
			try {
				reselect();

			} catch (IOException e) {
				Logger.error(e);
				return false;
			}
		}
		Logger.trace(new StringBuffer(">>>>>getMessageList,").append(nStart).append(",").append(nCount).toString());
		updateLastAccessTime();

		int n = 0;
		try {

			// Walks zero-based positions from nStart until the vector holds nCount entries or
			// getUidl returns null past the end. Deleted messages are skipped without counting, so
			// with nStart 0, nCount 3 and position 1 deleted, positions 0, 2 and 3 are read.
			// Entries already in the vector count toward nCount.
			while (messages.size() < nCount) {
				String uidl = pop().getUidl(n + nStart);
				if (uidl == null) break;
				if (!pop().isDeleted(uidl)) {
					// A cache hit avoids a getEnvelope round trip; new envelopes are stored under
					// their UIDL for later calls, including getEnvelope by UID.
					if (envelopeCache.containsKey(uidl)) {
						messages.addElement(envelopeCache.get(uidl));
					}
					else {
						Envelope env = pop().getEnvelope(n + nStart);
						messages.addElement(env);
						envelopeCache.put(uidl, env);
					}
				}
				n++;
			}
			return true;

		} catch (IOException e) {
			Logger.error(e);
			return false;
		}
	}

	/**
	 * メッセージ一覧を取得します。<BR>
	 *
	 * @param		nStart	インデックス
	 * @param		nCount	データ数
	 * @return		true:処理成功 false:処理失敗
	 */
	public synchronized boolean getMessageList(long nStart, long nCount) {
		// Replaces _envelopes with just this page, so a later getEnvelopes returns this page
		// rather than the whole mailbox until the listing is cleared.
		_envelopes = new Vector();
		return getMessageList(nStart, nCount, _envelopes);
	}

	/**
	 * 全メッセージ一覧を取得します。<BR>
	 *
	 * @return		true:処理成功 false:処理失敗
	 */
	private synchronized boolean getMessageListAll() {
		_envelopes = new Vector();
		// Uses the count read at login; while _totalCount is still -1 the loop condition is false
		// at once and an empty list counts as success.
		return getMessageList(0, _totalCount, _envelopes);
	}

	public int getEnvelopeSize() {
		try {
			if (pop() == null) reselect();

			// Asks the server for the current count on every call without updating _totalCount,
			// and reports -1 when reconnecting or the query fails.
			return pop().getMailboxStatus();

		} catch (IOException e) {
			Logger.error(e);
			return -1;
		}
	}

	/**
	 * エンベロープ一覧を取得します。<br>
	 *
	 * @return		エンベロープ一覧
	 */
	public Vector getEnvelopes() {
		if (pop() == null) {
			try {
				reselect();
			} catch (IOException e) {
				Logger.error(e);
				return null;
			}
		}
		// The full listing is built lazily and reused until deleteMessage or logout sets
		// _envelopes to null; the clone is shallow, so callers can reorder their copy but share
		// the envelope objects.
		if (_envelopes == null) {
			if (!getMessageListAll()) return null;
		}

		return (Vector) _envelopes.clone();
	}

	/**
	 * エンベロープを取得します。<BR>
	 *
	 * @param		uid		メッセージUID
	 * @return		エンベロープ情報
	 */
	public Envelope getEnvelope(MessageUid uid)
		throws MessageNotFoundException, PopException, IOException {
		// The cache is checked before the connection, so an envelope seen earlier is returned even
		// without a live session.
		if (envelopeCache.containsKey(uid.toString())) {
			return (Envelope) envelopeCache.get(uid.toString());
		}
		if (pop() == null) {
			try {
				reselect();
			} catch (IOException e) {
				Logger.error(e);
				return null;
			}
		}
		long index = pop().getIndexFor(uid);
		// An unknown UID triggers one refresh of the server listing and a single retry before
		// MessageNotFoundException; the refreshed count is discarded, so _totalCount is unchanged.
		if (index == -1) {
			pop().getMailboxStatus();
			index = pop().getIndexFor(uid);
			if (index == -1) {
				throw new MessageNotFoundException(uid);
			}
		}
		Vector envelopes = new Vector();
		// getIndexFor is one-based while getMessageList takes zero-based positions, so index 5
		// reads position 4; an empty result means the position lay past the end.
		if (!getMessageList(index - 1, 1, envelopes)) {
			throw new MessageNotFoundException(uid);
		}

		if (envelopes.size() == 0) {
			throw new MessageNotFoundException(uid);
		}

		return (Envelope) envelopes.elementAt(0);
	}

	/**
	 * メッセージ本体を取得します。<BR>
	 *
	 * @param		uid		メッセージUID
	 * @return		メッセージ本体
	 */
	public MimeContent getMessage(MessageUid uid) {
		if (pop() == null) {
			try {
				reselect();

			} catch (IOException e) {
				Logger.error(e);
				return null;
			}
		}
		updateLastAccessTime();

		try {
			return pop().getMessage(uid);

		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * メッセージ本体を取得します。<BR>
	 *
	 * @param		uid		メッセージUID
	 * @param		isLoadAll	POPでは使用しません
	 * @return		メッセージ本体
	 */
	public MimeContent getMessage(MessageUid uid, boolean isLoadAll) {
		// isLoadAll has no effect for POP; the whole message is always retrieved.
		return getMessage(uid);
	}

    /**
     * Visitor passed to MimeContent.accept that remembers the part whose body section name equals
     * the target; an empty target never matches, and if several parts match, the last one visited
     * wins.
     */
    class PartSelector extends MessageVisitor {
		private String target;
		private SimpleContent result = null;

		public PartSelector(String part) {
			target = part;
		}

		public void visit(SimpleContent message, int level) {
			String source = message.getBody().getSectionName();
			if (!Text.isEmpty(target) && !Text.isEmpty(source) && source.equals(target)) {
				result = message;
			}
		}

		public SimpleContent getContent() {
			return result;
		}

	}

	/**
	 * Returns null when the message cannot be fetched or no part has the requested section name.
	 */
	public SimpleContent getMessagePart(MessageUid uid, String part) {
		MimeContent message = getMessage(uid);
		if (message == null) return null;

		PartSelector selector = new PartSelector(part);
		message.accept(selector, 0);
		SimpleContent partContent = selector.getContent();

		return partContent;
	}

 	/**
 	 * Unlike getMessage, errors while retrieving the message propagate to the caller; only a
 	 * failed reconnect is logged and turned into null.
 	 */
 	public byte[] getEntireMessage(MessageUid uid) throws PopException, IOException {
		if (pop() == null) {
			try {
				reselect();

			} catch (IOException e) {
				Logger.error(e);
				return null;
			}
		}
		updateLastAccessTime();

		return pop().getEntireMessage(uid);
	}

	public synchronized boolean modifyFlags(
		MessageUid uid,
		boolean bAdd,
		int nFlagList) {
		// 現時点ではPOPではフラグ処理はしていません
		return false;
	}

	public synchronized Integer getMessageFlags(MessageUid uid) {
		return new Integer(0);
	}

	public synchronized boolean expungeMessage() {
		// 現時点ではPOPではexpungeはしていません
		return false;
	}

	public synchronized boolean getMailboxStatus(
		String mailboxName,
		MailboxStatus mailboxStatus) {
		return false;
	}

	public synchronized boolean deleteAllMessage() {
		return false;
	}

	public synchronized boolean deleteMessage(MessageUid[] uids) {
		return false;
	}

	/**
	 * メッセージを削除します。<BR>
	 *
	 * @param		uid		メッセージUID
	 * @return		true:処理成功 false:処理失敗
	 */
	public synchronized boolean deleteMessage(MessageUid uid) {
		if (pop() == null) {
			try {
				reselect();

			} catch (IOException e) {
				Logger.error(e);
				return false;
			}
		}
		updateLastAccessTime();

		try {
			boolean bDelete = pop().deleteMessage(uid);
			if (!bDelete) return false;

			// After a confirmed delete, the full listing is invalidated and the count lowered
			// locally, so getTotalCount reflects the deletion without asking the server; a refused
			// delete changes neither.
			_envelopes = null;
			_totalCount--;

			return true;

		} catch (IOException e) {
			Logger.error(e);
			return false;
		}

	}

	public synchronized boolean copyMessage(MessageUid uid, String folder) {
		return false;
	}

	public synchronized boolean copyMessage(
		MessageUid[] uids,
		String folder) {
		return false;
	}

	public synchronized boolean createMailbox(String folder) {
		return false;
	}

	public synchronized boolean deleteMailbox(String folder) {
		return false;
	}

	public synchronized boolean renameMailbox(
		String oldMailbox,
		String newMailbox) {
		return false;
	}

	public void setSearchCharset(String charset){}

	public long getQuota() {
		return -1;
	}

	public void leaveSearchMode(){}

	public boolean isSearchMode() {
		return false;
	}

	public void searchMessage(byte[] param, boolean unread){}

	private VirtualText _vText;
	public VirtualText getVirtualText() {
		return _vText;
	}

	public boolean appendMessage(String mailboxName, InputStream message, int nFlagList)
			throws MailerContextNotSupportedException {
		throw new MailerContextNotSupportedException();
	}

    private Pop _pop;

	private int _totalCount;
	private Vector _envelopes;

	private boolean _isUseApop = false;
	/**
	 * Default maximum line count handed to each new Pop session in login; shared by all instances.
	 */
	static int _limitLine = 5000;

	public static void setMaxMessageLines(int line) {
	    _limitLine = line;
	}

	/**
	 * Command-line demo printing up to ten subjects; select reaches reselect, which needs the
	 * host, port and account set beforehand.
	 */
	public static void main(String[] args) {
		PopMailerContext ct = new PopMailerContext("POP");
		if (!ct.select(new Mailbox("inbox"))) return;
		int total = ct.getTotalCount();

		Vector messages = new Vector();
		if (!ct.getMessageList(0, Math.min(total, 10), messages)) return;
		for (int n = 0; n < Math.min(total, 10); n++) {
			Envelope env = (Envelope) messages.elementAt(n);
			System.out.println(env.getSubject());
		}
		ct.logout();
		System.out.println("ok");
	}

	public boolean isMailboxExist(String mailbox) {
		// Compares the upper-cased name with INBOX, so any case of inbox matches and every other
		// name is reported missing.
		return mailbox.toUpperCase().equals("INBOX");
	}

	public String getSpamName() {
		// 使用しません
		return "";
	}
	
	/* (non Javadoc)
	 * @see jp.co.pellarex.xgate.MailerContext#onTimer()
	 */
	protected void onTimer() throws Exception {
		// Nothing to keep alive without a logged-in session; each data call refreshes the last
		// access time through updateLastAccessTime.
		if (pop() == null || !pop().isLogined()) return;
		long span = new java.util.Date().getTime() - this.getLastAccessTime().getTime();
		// A session idle for more than 60000 ms is logged out and dropped; otherwise NOOP keeps it
		// open, and a failed NOOP drops it so the next call reconnects through reselect.
		if (span > 60000) { // 60秒以上アクセスがなければログアウト
			pop().logout();
			setPop(null);
			return;
		}
		try {
			pop().noop();
		} catch (IOException e) {
			Logger.error(e);
			setPop(null);
		}
	}

    private void setPop(Pop pop) {
        _pop = pop;
    }
    
    private Pop pop() {
        return _pop;
    }
}
