/*
 * Opens one of an account's signatures for editing. A stored signature string holds a title and a
 * body split at the first platform line separator. The entry page gets the slot number, the title
 * and the body, each escaped. The static getTitle helper is also used by ShowSignlistAction.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;

/**
 * 署名追加・変更
 */
public class ShowSignentryAction extends AuthenticateStateCommandAction
{
	/* (非 Javadoc)
	 * @see jp.co.pellarex.xgate.cmd.AuthenticateStateCommandAction#executeImpl(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException, CommandProcessException, MessageNotFoundException
	{
		// コンテキストを初期化する。
		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);
		GateWriter writer = terminal.getWriter();

		// uid 取得
		Utils.getUID(req);

		GateAccount account = terminal.getAccount();

		String param = req.getParameter("num"); //$NON-NLS-1$
		// The slot comes from the "num" parameter; Integer.parseInt throws NumberFormatException
		// if it is missing or not a number.
		int number = Integer.parseInt(param);
		String signature = account.getSignature(number);
		String[][] tags = new String[][] { { "%%number%%", Integer.toString(number) }, //$NON-NLS-1$
			{ "%%title%%", writer.escapeText(getTitle(signature, number)) }, //$NON-NLS-1$
			{ "%%signature%%", writer.escapeText(getSignature(signature)) } }; //$NON-NLS-1$

		String template = GateWriter.getTemplateName("signedit", terminal.isUsePop()); //$NON-NLS-1$
		String v[] = new String[3];
		terminal.printPage(res, template, tags, v);
		return null;
	}

	/**
	 * 与えられた署名文字列からタイトル部分を取得する。 現在の仕様ではタイトルと署名本体は別々ものであるため
	 * 文字列の前方部分は必ずタイトル部分である。 引数で与える no はタイトルが与えられていなかった場合に返すデフォルト値である。
	 */
	public static String getTitle(String signature, int no)
	{
		// Splits at the first line.separator: with "\n" as the separator, "Work\nRegards" yields
		// "Work". With no separator, or a null signature, slots 0 to 2 get a default name and any
		// other slot gets "".
		int index = indexOfSeparator(signature);
		if (index != -1)
		{
			// タイトル部分が存在する場合
			return signature.substring(0, index);
		}

		// タイトル部分が存在しなかった場合のデフォルトを返す
		switch (no)
		{
			case 0:
				return "署名１";
			case 1:
				return "署名２";
			case 2:
				return "署名３";
			default:
				return "";
		}
	}

	/**
	 * 与えられた署名文字列から、署名部分を取得する。 これは署名文字列の後方部分を返すだけだが
	 * タイトル部分と本文部分とのセパレータの扱いを考慮した処理となっている。
	 */
	public static String getSignature(String signature)
	{
		int index = indexOfSeparator(signature);
		if (index != -1)
		{
			// セパレータ部分が存在する場合
			return signature.substring(index + System.getProperty("line.separator").length());
		}
		return signature;
	}

	private static int indexOfSeparator(String signature)
	{
		// -1 stands for both a null signature and a string with no separator.
		int index = -1;
		if (signature != null)
			index = signature.indexOf(System.getProperty("line.separator"));
		return index;
	}

}
