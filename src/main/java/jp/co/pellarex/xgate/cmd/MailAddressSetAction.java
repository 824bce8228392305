/*
 * Adds or replaces recipient addresses on the message being composed in the session. The addresses
 * come either from request parameters or from address-book entries ticked on paged checkbox
 * screens. In the customer-specific mode switched on in conf(), a request without adr first
 * records the ticks of the current page in each entry's checked flag, which the collecting steps
 * further down read back, and may return SHOW_ADDRESSBOOK for previous/next paging. PC and PDA
 * terminals take adr as a multi-valued parameter and add each value. Other terminals take one
 * comma-separated adr string, validate each part with checkMailAddress, then add to or replace a
 * To, Cc or Bcc slot chosen by id and the cc_bcc session attribute. Paths that neither page nor
 * throw end by showing the compose form.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.addressbook.AddressBookEntry;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;

/**
 * メールアドレス設定アクション
 * 
 * 
 */
public class MailAddressSetAction extends AuthenticateStateCommandAction {
    
    /* (非 Javadoc)
     * @see jp.co.pellarex.xgate.cmd.CommandAction#executeImpl(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws CommandProcessException, IOException {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);

        AddressBook addressBook = xgContext.getAddressBook();
        String page;

        // Runs only in the customer-specific mode and only when no adr value arrived, meaning the
        // request is a checkbox page submission rather than a direct address choice.
        if (conf().isCustomerTokyoGas() && Text.isEmpty(req.getParameter("adr"))) {
            page = req.getParameter("page");
            /* 前ページまでに選択してあるものをリセットする。 */
            if (page != null) {
                // Clears the checked flags of the page just shown, eight entries per page, so
                // boxes that were unticked are dropped before the ticked ones are applied again;
                // page "2" clears entries 16 to 23, stopping early at the end of the book. A
                // non-numeric page makes Integer.valueOf throw NumberFormatException.
                for (int i = 0; i < 8; i++) {
                    int j = Integer.valueOf(page).intValue() * 8 + i;
                    if (j >= addressBook.size()) {
                        break;
                    }
                    AddressBookEntry entry = addressBook.getEntry(j);
                    entry.setChecked(false);
                }
            }
            String selects[] = req.getParameterValues("select");
            if (selects != null) {
                /* 選択されたものがあれば、セットされる。 */
                for (int i = 0; i < selects.length; i++) {
                    if (!Text.isEmpty(selects[i])) {
                        // チェックボックスをつけていく
                        for (int j = 0; j < addressBook.size(); j++) {
                            // The select value is turned back into bytes as ISO-8859-1 and decoded
                            // again with the terminal's input charset, so a nickname whose
                            // characters arrived decoded as single bytes can equal the stored one;
                            // this is redone for every entry compared.
                            AddressBookEntry entry = addressBook.getEntry(j);
                            // これで囲うと動くようになるようだ…
                            String nickName = new String(selects[i].getBytes("8859_1"), xgContext //$1$NON-NLS-1$
                                    .getInputCharset().getJavaEncoding());

                            // Only the first entry whose nickname equals the selected value is
                            // ticked; later entries with the same nickname are left as they are.
                            if (nickName.compareTo(entry.getNickName()) == 0) {
                                entry.setChecked(true);
                                break;
                            }
                        }
                    }
                }
            }
            // Paging buttons return before any recipient is added: the target page from prev or
            // next is handed on as a request attribute for SHOW_ADDRESSBOOK, and the selection
            // just recorded stays in the entry flags.
            if (!Text.isEmpty(req.getParameter("submit_prev"))) {
                req.setAttribute("page", req.getParameter("prev"));
                return "SHOW_ADDRESSBOOK";
            }

            if (!Text.isEmpty(req.getParameter("submit_next"))) {
                req.setAttribute("page", req.getParameter("next"));
                return "SHOW_ADDRESSBOOK";
            }
        }
        if (xgContext.isPC() || xgContext.isPDA()) {
            SimpleMessage mail = getComposingMessage(session);
            String[] adr = req.getParameterValues("adr");
            // Only a PDA in the customer mode falls back to the ticked entries; a PC with no adr
            // adds nothing and just redraws the form.
            if (conf().isCustomerTokyoGas() && adr == null && xgContext.isPDA()) {
                ArrayList list = new ArrayList();
                /* 前ページまでに選択してものがあれば、セットされる。 */
                for (int i = 0; i < addressBook.size(); i++) {
                    AddressBookEntry entry = addressBook.getEntry(i);
                    if (entry.isChecked()) {
                        list.add(entry.getMailAddress());
                    }
                }
                /* 選択されたものがない場合 */
                if (list.size() == 0) {
                    new ComposeMessageFormPage(xgate()).show(mail, req, res);
                    return null;
                }
                // Copies the collected addresses into the array so the Cc/Bcc/To dispatch below
                // treats them like submitted adr values.
                adr = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    adr[i] = (String) list.get(i);
                }
                // アドレスが設定されている場合、Allで選択されたものは無視される。
            }

            String cc_bcc = (String) req.getSession().getAttribute("cc_bcc");
            // The cc_bcc session attribute sends the addresses to Cc or Bcc only on a PDA; on a PC
            // every value goes to To. A null adr leaves the message unchanged because each loop
            // tests adr first.
            if ((xgContext.isPDA()) && ("cc".equals(cc_bcc))) {
                for (int i = 0; adr != null &&  i < adr.length; i++) {
                    mail.addCc(adr[i]);
                }
            } else if ((xgContext.isPDA()) && ("bcc".equals(cc_bcc))) {
                for (int i = 0; adr != null &&  i < adr.length; i++) {
                    mail.addBcc(adr[i]);
                }
            } else {
                for (int i = 0; adr != null && i < adr.length; i++) {
                    mail.addTo(adr[i]);
                }
            }

            new ComposeMessageFormPage(xgate()).show(mail, req, res);
            return null;
        } else {
            SimpleMessage mail = getComposingMessage(session);
            // id picks the recipient slot: 0, which is also the default handed to Text.parseInt,
            // appends, and any other n replaces the slot at index n-1.
            int id = Text.parseInt(req.getParameter("id"), 0);
            String adr = req.getParameter("adr");
            // Joins the mail addresses of all ticked entries with commas, so two ticked entries
            // give "a@x,b@y"; with none ticked the compose form is shown unchanged.
            if (conf().isCustomerTokyoGas() && Text.isEmpty(adr)) {
                for (int i = 0; i < addressBook.size(); i++) {
                    AddressBookEntry entry = addressBook.getEntry(i);
                    if (entry.isChecked()) {
                        if (Text.isEmpty(adr)) {
                            adr = (entry.getMailAddress());
                        } else {
                            adr = (adr + "," + entry.getMailAddress());
                        }
                    }
                }
                if (Text.isEmpty(adr)) {
                    new ComposeMessageFormPage(xgate()).show(mail, req, res);
                    return null;
                }
            }
            // Every comma-separated part must pass checkMailAddress with the servlet, so the
            // validator rules apply; one bad part rejects the whole request with ILLEGAL_CHAR
            // before anything is added.
            StringTokenizer st = new StringTokenizer(adr, ",");
            for (int n = 0; st.hasMoreTokens(); n++) {
                if (!checkMailAddress(st.nextToken(), getServlet())) {
                    throw new CommandProcessException("ILLEGAL_CHAR", //$1$NON-NLS-1$
                        "SMM"); //$1$NON-NLS-1$

                }
            }

            String cc_bcc = (String) req.getSession().getAttribute("cc_bcc");
            if ("cc".equals(cc_bcc)) {
                mail = setMailAddressCc(id, adr, mail);
            } else if ("bcc".equals(cc_bcc)) {
                mail = setMailAddressBcc(id, adr, mail);
            } else {
                // The limit looks at the To count before adding: with 10 recipients the add still
                // happens, giving 11, and only 11 or more already present triggers
                // SENDTO_OVERFLOW. Cc and Bcc get no such check here.
                if (mail.getToSize() > 10) {
                    throw new CommandProcessException("SENDTO_OVERFLOW", //$1$NON-NLS-1$
                        "SMM"); //$1$NON-NLS-1$
                }
                // The whole adr string, commas included, is passed to the setter as one value.
                mail = setMailAddressTo(id, adr, mail);
            }

            new ComposeMessageFormPage(xgate()).show(mail, req, res);
            return null;
        }
    }

    /**
     * メールアドレスチェック
     * 
     * @param name
     *            メールアドレス
     * @param servlet
     *            validatorの設定を読み込むサーブレット
     * @return 入力されたメールアドレスの形式が正しければtrue
     */
    static protected boolean checkMailAddress(String name, HttpServlet servlet) {
    	// With a servlet the commons-validator rules loaded by MailAddressValidator decide.
    	// Without one, a character scan rejects any character found in offstring and any control
    	// character below 0x20, so "a+b@x" fails. The scan calls name.length(), so name must not
    	// be null on that path.
    	if (servlet != null) {
    		/* validatorによるチェック */
    		MailAddressValidator validator = new MailAddressValidator(servlet);
        	return validator.Validator(name);    		
    	} else {
	        String offstring = "+%#&\":;?<>"; ///$NON-NLS-1$
	
	        /* 特殊記号や制御文字を含まないかチェックする */
	        char c;
	        for (int i = 0; i < name.length(); i++) {
	            c = name.charAt(i);
	            if ((offstring.indexOf(c) >= 0) || (c < 0x20)) {
	                return false;
	            }
	        }
	
	        return true;
    	}
    }

    /**
     * メールアドレスセット
     */
    private SimpleMessage setMailAddressTo(int id, String adr,
        SimpleMessage mail) {
        // id 0 appends the address; any other id replaces the To entry at index id-1, so id 1
        // replaces the first. A null or empty adr changes nothing.
        if (id == 0) {
            if (adr != null && adr.length() > 0) {
                mail.addTo(adr);
            }
        } else {
            if (adr != null && adr.length() > 0) {
                mail.replaceTo(id - 1, adr);
            }
        }
        return mail;
    }

    /**
     * メールアドレスセット
     */
    private SimpleMessage setMailAddressCc(int id, String adr,
        SimpleMessage mail) {
        // Same rule as the To setter, applied to the Cc list.
        if (id == 0) {
            if (adr != null && adr.length() > 0) {
                mail.addCc(adr);
            }
        } else {
            if (adr != null && adr.length() > 0) {
                mail.replaceCc(id - 1, adr);
            }
        }
        return mail;
    }

    /**
     * メールアドレスセット
     */
    private SimpleMessage setMailAddressBcc(int id, String adr,
        SimpleMessage mail) {
        // Same rule as the To setter, applied to the Bcc list.
        if (id == 0) {
            if (adr != null && adr.length() > 0) {
                mail.addBcc(adr);
            }
        } else {
            if (adr != null && adr.length() > 0) {
                mail.replaceBcc(id - 1, adr);
            }
        }
        return mail;
    }
}
