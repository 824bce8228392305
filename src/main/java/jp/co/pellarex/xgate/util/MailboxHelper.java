/*
 * Builds the Mailbox for a raw folder name, pairing the inbox, trash and outbox folders with
 * display names from the config and giving any other folder only its raw name.
 */
package jp.co.pellarex.xgate.util;

import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateConfig;

/**
 * メールボックスのヘルパクラス。<br>
 */
public class MailboxHelper {

	/**
	 * デフォルトコンストラクタ。<br>
	 */
	private MailboxHelper() {
		
	}

	/**
	 * ユーザに表示するフォルダ名の作成。
	 * 例えば、ごみ箱フォルダに関しては、設定ファイルから読み込まれた表示用フォルダ名を用います。<BR>
	 * 通常フォルダの場合は、実際のフォルダ名と同じ名前をユーザが見える名前とします。<BR>
	 * 
	 * @param mailboxName 実際のフォルダ名
	 * @param context コンテキスト
	 * @param conf 設定
	 * @return imapメールボックス表示用文字列（フォルダ名、ラベル）
	 */
	public static Mailbox create( String mailboxName, MailerContext context, XGateConfig conf ) {
		String trash = context.getTrashName();
		String outbox = context.getOutboxName();

		// Inbox is matched case-insensitively, and the name is always normalized to lowercase
		// "inbox", so "INBOX" yields a Mailbox named "inbox".
		if( mailboxName.equalsIgnoreCase( "inbox" ) ) return new Mailbox( "inbox",  conf.getInboxDisplayName() );
		
		// Trash and outbox are compared case-sensitively, and trash is checked first, so it wins
		// if both context names are equal.
		if( mailboxName.equals( trash ) ) return new Mailbox( trash, conf.getTrashDisplayName() );
		if( mailboxName.equals( outbox ) ) return new Mailbox( outbox, conf.getOutboxDisplayName() );

		return new Mailbox( mailboxName );
	}
}
