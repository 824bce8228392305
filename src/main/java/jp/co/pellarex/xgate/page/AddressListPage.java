/*
 * Renders the address-book page shown while composing mail. It uses either the shared address book
 * held in the session or the user's private book. show collects several inputs: the draft's
 * To/Cc/Bcc/subject, the account's default Bcc and reply-to, the paging offset, detail mode and
 * any saved search. It turns them into a table of template-marker/value pairs and passes them with
 * a template name to XGateContext.printPage. getOrganizationList turns a comma-separated file into
 * HTML option elements for the organization selector, marking the entry that matches the session's
 * last search selection.
 */
package jp.co.pellarex.xgate.page;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.PrivateAddressbookHelper;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.HtmlTool;

public class AddressListPage {

	private XGate xgate;

	/**
	 * Constructor to create object for addressbook
	 * 
	 * @param xgate
	 */
	public AddressListPage(XGate xgate) {
		this.xgate = xgate;
	}

	/**
	 * Show addressbook list.
	 * 
	 * @param isPublicAddressbook
	 *            true : Shared addressbook is displayed.
	 * @throws IOException
	 *             IO error
	 */
	public void show(HttpServletRequest req, HttpServletResponse res,
			boolean isPublicAddressbook) throws IOException {
		HttpSession session = req.getSession();
		XGateContext xgContext = XGateContext.getInstance(session);
		GateWriter writer = xgContext.getWriter();

		SimpleMessage mail = ComposeMessage.getMailItem(xgate, req);

		String acmd = HtmlTool.getSafeParameter(req, "acmd");
		// Detail mode is on only when acmd equals "DETAIL" in any case, so "detail" turns it on
		// and an empty or missing parameter leaves it off.
		boolean isShowDetail = (!Text.isEmpty(acmd))
				&& (acmd.equalsIgnoreCase("DETAIL"));
		String link = "";
		// The menu template is picked by whether LDAP is in use; its %%acmd%% marker is filled
		// from menuTags when the %%menu%% tag is built below.
		String menuTemplate = xgContext.getIncludeTemplateString(xgate.isUseLdap() ? "sendadr_menuldap" : "sendadr_menu");
		String[][] menuTags = {
				{ "%%acmd%%", Text.isEmpty(acmd) ? "" : acmd }
		};
		AddressBook addressBook;
		String template;
		if (isPublicAddressbook) {
			// The shared book is not loaded here but read from the session attribute
			// "PublicAddressBook", and the cast assumes that attribute holds an AddressBook.
			addressBook = (AddressBook)session.getAttribute("PublicAddressBook");
			if (xgate.conf().isCustomerTBS()
				&& xgContext.isPC()) { //TODO : for TBS
				template = "sendpubadr_group";
			} else {
				template = "sendpubadr";
			}
		} else {
			addressBook = xgate.getAddressBook(session);
			template = "sendadr";

			// Setting the shown range here, before the page list and address list are built below,
			// makes both reflect the requested "list" position; a non-numeric value makes parseInt
			// throw NumberFormatException.
			String index = req.getParameter("list");
			if (!Text.isEmpty(index)) {
				addressBook.setShowEntryRange(Integer.parseInt(index));
			}

			// The link list is built only for the private book; for the shared book %%link%% stays
			// the empty string.
			link = PrivateAddressbookAction.getLinkList(xgContext, addressBook
					.getLinkNo(), acmd);
		}

		// detailTags feed the "sendmail_detail" template, which is used only in detail mode.
		String[][] detailTags = {
				{ "%%bcc%%", escape(writer, mail.getBccString()) },
				{ "%%replyto%%", escape(writer, mail.getReplyTo()) },
				{ "%%caution_bcc%%",
					xgContext.getIncludeTemplateString("caution_bcc") },
		};

		// The offset defaults to 0 when "top" is absent or empty, and it is passed to both the
		// page navigation and the address list.
		int top = 0;
		String index = req.getParameter("top");
		if (!Text.isEmpty(index)) {
			top = Integer.parseInt(index);
		}

		String mailboxName = req.getParameter("open_mailbox");

		String replyAddress = "";
		if (!Text.isEmpty(xgContext.getAccount().getReplyAddress())) {
			replyAddress = xgContext.getAccount().getReplyAddress();
		}
		String bccAddress = "";
		// The default Bcc is empty unless the account sends Bcc; then it is the configured Bcc
		// address, or the account's own mail address when none is set.
		if (xgContext.getAccount().isSendBcc()) {
			bccAddress = xgContext.getAccount().getBccAddress();
			if (Text.isEmpty(bccAddress)) {
				bccAddress = xgContext.getAccount().getMailAddress();
			}
		}
		
		PrivateAddressbookHelper helper = new PrivateAddressbookHelper(xgate);
		// bccTags are used only outside detail mode under the customer TBS setting, where the
		// Bcc-only detail template replaces the full one.
		String[][] bccTags = {
			{ "%%bcc%%", escape(writer, mail.getBccString()) },
			{ "%%caution_bcc%%", xgContext.getIncludeTemplateString("caution_bcc") }
		};
		// Outside detail mode, and when not customer TBS, the "detail menu start/end" markers
		// become "<!--" and "-->", which comments out the template's detail-menu block; otherwise
		// they are blanked so the block shows. Under TBS the address list always gets the detail
		// flag.
		String[][] tags = {
				{ "%%to%%", escape(writer, mail.getToString()) },
				{ "%%cc%%", escape(writer, mail.getCcString()) },
				{ "%%sub%%", escape(writer, mail.getSubject()) },
				{ "%%cancel%%", writer.getMessageDest("ST") }, // TODO test
															   // mobile
				{
						"%%page_navi%%",
						helper.getPageList(xgContext, addressBook, top, acmd) },
				{
						"%%adr_list%%",
						helper
								.createAddressList(
										xgContext,
										addressBook,
										top, 
										false,
										xgate.conf().isCustomerTBS()? true : isShowDetail, //show access of addressbook for TBS
										isPublicAddressbook, 
										false) },
				{
						"%%detail%%",
						(isShowDetail ? 
								xgContext
										.replaceStringFromTemplate("sendmail_detail",
												detailTags)
												: (xgate.conf().isCustomerTBS()?
														xgContext.replaceStringFromTemplate("sendmail_detail_bcc",bccTags)
														:""))
				},
				{
						"%%acmd%%",
						isShowDetail ? "DETAIL" : "" },
				{
						"<!-- detail menu start -->",
						(isShowDetail ? "" : 
									(xgate.conf().isCustomerTBS()? 
											"" 
											: "<!--"))
				}, //menu paginate if not customer TBS
				{
						"<!-- detail menu end -->",
						(isShowDetail ? "" : 
							(xgate.conf().isCustomerTBS()? 
									"" 
									: "-->"))
				}, //menu paginate if not customer TBS
				{ "%%top%%", String.valueOf(top) },
				{
						"%%open_mailbox%%",
						Text.isEmpty(mailboxName) ? "" : writer.escapeText(mailboxName) },
				{ "%%mailbox_button%%", writer.getMailboxButton(xgContext, xgate) },
				{ "%%default_bcc%%", escape(writer, bccAddress) },
				{ "%%default_replyto%%", escape(writer, replyAddress) },
				{ "%%link%%", link },
				{
						"%%menu%%",
						xgContext.replaceString(menuTemplate, menuTags) },
				{ 
						"%%org_list%%", 
						getOrganizationList(xgate, (String)session.getAttribute("xgate.publicAddressBook.searchSelect")) },
				{ "%%caution_cc%%",
					xgContext.getIncludeTemplateString("caution_cc") },
				{ "%%adr%%", escape(writer, (String)session.getAttribute("xgate.publicAddressBook.searchText")) },
		};

		xgContext.printPage(res, template, tags);
	}

	/**
	 * Null passes through unchanged instead of reaching escapeText, so an absent field gives a
	 * null replacement value.
	 */
	private static String escape(GateWriter writer, String text) {
		return text == null ? null : writer.escapeText(text);
	}

	/**
	 * Builds option elements from the organization list file. An empty organization list results
	 * when the file cannot be opened. The reader is closed in the finally block even if reading
	 * fails.
	 */
	public static String getOrganizationList(XGate xgate, String organization) throws IOException {
		String path = xgate.getResourceManager()
					.getPublicaddressBookOrganizationListPath();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
		} catch (FileNotFoundException e) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed before the "#" test, so an indented comment line is skipped
				// too, and lines with no comma are dropped.
				line = line.trim();
				if (line.startsWith("#")) {
					continue;
				}
				// The line is split at its first comma only, so "D01,Sales, East" gives value
				// "D01" and label "Sales, East".
				int pos = line.indexOf(",");
				if (pos == -1) {
					continue;
				}
				String[] args = {
						line.substring(0, pos),
						line.substring(pos + 1)
				};
				// The match is an exact, case-sensitive comparison of the first field with
				// organization; when organization is null, no option is selected.
				if ( (organization != null)
					&&(args[0] != null)
					&&(args[0].compareTo( organization) == 0)
				) {
					sb.append(MessageFormat.format(
							"<option value=\"{0}\" selected=\"selected\">{1}</option>", args));
				} else {
					sb.append(MessageFormat.format(
							"<option value=\"{0}\">{1}</option>", args));
				}
			}
		} finally {
			reader.close();
		}

		return sb.toString();
	}
}
