/*
 * Holds the counts from a STATUS reply. setStatus copies each attribute from a parsed Status_list,
 * narrowing the message counts to int while keeping UIDNEXT as long.
 */
package jp.co.pellarex.net.imap;

/**
 * STATUS の結果 (値がない場合は -1)
 */
public class MailboxStatus implements java.io.Serializable {
	private int _total = -1;
	private int _recent = -1;
	private int _unseen = -1;
	private long _uidNext = -1;

	public void setStatus(Status_list status) {
		_total = (int)status.getStatus("MESSAGES");
		_recent = (int)status.getStatus("RECENT");
		_unseen = (int)status.getStatus("UNSEEN");
		_uidNext = status.getStatus("UIDNEXT");
	}
	public int getTotalCount() {
		return _total;
	}
	public int getRecentCount() {
		return _recent;
	}
	public int getUnseenCount() {
		return _unseen;
	}
	public long getUIDNext() {
		return _uidNext;
	}
}
