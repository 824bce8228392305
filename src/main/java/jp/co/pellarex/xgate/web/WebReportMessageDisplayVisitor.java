/*
 * Error-report display visitor that passes 0 to its parent constructor whatever page is given.
 */
package jp.co.pellarex.xgate.web;

import jp.co.pellarex.xgate.imode.CHtmlErrorConvertVisitor;

// --------------------------------------------------------------------
// HTML表示用のビジッター
// HTML形式のメールを取り扱う場合は、このクラスを使用すれば
// よい
//
//
public class WebReportMessageDisplayVisitor extends CHtmlErrorConvertVisitor
{
	/**
	 * 開封画面で表示する最大文字列<br>
	 */
	static int MAX_DATA = 9999;

	/**
	 * コンストラクタ
	 * @param page int
	 */
	public WebReportMessageDisplayVisitor(int page)
	{
		super(0);
	}
}
