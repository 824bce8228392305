package jp.co.pellarex.xgate.web;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.cmd.MailAddressValidator;

/**
 * ユーザ入力文字列の検査を行う。
 * 判定を行う基準はフィールド定義文字列を参照する。
 * このコントローラを使用する場合、静的メソッドとしてアクセスする。
 *
 */
public class WebInputChecker
{
	public static final String INVALID_CHARS = "\"\\%";
	public static final String INVALID_ADDRESS = "\"\\(),:;<>[]% ";
	public static final String INVALID_MAILBOX = "\"\\*%#";

	/**
	 * コンストラクタ
	 */
	private WebInputChecker()
	{
	}

  /**
   * 入力文字列の有効判定を行う。
   * @param value
   * 判定対象となる文字列
   * @return
   * 有効な文字列が存在する場合、falseを返す。
   * 無効な文字列が存在する場合、trueを返す。
   */
	public static boolean isInvalid(String value) {
		return isExist(value, WebInputChecker.INVALID_CHARS);
	}

	/**
	 * メールアドレスとしての入力文字列の有効判定を行う。
	 * @param value
	 * 判定対象となる文字列
	 * @return
	 * 有効な文字列が存在する場合、falseを返す。
	 * 無効な文字列が存在する場合、trueを返す。
	 */
	public static boolean isInvalidMailAddress(String value) {
		// Any non-ASCII character makes an address invalid before the character list is checked.
		if(!Text.isEmpty(value) && !Code.isAscii(value))
			return true;
		return isExist(value, WebInputChecker.INVALID_ADDRESS, true);
	}

	/**
	 * 動的プロパティによるメールアドレスとしての入力文字列の有効判定を行う。
	 * @param value
	 * 判定対象となる文字列
	 * @param servlet
	 * 動的プロパティを持つサーブレット
	 * @return
	 * 有効な文字列が存在する場合、falseを返す。
	 * 無効な文字列が存在する場合、trueを返す。
	 */
	public static boolean isInvalidMailAddress(String value, HttpServlet servlet) {
		if(servlet!=null){
			MailAddressValidator mav = new MailAddressValidator(servlet);
			// The result is negated to keep this class's rule that true means invalid.
			return !mav.Validator(value);
		}
		return isInvalidMailAddress(value);
	}

	/**
	 * メールボックスとしての入力文字列の有効判定を行う。
	 * @param value
	 * 判定対象となる文字列
	 * @return
	 * 有効な文字列が存在する場合、falseを返す。
	 * 無効な文字列が存在する場合、trueを返す。
	 */
	public static boolean isInvalidMailbox(String value) {
		return isExist(value, WebInputChecker.INVALID_MAILBOX, true);
	}

	/**
	 * 文字列中に無効な文字が存在するかの判定を行う。
	 * @param value
	 * 対象とする文字列
	 * @param ngs
	 * 検出したい文字の定義
	 * @return
	 * 文字列が存在する場合には、trueを返す。
	 * また、文字列がない場合は、falseを返す。
	 */
	public static boolean isExist(String value, String ngs) {
		return isExist(value, ngs, false);
	}

	/**
	 * 制御文字及び文字列中に無効な文字が存在するかの判定を行う。
	 * @param value
	 * 対象とする文字列
	 * @param ngs
	 * 検出したい文字の定義
	 * @param reqControlCodeCheck
	 * 制御コードの検出を行うかどうかのフラグ
	 * @return
	 * 文字列が存在する場合には、trueを返す。
	 * また、文字列がない場合は、falseを返す。
	 */
	public static boolean isExist(String value, String ngs, boolean reqControlCodeCheck) {
		// If there is no value or no list of forbidden characters, nothing can be found, so the
		// result is false.
		if(Text.isEmpty(value) || Text.isEmpty(ngs))
			return false;

		//-------------------------------------------------------------------
		// 引数の文字列に制御コードが存在したかの判定
		//-------------------------------------------------------------------
		if((reqControlCodeCheck) && Code.haveControlCode(value))
			return true;

		for(int i = 0; i < value.length(); i++)
			if(ngs.indexOf(value.charAt(i)) > -1)
				return true;

		return false;
	}

}
