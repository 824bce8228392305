/*
 * Keeps one draft SimpleMessage per HTTP session under a fixed attribute name and fills it from
 * form parameters. createMailItem discards any earlier draft and stores a fresh one with
 * language-dependent defaults. getMailItem(XGate, request) reuses the stored draft or creates one,
 * sets subject, text and reply-to, rebuilds the recipient lists from the request, and stores the
 * draft back. reset clears the draft and also a stored public address book search result, so both
 * disappear whenever a new draft starts.
 */
package jp.co.pellarex.xgate.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;

public class ComposeMessage {

	/**
	 * Session key shared by every method here; the draft lives only as long as the session.
	 */
	private static final String ATTR_NAME = "xgate.composeMessage";

	/**
	 * SimpleMessageを作成する。
	 */
	public static final SimpleMessage createMailItem(XGate xgate,
		HttpServletRequest req) {

		HttpSession session = req.getSession();

		XGateContext xgContext = XGateContext.getInstance(req);

		// The old draft gets its own reset call and the address book search result is dropped; the
		// draft is not just overwritten.
		reset(session);

		SimpleMessage mail = new SimpleMessage(xgate.getResource()
			.getDefaultLocale());
		// The message locale comes from the XGate resource's default, while the default strings
		// follow the terminal's language.
		mail.setDefaultString(xgate.getResource(), xgContext.getLanguage());

		session.setAttribute(ATTR_NAME, mail);

		return mail;
	}

	/**
	 * SimpleMessageを取り出す。
	 * @param session
	 * @return
	 */
	public static final SimpleMessage getMailItem(HttpSession session) {
		// Returns null when no draft is stored; unlike the two-argument overload, it never creates
		// one.
		SimpleMessage mail = (SimpleMessage) session.getAttribute(ATTR_NAME);
		return mail;
	}

	/**
	 * SimpleMessageを破棄する。
	 * @param session
	 */
	public static final void reset(HttpSession session) {
		SimpleMessage mail = (SimpleMessage) session.getAttribute(ATTR_NAME);
		if (mail != null) {
			mail.reset();
		}
		session.removeAttribute(ATTR_NAME);
		session.removeAttribute("xgate.publicAddressBook.searchResult");
	}

	/**
	 * リクエストからSimpleMessageを取り出す。<br>
	 * SimpleMessageが無い場合は新規作成する。
	 * @param xgate
	 * @param req
	 * @return
	 */
	public static final SimpleMessage getMailItem(XGate xgate,
		HttpServletRequest req) {

		// Parameters and the session are read through the XGateMultipartRequest wrapper rather
		// than the raw request.
		XGateMultipartRequest req2 = new XGateMultipartRequest(xgate, req);

		HttpSession session = req2.getSession();
		XGateContext terminal = XGateContext.getInstance(session);

		SimpleMessage mail = null;
		// An existing draft is reused as is, so fields not overwritten below carry over from
		// earlier requests.
		if ((mail = (SimpleMessage) session.getAttribute(ATTR_NAME)) == null) {
			mail = new SimpleMessage(xgate.getResource().getDefaultLocale());
			mail.setDefaultString(xgate.getResource(), terminal.getLanguage());
		}

		// These three are set on every call with whatever the parameter holds, including null when
		// it is absent.
		mail.setSubject(req2.getParameter("subject"));
		mail.setMessage(req2.getParameter("text"));
		mail.setReplyTo(req2.getParameter("replyto"));

		for (int n = 0; n < mail.getBodyText().length(); n++) {
			Logger.debug("ch=" + mail.getBodyText().charAt(n) + ","
				+ (int) mail.getBodyText().charAt(n));
		}

		// When erase_adr is "true" (any case), all three lists are emptied before the rebuild
		// below.
		if ("true".equalsIgnoreCase(req2.getParameter("erase_adr"))) {
			mail.eraseTo();
			mail.eraseCc();
			mail.eraseBcc();
		}

		String address;
		address = req2.getParameter("to");
		// A present "to" replaces the list: it is erased, then each element that Text.token
		// returns for ASCII or full-width commas and semicolons is added. "a@x;b@y，c@z" gives
		// three addTo calls. An absent parameter leaves the list untouched.
		if (address != null) {
			mail.eraseTo();
			for (Enumeration adrTo = Text.token(address, ",;，；"); adrTo
				.hasMoreElements();) {

				mail.addTo((String) adrTo.nextElement(), false);
			}
		}

		// Same replace-if-present rule for Cc.
		address = req2.getParameter("cc");
		if (address != null) {
			mail.eraseCc();
			for (Enumeration adrTo = Text.token(address, ",;，；"); adrTo
				.hasMoreElements();) {

				mail.addCc((String) adrTo.nextElement(), false);
			}
		}

		// Same replace-if-present rule for Bcc.
		address = req2.getParameter("bcc");
		if (address != null) {
			mail.eraseBcc();
			for (Enumeration adrTo = Text.token(address, ",;，；"); adrTo
				.hasMoreElements();) {

				mail.addBcc((String) adrTo.nextElement(), false);
			}
		}

		// select_adr is added after the rebuild, so a replacing "to" does not discard it.
		mail.addTo(req2.getParameter("select_adr"), false);

		// Only when set_adr is "true" are all values of the multi-valued adr_to, adr_cc and
		// adr_bcc appended, without erasing the lists first.
		if ("true".equalsIgnoreCase(req2.getParameter("set_adr"))) {
			String[] adrTo = req2.getParameterValues("adr_to");
			if (adrTo != null) {
				for (int n = 0; n < adrTo.length; n++) {
					mail.addTo(adrTo[n], false);
				}
			}

			String[] adrCc = req2.getParameterValues("adr_cc");
			if (adrCc != null) {
				for (int n = 0; n < adrCc.length; n++) {
					mail.addCc(adrCc[n], false);
				}
			}

			String[] adrBcc = req2.getParameterValues("adr_bcc");
			if (adrBcc != null) {
				for (int n = 0; n < adrBcc.length; n++) {
					mail.addBcc(adrBcc[n], false);
				}
			}
		}

		// Storing the draft back keeps a newly created one for later requests.
		session.setAttribute(ATTR_NAME, mail);

		return mail;
	}
}
