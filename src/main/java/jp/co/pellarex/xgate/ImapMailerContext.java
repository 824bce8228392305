/*
 * Keeps one IMAP session and the message view of its selected mailbox. login opens the ImapServer
 * connection that every later call uses, and select then runs updateView. updateView fills
 * _mailbox_uids and _unseen_uids with UID searches and can reorder the view by date or size using
 * envelopes from getMessageList. getEnvelope keeps fetched envelopes in _envelopes_pool, which is
 * kept per mailbox, and modifyFlags and the delete methods adjust the cached envelopes, arrays and
 * counts in place. moveSpamMessages and moveSpamMessages_new run a SpamFilter over unseen
 * messages, copy each spam message to a spam mailbox and delete it from the current one.
 */
package jp.co.pellarex.xgate;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.net.imap.ImapServer;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.net.imap.MailboxAttribute;
import jp.co.pellarex.net.imap.MailboxStatus;
import jp.co.pellarex.net.imap.QuotaResource;
import jp.co.pellarex.net.imap.ServerType;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.spam.SpamAction;
import jp.co.pellarex.xgate.spam.SpamFilter;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.VirtualText;

public class ImapMailerContext extends MailerContext {
	
	private int _unseenCount;
	private int _recentCount;
	private int _totalCount;
	private ImapServer _imap;
	/**
	 * Envelopes loaded by the last getMessageList call, in view order; updateView sorts this
	 * vector in place when date or size sorting is on.
	 */
	private Vector _envelopes;
	private String _searchCharset = null;
	private boolean _isExpunge = false;
	private boolean _isSearching = false;
	private boolean _isSearch_unread = false;
	/**
	 * Raw search criteria bytes from searchMessage; updateView turns them into a string with
	 * Code.toRawString while search mode lasts.
	 */
	private byte[] _searchParam = null;
	/**
	 * UIDs of the current view in display order; a message number is an index into this array. It
	 * stays null until the first updateView, so methods that read it need a selected mailbox
	 * first.
	 */
	private long[] _mailbox_uids;
	/**
	 * UIDs that match the same criteria as the view and also UNSEEN; used only to derive
	 * _unseenCount.
	 */
	private long[] _unseen_uids;
	/**
	 * Criteria applied only when filter mode is on and INBOX is selected; an empty array means
	 * ALL.
	 */
	private byte[] _filterParam;
	private String _trash;
	private VirtualText _vText;
	/**
	 * Cache of envelopes fetched from the server, searched linearly by getEnvelope; select
	 * replaces it when the mailbox name changes.
	 */
	private Vector _envelopes_pool;
	private ServerType _serverType = ServerType.GENERIC;
	
	public static MailerContext createInstance(ServerType server) {
		return new ImapMailerContext(server);
	}
		
	/**
	 * Sets empty counts and collections; it is reached only through this() in the ServerType
	 * constructor.
	 */
	private ImapMailerContext() {
		_unseenCount = 0;
		_totalCount = 0;
		_recentCount = 0;
		_envelopes = new Vector();
		_vText = VirtualText.createInstance("IMAP");
		_envelopes_pool = new Vector();
	}
	
	private ImapMailerContext(ServerType server) {
		this();
		_serverType = server;
	}

	/**
	 * super.finalize runs in the finally block, so it runs even when invalidate throws.
	 */
	protected void finalize() throws Throwable{
		try{
			invalidate();
		}finally{
			super.finalize();
		}
	}
	
	public void setExpunge(boolean expunge) {
		_isExpunge = expunge;
	}
	
	public void setTrashName(String trash) {
		_trash = trash;
	}

	/**
	 * For the CYRUS and COURIER server types a non-empty name gets the prefix "INBOX.", so "Trash"
	 * becomes "INBOX.Trash". An empty name means no trash folder and yields null, and a null name
	 * also returns null.
	 */
	public String getTrashName() {
		if ((_serverType == ServerType.CYRUS || _serverType == ServerType.COURIER) &&
				_trash != null && _trash.length() > 0)
			return new StringBuffer("INBOX.").append(_trash).toString();
		if (_trash != null && _trash.length() == 0)
			return null;
		return _trash;
	}
	
	/**
	 * Uses the same prefix rule as getTrashName, applied to getOutboxBaseName.
	 */
	public String getOutboxName() {
		Logger.debug(new StringBuffer("[getOutboxName] _serverType = ").append(_serverType).toString());
		if (_serverType == ServerType.CYRUS || _serverType == ServerType.COURIER) {
			return new StringBuffer("INBOX.").append(getOutboxBaseName()).toString();
		}
		return getOutboxBaseName();
	}
	
	
	/**
	 * Does nothing before login. closeMailbox logs IO errors instead of throwing them, so the
	 * server logout is still sent.
	 */
	public synchronized void logout() throws IOException {
		if (_imap != null) {
			this.closeMailbox();
			_imap.logout();
		}
	}
	
	/**
	 * Expunges on close only when setExpunge(true) was called. IO errors are logged and not
	 * thrown.
	 */
	public synchronized void closeMailboxNoExpunge() {
		try {
			if (_imap != null) {
				if (_isExpunge)
					_imap.closeMailbox();
				else
					_imap.closeMailboxNoExpunge();
			}
		}
		catch (IOException ioe) {
			Logger.error(ioe);
		}
	}

	public synchronized void closeMailbox() {
		try {
			if (_imap != null)
				_imap.closeMailbox();
		}
		catch (IOException ioe) {
			Logger.error(ioe);
		}
	}

	public synchronized int getTotalCount() {
		return _totalCount;
	}
	
	public synchronized int getUnseenCount() {
		return _unseenCount;
	}
	
	public synchronized int getRecentCount() {
		return _recentCount;
	}
	
	/**
	 * Linear scan of the view. For example, with UIDs {40, 42, 45}, UID 42 gives 1; a UID not in
	 * the view gives null.
	 */
	public synchronized Long getMessageNumberFromUid(MessageUid uid) {
		for (int n = 0; n < _mailbox_uids.length; n++) {
			if (_mailbox_uids[n] == uid.longValue())
				return new Long(n);
		}
		return null;
	}
	
	/**
	 * The number is an index into _mailbox_uids; a number at or past the end returns null.
	 */
	public synchronized MessageUid getUidFromMessageNumber(long number) {
		if (_mailbox_uids.length <= number)
			return null;
		return new MessageUid(_mailbox_uids[(int)number]);
		
	}
	
	
	public synchronized boolean isSelected() {
		if (_imap == null)
			return false;
		return _imap.isSelected();
	}

	/**
	 * The filter is stored only; it takes effect at the next updateView.
	 */
	public synchronized void setFilter(byte[] filter) {
		_filterParam = filter;
	}

	/**
	 * Criteria come from the search bytes in search mode, else from the inbox filter, else ALL.
	 * For example, with no filter and the spam header check on, the view search is "UNDELETED ALL
	 * NOT HEADER X-Spam-Flag YES".
	 */
	private synchronized void updateView() throws IOException {
		String filterParam;
		
		if (_isSearching) {
			filterParam = Code.toRawString(_searchParam);
		}
		else {
			if (isFilterMode() && _filterParam != null &&
					"inbox".equalsIgnoreCase(_imap.getSelectedMailbox().toString())) {
				if (_filterParam.length == 0)
					filterParam = "ALL";
				else
					filterParam = Code.toRawString(_filterParam);
			}
			else
				filterParam = "ALL";
		}

		// the criteria are sent on a single command line
		filterParam = toSingleLine(filterParam);

		// ESC in the criteria means ISO-2022-JP encoded search text
		String charset = "";
		if (filterParam.indexOf(27) != -1)
			charset = new StringBuffer("CHARSET ").append(Charset.ISO_2022_JP).append(" ").toString();

		if (isUseSpamAssassinFilter())
			filterParam = new StringBuffer(String.valueOf(filterParam)).append(" NOT HEADER X-Spam-Flag YES").toString();

		// Only an unread-only search adds UNSEEN to the view query; the unseen query below always
		// uses the same criteria as the view.
		if (_isSearching && _isSearch_unread){
			_mailbox_uids = _imap.search(new StringBuffer(charset).
					append("UNSEEN UNDELETED ").append(filterParam).toString(), true);
		}else{
			_mailbox_uids = _imap.search(new StringBuffer(charset).
					append("UNDELETED ").append(filterParam).toString(), true);
		}
		_unseen_uids = _imap.search(new StringBuffer(charset).
				append("UNSEEN UNDELETED ").append(filterParam).toString(), true);
		
		// Null results become empty arrays, so the counts and loops below see zero messages.
		if (_mailbox_uids == null)
			_mailbox_uids = new long[0];
		if (_unseen_uids == null)
			_unseen_uids = new long[0];

		_unseenCount = 0;
		_totalCount = 0;
		if(_mailbox_uids != null){
			_totalCount = _mailbox_uids.length;
		}
		if(_unseen_uids != null){
			_unseenCount = _unseen_uids.length;
		}

		// Sorting needs every envelope, so getMessageList loads the whole view, which replaces
		// _envelopes with all messages.
		if(_date || _size){
			getMessageList(0, _mailbox_uids.length);
			
			// Orders envelopes by ascending size taken from getSize.
			Comparator sizeComparator = new Comparator() {
				public int compare(Object o1, Object o2) {
					Envelope e1 = (Envelope)o1;
					Envelope e2 = (Envelope)o2;
					return (int)(e1.getSize() - e2.getSize());
				}
			};

			Comparator dateComparator = new Comparator() {
				public int compare(Object o1, Object o2) {
					Envelope e1 = (Envelope)o1;
					Envelope e2 = (Envelope)o2;
					return e1.getDate().compareTo(e2.getDate());
				}
			};

			// Date wins when both flags are set, though setSort never sets both.
			if(_date){
				Collections.sort(_envelopes,dateComparator);
			}else if(_size){
				Collections.sort(_envelopes,sizeComparator);
			}
			
			// Zeroed first because getMessageList skips envelopes it cannot load, so _envelopes
			// may be shorter and the trailing slots stay 0.
			for(int i = 0; i < _mailbox_uids.length; i ++){
				_mailbox_uids[i] = 0;
			}

			for(int i = 0; i < _envelopes.size(); i ++){
				Envelope e = (Envelope)_envelopes.get(i);
				_mailbox_uids[i] = e.getUid().longValue();
			}
		}
	}
	
	/**
	 * For example, "a\r\nb" becomes "a  b" with two spaces; null is returned unchanged.
	 */
	private static String toSingleLine(String criteria) {
		if (criteria == null)
			return criteria;
		return criteria.replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Sort state read by updateView. _reverse is only toggled and reported here.
	 */
	private boolean _reverse = false;
	private boolean _date = false;
	private boolean _size = false;
	
	public boolean isSortDate(){
		return _date;
	}
	
	public boolean isSortSize(){
		return _size;
	}
	
	public boolean isReverse(){
		return _reverse;
	}
	
	/**
	 * Flips the flag on each call instead of setting a given value.
	 */
	public void setReverse(){
		if(_reverse){
			_reverse = false;
		}else{
			_reverse = true;
		}
	}
	
	/**
	 * Comparison ignores case. An empty or unknown command turns sorting off, and the change
	 * applies at the next updateView.
	 */
	public void setSort(String acmd){

		if(Text.isEmpty(acmd)){
			_date = false;
			_size = false;
			return;
		}
		
		if("DATE".compareToIgnoreCase(acmd) == 0){
			_date = true;
			_size = false;
		}else if("SIZE".compareToIgnoreCase(acmd) == 0){
			_date = false;
			_size = true;
		}else{
			_date = false;
			_size = false;
		}
	}
	
	/**
	 * Builds a new MessageUid for each entry, in view order.
	 */
	public MessageUid[] getMessageUids() {
		MessageUid[] uids = new MessageUid[_mailbox_uids.length];
		for (int n = 0; n < _mailbox_uids.length; n++)
			uids[n] = new MessageUid(_mailbox_uids[n]);
		return uids;
	}

	public boolean isMailboxReadOnly() {
		return _imap.isMailboxReadOnly();
	}
	
	/**
	 * Compares case-insensitively with the selected mailbox name; returns false when no trash
	 * folder is configured.
	 */
	public boolean isTrashSelected() {
		String trashFolder = getTrashName();
		if (trashFolder != null && trashFolder.equalsIgnoreCase(
				this.getMailbox().getName()))
			return true;
		return false;
	}

	/**
	 * Drops the envelope cache only when the mailbox name changes, so reselecting the same mailbox
	 * reuses cached envelopes. counts[1] becomes the recent count, and counts[0] is not read here.
	 * A failed select or an IOException returns false and leaves the previous view.
	 */
	public synchronized boolean select(Mailbox mailbox) {
		int[] counts = new int[2];

		try {
			if(mailbox.getName().compareTo(this.getMailbox().getName()) != 0){
				_envelopes_pool = new Vector();
			}
			if (!_imap.selectMailbox(mailbox, counts))
				return false;
			setMailbox(mailbox);
			_recentCount = counts[1];
			this.updateLastAccessTime();
			updateView();
		}
		catch (IOException ioe) {
			Logger.error(ioe);
			return false;
		}
		return true;
	}

	/**
	 * A port of 0 or less falls back to 143, the standard IMAP port. On connect or login failure
	 * _imap is reset to null before throwing, so isSelected and logout treat the context as not
	 * logged in. The password is trimmed, and the trimmed form is stored in the account. The login
	 * time is set only on the first login.
	 */
	public synchronized void login(InetHost host, String password)
			throws IOException {
		this.setHostName(host.getHostName());
		this.setPort(host.getPort());
		_imap = new ImapServer();
		_imap.setServerType(_serverType);
		int port = host.getPort();
		int imap_port = (port > 0) ? port : 143;
		if (!_imap.connect(host.getHostName(), imap_port)) {
			_imap = null;
			throw new IOException("connect fail");
		}
		_imap.setSoTimeout(this.getSocketTimeout());
		password = password.trim();
		if (!_imap.login(this.getUserName(), password)) {
			_imap = null;
			throw new IOException("login fail");
		}
		this.updateLastAccessTime();
		this.getAccount().setPassword(password);
		_vText.setServer(_imap);
		if (this.getLoginTime() == null)
			this.setLoginTime();
	}

	public synchronized MailboxAttribute[] getMailboxList() {
		try {
			return _imap.getMailboxList();
		}
		catch (IOException ioe) {
			Logger.error(ioe);
			return null;
		}
	}


	/**
	 * Fills _envelopes with the envelopes at view indexes nStart to nStart+nCount-1; for example,
	 * 20 and 10 load indexes 20 to 29. The range must lie within _mailbox_uids. Envelopes that are
	 * not found are logged and skipped. An IOException stops the loop and returns false, keeping
	 * the envelopes loaded so far.
	 */
	public synchronized boolean getMessageList(long nStart, long nCount) {
		Logger.trace(new StringBuffer(">>>>>getMessageList,").append(nStart).append(",").append(nCount).toString());
		this.updateLastAccessTime();
		Envelope envelope;
		boolean result = true;
		_envelopes = new Vector();
		for (int index = (int)nStart; index < (int)(nStart + nCount); index++) {
			try {
				envelope = null;
				try {
					envelope = this.getEnvelope(new MessageUid(_mailbox_uids[index]));
				}
				catch (MessageNotFoundException e) {}
				if (envelope == null) {
					Logger.error(new StringBuffer("[getMessageList] Failed to get envelope. index = ")
							.append(index).toString());
					continue;
				}
				_envelopes.addElement(envelope);
			}
			catch (IOException ioe) {
				Logger.warn(ioe);
				return false;
			}
		}
		return result;
	}
	
	public int getEnvelopeSize(){
		return _envelopes.size();
	}
	
	/**
	 * Returns a shallow copy, so callers can change the list without changing this context's
	 * vector.
	 */
	public Vector getEnvelopes() {
		return (Vector) _envelopes.clone();
	}

	/**
	 * Returns the cached object when present, so a flag change made through modifyFlags is visible
	 * to every holder. Otherwise it fetches from the server and caches the result, and a null from
	 * the server becomes MessageNotFoundException.
	 */
	public synchronized Envelope getEnvelope(MessageUid uid)
				throws MessageNotFoundException, IOException {

		if(_envelopes_pool.size() == 0){
			Logger.trace("envelope.size = 0");
		}

		for(int n = 0 ; _envelopes_pool != null && n < _envelopes_pool.size() ; n++){
			Envelope env = (Envelope)_envelopes_pool.elementAt(n);
			if(env.getUid().equals(uid.longValue())) return env;
		}

		Envelope env = _imap.getEnvelope(uid.longValue());
		if (env != null){
			_envelopes_pool.addElement(env);
			return env;
		}
		throw new MessageNotFoundException(uid);
	}

	public MimeContent getMessage(MessageUid uid) throws
				ImapParseException, IOException {
		this.updateLastAccessTime();
		return this.getMessage(uid, false);
	}

	public synchronized MimeContent getMessage(MessageUid uid, boolean bLoadAll)
			throws ImapParseException, IOException {
		this.updateLastAccessTime();
		return _imap.getMessage(uid, bLoadAll);
	}

	public synchronized SimpleContent getMessagePart(MessageUid uid, String part)
			throws ImapParseException, IOException {
		this.updateLastAccessTime();
		return _imap.getMessagePart(uid.longValue(), part);
	}

	public synchronized byte[] getEntireMessage(MessageUid uid)
			throws ImapParseException, IOException {
		this.updateLastAccessTime();
		return _imap.fetchEntireMessage(uid.longValue());
	}

	/**
	 * A UID of 0 is rejected before any server call. After the server accepts the change the
	 * cached envelope is updated too, so the view matches without a refetch. It returns false if
	 * that envelope cannot be obtained, even though the server flags have already changed.
	 */
	public synchronized boolean modifyFlags(MessageUid uid,
						boolean bAdd, int nFlagList) {
		this.updateLastAccessTime();
		if(uid.longValue() == 0) return false;

		try {
			if (!_imap.modifyFlags(uid.longValue(), bAdd, nFlagList))
				return false;

			Envelope envelope = null;
			try {
				envelope = this.getEnvelope(uid);
			}
			catch (MessageNotFoundException e) {}
			if (envelope == null) {
				Logger.error(new StringBuffer("[modifyFlags] Failed to get envelope. uid = ").
						append(uid.longValue()).toString());
				return false;
			}
			envelope.modifyFlags(bAdd, nFlagList);
			return true;
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return false;
		}
	}

	public synchronized Integer getMessageFlags(MessageUid uid) {
		this.updateLastAccessTime();
		try {
			return _imap.getMessageFlags(uid.longValue());
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return null;
		}
	}

	public synchronized boolean expungeMessage() {
		this.updateLastAccessTime();
		try {
			return _imap.expungeMessage();
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return false;
		}
	}

	public synchronized boolean getMailboxStatus(String mailboxName,
							MailboxStatus mailboxStatus) {
		this.updateLastAccessTime();
		try {
			return _imap.getMailboxStatus(new Mailbox(mailboxName), mailboxStatus);
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return false;
		}
	}

	/**
	 * Applies flag value 1 to every message through the range "1:*" and expunges only in expunge
	 * mode. The view is then emptied until the next updateView.
	 */
	public synchronized boolean deleteAllMessage() {
		this.updateLastAccessTime();

		try {
			if (!_imap.modifyFlags("1:*", true, 1))
				return false;
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return false;
		}
		if(_isExpunge && !expungeMessage()){
			return false;
		}

		_mailbox_uids = new long[0];
		_totalCount = 0;
		_unseenCount = 0;
		return true;
	}

	/**
	 * UIDs go out in comma-separated batches of up to 100; 250 UIDs make three commands of 100,
	 * 100 and 50. A failing batch returns false, and earlier batches keep their flags. On success
	 * the view and its counts are emptied.
	 */
	public synchronized boolean deleteMessage(MessageUid[] uids) {
		this.updateLastAccessTime();
		StringBuffer uid_list;

		int cnt = 0;
		do {
			uid_list = new StringBuffer();
			for (int n = 0; (n < 100) && (cnt < uids.length); n++, cnt++) {
				if (uid_list.length() > 0)
					uid_list.append(",");
				uid_list.append(Long.toString(uids[cnt].longValue()));
			}
			try {
				if (!_imap.modifyFlags(uid_list.toString(), true, 1))
					return false;
			}
			catch (IOException ioe) {
				Logger.warn(ioe);
				return false;
			}
		}
		while (cnt < uids.length);
		if(_isExpunge && !expungeMessage()){
			return false;
		}

		_mailbox_uids = new long[0];
		_totalCount = 0;
		_unseenCount = 0;
		return true;
	}

	/**
	 * Removes the UID from both arrays so the counts fall without a new search. For example, view
	 * {5, 7, 9} minus 7 gives {5, 9} and a total of 2.
	 */
	public synchronized boolean deleteMessage(MessageUid uid) {
		Logger.debug("ImapMailerContext#deleteMessage()");
		this.updateLastAccessTime();
		if (!this.modifyFlags(uid, true, 1)){
			return false;
		}
		if(_isExpunge && !expungeMessage()){
			return false;
		}
		
		Vector vec = new Vector();
		for (int n = 0; n < _mailbox_uids.length; n++) {
			if (_mailbox_uids[n] != uid.longValue())
				vec.addElement(new Long(_mailbox_uids[n]));
		}
		_mailbox_uids = new long[vec.size()];
		if (vec.size() > 0) {
			for (int n = 0; n < vec.size(); n++) {
				Long lvalue = (Long)vec.elementAt(n);
				_mailbox_uids[n] = lvalue.longValue();
			}

			_totalCount = _mailbox_uids.length;
		}else{
			_totalCount = 0;
		}
		
		vec = new Vector();
		for (int n = 0; _unseen_uids != null && n < _unseen_uids.length; n++) {
			if (_unseen_uids[n] != uid.longValue())
				vec.addElement(new Long(_unseen_uids[n]));
		}
		_unseen_uids = new long[vec.size()];
		for (int n = 0; n < vec.size(); n++) {
			Long lvalue = (Long)vec.elementAt(n);
			_unseen_uids[n] = lvalue.longValue();
		}
		_unseenCount = _unseen_uids.length;

		Logger.trace(new StringBuffer("total : ").append(_totalCount).
				append(" unseen : ").append(_unseenCount).toString());
		return true;
	}

	public synchronized boolean copyMessage(MessageUid uid, String folder) {
		this.updateLastAccessTime();
		try {
			return _imap.copyMessage(uid.longValue(), folder);
		}
		catch (IOException ioe) {
			Logger.error(ioe);
			return false;
		}
	}

	/**
	 * Uses the same batches of 100 as deleteMessage and stops at the first failing batch; messages
	 * in earlier batches stay copied.
	 */
	public synchronized boolean copyMessage(MessageUid[] uids, String folder) {
		this.updateLastAccessTime();
		StringBuffer uid_list;

		int cnt = 0;
		do {
			uid_list = new StringBuffer();
			for (int n = 0; (n < 100) && (cnt < uids.length); n++, cnt++) {
				if (uid_list.length() > 0)
					uid_list.append(",");
				uid_list.append(Long.toString(uids[cnt].longValue()));
			}
			try {
				if (!_imap.copyMessage(uid_list.toString(), folder))
					return false;
			}
			catch (IOException ioe) {
				Logger.error(ioe);
				return false;
			}
		}
		while (cnt < uids.length);

		return true;
	}

	public synchronized boolean createMailbox(String folder) {
		this.updateLastAccessTime();
		Mailbox mailbox = new Mailbox(folder);
		try {
			return _imap.createMailbox(mailbox);
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return false;
		}
	}

	public synchronized boolean deleteMailbox(String folder) {
		this.updateLastAccessTime();
		Mailbox mailbox = new Mailbox(folder);
		try {
			return _imap.deleteMailbox(mailbox);
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return false;
		}
	}

	public synchronized boolean renameMailbox(String oldName, String newName) {
		this.updateLastAccessTime();
		Mailbox oldMailbox = new Mailbox(oldName);
		Mailbox newMailbox = new Mailbox(newName);
		try {
			return _imap.renameMailbox(oldMailbox, newMailbox);
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return false;
		}
	}
	
	/**
	 * A null or empty charset keeps the previous value.
	 */
	public void setSearchCharset(String charset) {
		if (charset != null && charset.length() > 0)
			_searchCharset = charset;
	}
	
	/**
	 * Returns the usage of the first quota resource as a whole percentage, truncated; usage 512
	 * and limit 2048 give 25. It returns -1 when the QUOTA extension is absent, no resources come
	 * back, the limit is 0, or an error occurs.
	 */
	public synchronized long getQuota() {
		if (!_imap.isSupportQuotaExtension())
			return -1;
		try {
			QuotaResource[] list = _imap.getQuotaRoot(this.getMailbox().getName());
			if (list == null)
				return -1;
			for (int n = 0; n < list.length; n++) {
				if (list[0].limit > 0)
					Logger.trace(new StringBuffer(String.valueOf(list[n].name)).append(",").
							append(list[n].usage).append("/").append(list[n].limit).toString());
			}
			try {
				if (list[0].limit == 0)
					return -1;
				return (list[0].usage * 100) / list[0].limit;
			}
			catch (RuntimeException e) {
				Logger.error(e);
				return -1;
			}
		}
		catch (IOException ioe) {
			Logger.error(ioe);
			return -1;
		}
	}

	public void leaveSearchMode() {
		_isSearching = false;
	}

	public boolean isSearchMode() {
		return _isSearching;
	}
	
	/**
	 * Search mode stays on until leaveSearchMode, so every later updateView keeps applying these
	 * criteria. The mailbox is closed without expunge and reselected before the view is rebuilt.
	 */
	public void searchMessage(byte[] param, boolean unread) {
		_isSearching = true;
		_isSearch_unread = unread;

		_searchParam = param;

		try {
			closeMailboxNoExpunge();
			select();
			updateView();
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	public VirtualText getVirtualText() {
		return _vText;
	}

	public synchronized boolean appendMessage(String mailboxName, InputStream message, int nFlagList) {
		this.updateLastAccessTime();
		try {
			return _imap.appendMessage(mailboxName, message, nFlagList);
		}
		catch (IOException ioe) {
			Logger.warn(ioe);
			return false;
		}
	}
	
	/**
	 * Sends NOOP only while logged in, which keeps an idle connection active.
	 */
	protected synchronized void onTimer() throws IllegalStateException, IOException {
		if (_imap == null || !_imap.isLogined())
			return;
		_imap.noop();
	}
	
	public boolean isMailboxExist(String mailbox) throws IOException {
			return _imap.isMailboxExist(mailbox);
	}
	
	/**
	 * Scans every UNSEEN UNDELETED message in the selected mailbox, ignoring the view filter. A
	 * missing spam mailbox is created, and failure to create it throws. Each spam message is
	 * copied and then deleted through deleteMessage, which also drops it from the view arrays. One
	 * expunge runs after any move, and updateView then refreshes the view. The result lists the
	 * envelopes of the moved messages.
	 */
	public Envelope[] moveSpamMessages(SpamFilter filter) throws IOException {
		long start = System.currentTimeMillis();
		String spamMailbox = getSpamName();
		if(spamMailbox == null || getMailbox().equals(spamMailbox))
			return new Envelope[0];
		
		if (!getMailboxStatus(spamMailbox, new MailboxStatus())) {
			if(!createMailbox(spamMailbox))
				throw new IOException();
		}
		
		String msg;
		ArrayList envelopes = new ArrayList();
		long[] unseen_uids = _imap.search("UNSEEN UNDELETED", true);
		if (unseen_uids == null)
			return new Envelope[0];

		boolean isMove = false;
		for (int n = 0; n < unseen_uids.length; n++) {
			MessageUid uid = new MessageUid(unseen_uids[n]);
			msg = SpamAction.getMessage(this, uid);
			if (filter.isSpam(new StringReader(msg))) {
				try {
					Envelope envelope = getEnvelope(uid);
					// The copy runs first, so a message is deleted only after its copy succeeded;
					// a message whose envelope is not found is skipped.
					if (copyMessage(uid, spamMailbox) && deleteMessage(uid)) {
						envelopes.add(envelope);
						isMove = true;
					}
				} 
				catch (MessageNotFoundException ex) {
				}
			}
			
		}

		if (isMove)
			expungeMessage();
		updateView();
		Envelope[] result = new Envelope[envelopes.size()];
		envelopes.toArray(result);
		Logger.debug(new StringBuffer(">>spam=").append(System.currentTimeMillis() - start).toString());
		return result;
	}
	
	/**
	 * Same flow as moveSpamMessages with the fixed mailbox name "spam", but message n is fetched
	 * while a SpamTestThread tests message n-1, and the threads are coordinated with wait and
	 * notify on this context.
	 */
	public Envelope[] moveSpamMessages_new(SpamFilter filter) throws IOException {
		long start = System.currentTimeMillis();
		String spamMailbox = "spam";
		if(spamMailbox == null || getMailbox().equals(spamMailbox))
			return new Envelope[0];
		
		if (!getMailboxStatus(spamMailbox, new MailboxStatus())) {
			if(!createMailbox(spamMailbox))
				throw new IOException();
		}
		
		String msg;
		ArrayList envelopes = new ArrayList();
		long[] unseen_uids = _imap.search("UNSEEN UNDELETED", true);
		if (unseen_uids == null)
			return new Envelope[0];
		
		// each message is tested on its own thread while the next one is fetched
		SpamTestThread thread = null;
		boolean isMove = false;
		for (int n = 0; n < unseen_uids.length; n++) {
			MessageUid uid = new MessageUid(unseen_uids[n]);
			msg = SpamAction.getMessage(this, uid);
			// wait releases this object's monitor so the test thread can lock it to notify.
			// Looping on isRunning covers spurious wakeups and a notify that arrived before the
			// wait began.
			if (thread != null) {
				synchronized (this) {
					try {
						while (thread.isRunning())
							wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (thread.exception == null && thread.isSpam) {
					try {
						Envelope envelope = getEnvelope(thread.uid);
						if (copyMessage(thread.uid, spamMailbox) && deleteMessage(thread.uid)) {
							envelopes.add(envelope);
							isMove = true;
						}
					} 
					catch (MessageNotFoundException ex) {
					}
				}
			}
			// A new thread is started per message after the previous one finished, so at most one
			// test runs at a time.
			thread = new SpamTestThread(this);
			thread.filter = filter;
			thread.msg = msg;
			thread.uid = uid;
			thread.start();
		}
		// The last message's result is handled here, since the loop only acts on the previous
		// thread.
		if (thread != null) {
			synchronized (this) {
				try {
					while (thread.isRunning())
						wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (thread.exception == null && thread.isSpam) {
				try {
					Envelope envelope = getEnvelope(thread.uid);
					if (copyMessage(thread.uid, spamMailbox) && deleteMessage(thread.uid)) {
						envelopes.add(envelope);
						isMove = true;
					}
				} 
				catch (MessageNotFoundException ex) {
				}
			}
		}
		
		if (isMove)
			expungeMessage();
		updateView();
		Envelope[] result = new Envelope[envelopes.size()];
		envelopes.toArray(result);
		Logger.debug(new StringBuffer(">>spam=").append(System.currentTimeMillis() - start).toString());
		return result;
	}
	
	/**
	 * For the CYRUS and COURIER server types the base name gets the prefix "inbox.".
	 */
	public String getSpamName() {
		Logger.debug(new StringBuffer("[getOutboxName] _serverType = ").append(_serverType).toString());
		if (_serverType == ServerType.CYRUS || _serverType == ServerType.COURIER) {
			return new StringBuffer("inbox.").append(getSpamBaseName()).toString();
		}
		return getSpamBaseName();
	}
	
	/**
	 * Runs filter.isSpam away from the fetching thread; the caller reads isSpam, uid and exception
	 * only after running turns false. A stored exception makes the caller skip the move for that
	 * message.
	 */
	private class SpamTestThread extends Thread {
		boolean isSpam;
		MessageUid uid;
		String msg;
		ImapMailerContext envelopeTable;
		SpamFilter filter;
		Exception exception;
		private volatile boolean running;
		
		SpamTestThread(ImapMailerContext envelopeTable) {
			this.envelopeTable = envelopeTable;
			this.running = true;
		}
		
		boolean isRunning() {
			return running;
		}
		
		public void run() {
			try {
				isSpam = filter.isSpam(new StringReader(msg));
			} catch (Exception e) {
				exception = e;
			}
			// running is cleared before notify, so a woken waiter sees false. notify is called
			// while holding the context's monitor, as Object.notify requires.
			running = false;
			synchronized (envelopeTable) {
				envelopeTable.notify();
			}
		}
	}
}
