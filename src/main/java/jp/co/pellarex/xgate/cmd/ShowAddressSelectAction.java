/*
 * Lists the addresses stored in the session under "addresslist" (a LinkedList of MailAddress) as
 * choices on the "adr_select" page, together with the "uid" parameter. Each address with a display
 * name becomes one "adr_select_page" fragment; the fragments are joined and inserted into the
 * page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.util.MyURLEncoder;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.MessageNotFoundException;

//セッションのアドレス一覧から宛先を選択する画面を表示する。
public class ShowAddressSelectAction extends AuthenticateStateCommandAction {

	public ShowAddressSelectAction() {
	}

	// 宛先一覧のエントリ
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException, CommandProcessException,
			MessageNotFoundException {

		HttpSession session = req.getSession();
		XGateContext xgContext = XGateContext.getInstance(session);

		String uid = HtmlTool.getSafeParameter(req, "uid");
		String template = "adr_select";

		LinkedList listMailAddress = (LinkedList) session.getAttribute("addresslist");
		StringBuffer sb = new StringBuffer();

		// With no list, nothing is printed and "SM" is returned in place of null.
		if ( listMailAddress == null ) {
			// アドレス一覧がなければ "SM" を返す
			return "SM";
		}

		Iterator it = listMailAddress.iterator();
		while (it.hasNext()) {
			MailAddress addr = (MailAddress) it.next();
			String nickname = addr.getNickname();

			// An address without a nickname is labelled by its address; when both are empty, it is
			// skipped.
			if (Text.isEmpty(nickname)) {
				nickname = addr.getAddress();
			}
			if (!Text.isEmpty(nickname)) {
				// Shift_JIS is used only when the context has no output charset. That charset
				// URL-encodes the full address string placed in %%mail%%.
				Charset charset = Charset.SHIFT_JIS; //デフォルト
				if (xgContext.getOutputCharset() != null)
					charset = xgContext.getOutputCharset();

				String[][] tags = {
						{"%%mail%%", MyURLEncoder.encode(addr.toString(), charset.getJavaEncoding())},
						{"%%address%%", addr.getAddress()},
						{"%%nickname%%", nickname}
					};
				sb.append(xgContext.replaceStringFromTemplate("adr_select_page", tags));
			}
		}

		// The same joined fragment text fills both %%servelet%% and %%value%%.
		String[][] tags = {
				{"%%servelet%%", sb.toString()},
				{"%%value%%", sb.toString()},
				{"%%uid%%", uid}
			};
		xgContext.printPage(res, template, tags);

		return null;
	}
}
