/*
 * Base of parsed mail elements: holds a section name assigned from outside and an accept hook that
 * does nothing unless a subclass overrides it.
 */
package jp.co.pellarex.mail;

abstract public class MessageItem {
	
	/**
	 * ビジタパターン用のI/F
	 */
	public void accept( MessageVisitor visitor, int level) {}

	/**
	 * セクション番号の設定<br><br>
	 * 		メールの階層構造に基づいて、セクション番号の<br>
	 * 		または、セクション名が設定される<br>
	 * 
	 * @param section
	 */
	public void setSectionName( String section) {
		sectionNumber = section;
	}

	public String getSectionName() {
		return sectionNumber;
	}

	private String sectionNumber;
}
