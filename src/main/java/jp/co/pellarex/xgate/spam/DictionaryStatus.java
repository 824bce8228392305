/*
 * Holds the message and word counts of the good (ham) and bad (spam) dictionaries, as filled in by
 * SpamFilter.getDictionaryStatus. The two constants are the minimums that
 * SpamFilter.isAvailableSpamFilter requires both dictionaries to exceed before filtering is
 * considered usable. The object is a plain snapshot, and its setters do no checks.
 */
package jp.co.pellarex.xgate.spam;

/**
 * 辞書情報クラス
 * 
 */
public class DictionaryStatus {

	/** 最低登録メッセージ数 */
	public static final int MIN_MESSAGE_COUNT=100;
	/** 最低登録単語数 */
	public static final int MIN_WORD_COUNT=3000;

	/** Goodメッセージ数 */
	private int goodMessageCount;
	/** Badmessage数 */
	private int badMessageCount;
	/** goodWord数 */
	private int goodWordCount;
	/** Badword数 */
	private int badWordCount;

	/****  ゲッター ****/
	public int getBadMessageCount() {
		return badMessageCount;
	}

	/****  セッター ****/
	public void setBadMessageCount(int badMessageCount) {
		this.badMessageCount = badMessageCount;
	}

	public int getBadWordCount() {
		return badWordCount;
	}

	public void setBadWordCount(int badWordCount) {
		this.badWordCount = badWordCount;
	}

	public int getGoodMessageCount() {
		return goodMessageCount;
	}

	public void setGoodMessageCount(int goodMessageCount) {
		this.goodMessageCount = goodMessageCount;
	}

	public int getGoodWordCount() {
		return goodWordCount;
	}

	public void setGoodWordCount(int goodWordCount) {
		this.goodWordCount = goodWordCount;
	}
}
