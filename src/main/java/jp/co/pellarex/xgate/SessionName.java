/*
 * Gathers the session attribute names in one place, so code that stores an attribute and code that
 * reads it use the same spelling. Interface fields are implicitly public, static and final, and a
 * class implementing this interface can use them unqualified. The values are case-sensitive and
 * all distinct, so no two constants share one attribute slot.
 */
package jp.co.pellarex.xgate;

/**
 * HttpSession オブジェクトに、属性を'setAttribute()'するときの属性名一式を提供します。
 */
public interface SessionName
{
	static final String MAILBOX_STATUS             = "MailboxStatus";
	static final String	EDIT_ADDRESS_ITEM	       = "editAddressItem";
	static final String	XGATE_URL                  = "xgate.url";
	static final String	MAILBOX_DELIMITER	       = "Delim";
	static final String	SUBNO                      = "subno";
	static final String	KEYCODE                    = "keycode";
	static final String	IS_PALM                    = "isPalm";
	static final String	SEARCH_ITEM	               = "SearchItem";
	static final String	SEARCH_TELEPHONE_RESULT    = "xgate.searchTelephoneResult";
	static final String PUBLIC_ADDRESSBOOK         = "PublicAddressBook";
	static final String EDIT_ADDRESSBOOK_ENTRY     = "xgate.editAddressbookEntry";
	static final String	ACMD                       = "acmd";
	static final String	UPLOAD_FILENAME	           = "upload_filename";
	static final String	UPLOAD_FILE	               = "upload_file";
	static final String	MAILBOX	                   = "MailBox";
	static final String	XGATE_ACCOUNT	           = "gate_account";
	/**
	 * A key separate from XGATE_ACCOUNT, so the two values can be stored side by side.
	 */
	static final String	XGATE_OLD_ACCOUNT	       = "old_account";
	/**
	 * These three search keys share the "xgate.publicAddressBook." prefix, which keeps them apart
	 * from the PUBLIC_ADDRESSBOOK key.
	 */
	static final String PUBLIC_ADDRESSBOOK_SEARCH_RESULT = "xgate.publicAddressBook.searchResult";
	static final String PUBLIC_ADDRESSBOOK_SEARCH_SELECT = "xgate.publicAddressBook.searchSelect";
	static final String PUBLIC_ADDRESSBOOK_SEARCH_TEXT   = "xgate.publicAddressBook.searchText";
	static final String	MAILBOX_PATH	           = "MailboxPath";
	static final String ATTACH_FILEPATH             = "xgate.attachFilename";
	static final String COMMAND                     = "xgate.command";
	static final String	CC_BCC                      = "cc_bcc";
	/**
	 * These keys differ from the XGATE_ACCOUNT and KEYCODE values, so values stored under them
	 * leave those attributes untouched.
	 */
	static final String	MODIFY_XGATE_ACCOUNT		= "modify_account";
	static final String	MODIFY_KEYCODE				= "modify_keycode";
	static final String	MODIFY_PASSWORD				= "modify_password";
	static final String	EASY_SEND                   = "easy_send";
	static final String URL_SEND                    = "url_send";
	static final String WEB_LINES                   = "web_lines";
}
