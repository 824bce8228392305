/*
 * Displays a stored phone book search result one page at a time. The result array is read from the
 * session attribute "xgate.searchTelephoneResult". With no result, the search entry screen is
 * shown instead. With more hits than the configured limit, the attribute is dropped and an error
 * page is shown. Otherwise each entry is rendered through small templates and merged into the
 * "phoneresult" page. On PC or PDA terminals all entries appear on one page without previous or
 * next links.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.addressbook.PhoneSearchResult;
import jp.co.pellarex.xgate.addressbook.TelephoneNumber;
import jp.co.pellarex.xgate.cmd.helper.PublicAddressbookAction;

/**
 * 電話帳検索結果表示
 * 
 */
public class ShowPhonelistAction extends PublicAddressbookAction
{
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		showPhoneBookList(req, res);
		return null;
	}

	/**
	 * Returns true only when the result page was printed. False means the entry screen or the
	 * too-many-hits error was sent instead.
	 */
	boolean showPhoneBookList(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// セッションを取得する
		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);
		GateWriter writer = terminal.getWriter();

		// ページを取得する
		int page = Text.parseInt(req.getParameter("page"), 0);

		// 検索結果を取得する
		PhoneSearchResult[] items = (PhoneSearchResult[]) session.getAttribute("xgate.searchTelephoneResult");

		if (items == null)
		{
			showSearchEntry(req, res, "SPH", "ST", 0);
			return false;
		}

		if (items.length > conf().getPublicAddressbookSearchLimit())
		{
			// The oversized result is removed from the session before the error, so repeating this
			// command leads to the search entry screen.
			session.removeAttribute("xgate.searchTelephoneResult");
			writer.showError(res, getResourceString(terminal, "TOMANY_HIT_ADDRESS"),
					writer.getMessageDest("SPHE" + writer.getAmp()), writer.getMessageDest("ST"), terminal.getLocale(),
					terminal.getOutputCharset());
			return false;
		}

		// 検索結果の色々とりだす
		int cnt = 1;

		StringBuffer sb = new StringBuffer();

		// PC版ページ相当の場合には前後ページへの移動は作らない。
		if (!terminal.isPCorPDA())
		{
			// The top row uses key "*". On the first page it is a no-op "top" label; on later
			// pages it links to page - 1.
			if (page == 0)
			{
				String[][] tags = new String[][] { { "%%key%%", "*" }, { "%%keychar%%", "[*]" },
						{ "%%subject%%", getResourceString(terminal, "LABEL_TOP") } };
				sb.append(terminal.replaceStringFromTemplate("phoneresult_noop", tags));
			}
			else
			{
				String[][] tags = new String[][] { { "%%key%%", "*" }, { "%%keychar%%", "[*]" },
						{ "%%page%%", Integer.toString(page - 1) },
						{ "%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_PREV") },
						{ "%%text%%", getResourceString(terminal, "LABEL_ADDRESS_PREV") } };
				sb.append(terminal.replaceStringFromTemplate("phoneresult_page", tags));
			}
		}

		// Mobile pages hold 8 entries. Page 2 starts at index 16 and stops before 24, and cnt
		// numbers the rows 1 to 8 on every page for getKeyCharacter.
		int n = page * 8;
		int page_size = 8;

		if (terminal.isPCorPDA())
		{
			page_size = items.length;
		}

		if (items != null)
		{
			while (n < items.length && n < (page + 1) * page_size)
			{
				PhoneSearchResult pi = items[n];
				StringBuffer al = new StringBuffer();
				Object[] values = pi.getValues();
				for (int i = 0; i < values.length; i++)
				{
					Object item = values[i];
					String[][] tag = new String[][] { { "%%value%%", item.toString() } };
					// TelephoneNumber values use the "phoneresult_tel" template, and every other
					// value uses "phoneresult_data".
					if (item instanceof TelephoneNumber)
						al.append(terminal.replaceStringFromTemplate("phoneresult_tel", tag));
					else
						al.append(terminal.replaceStringFromTemplate("phoneresult_data", tag));
				}

				String[][] tags = new String[][] { { "%%key%%", Integer.toString(cnt) },
						{ "%%keychar%%", writer.getKeyCharacter(cnt) }, { "%%name%%", writer.escapeText(pi.getName()) },
						{ "%%addlist%%", al.toString() }
				};
				sb.append(terminal.replaceStringFromTemplate("phoneresult_item", tags));

				n++;
				cnt++;
			}

			// PC版ページ相当の場合には前後ページへの移動は作らない。
			if (!terminal.isPCorPDA())
			{
				// With 20 hits, page 1 ends at 16, which is below 20, so a "#" next link to page 2
				// appears. Page 2 ends at 24, so the bottom label is shown instead.
				if (items.length > (page + 1) * page_size)
				{
					String[][] tags = new String[][] { { "%%key%%", "#" }, { "%%keychar%%", "[#]" },
							{ "%%page%%", Integer.toString(page + 1) },
							{ "%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_NEXT") },
							{ "%%text%%", getResourceString(terminal, "LABEL_ADDRESS_NEXT") } };
					sb.append(terminal.replaceStringFromTemplate("phoneresult_page", tags));
				}
				else
				{
					String[][] tags = new String[][] { { "%%key%%", "#" }, { "%%keychar%%", "[#]" },
							{ "%%subject%%", getResourceString(terminal, "LABEL_BOTTOM") } };
					sb.append(terminal.replaceStringFromTemplate("phoneresult_noop", tags));
				}
			}

			cnt++;
		}

		// 出力
		String[][] tags = new String[][] { { "%%result_num%%", Integer.toString(items.length) },
				{ "%%search_result%%", sb.toString() }
		};
		terminal.printPage(res, "phoneresult", tags);
		return true;
	}
}
