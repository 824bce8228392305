/*
 * Builds and prints the edit screen for one private address book entry. executeImpl starts from
 * the entry returned by getEditEntry. For acmd ADD, DEL or SEL it instead takes the entry saved in
 * the session under "xgate.editAddressbookEntry" and merges request values into it. For any other
 * acmd it saves the fresh entry under that key, so a plain request must come before any ADD, DEL
 * or SEL call. The entry's ID then picks one of two tag tables, which printPage fills into the
 * chosen template.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.PrivateAddressbookHelper;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.addressbook.AddressBookEntry;
import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;

/**
 * 個人アドレス帳の編集画面を表示する
 * パラメータACMDの値/nickname/kana/address/phone/group
 */
public class ShowAddressentryAction extends PrivateAddressbookAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
            throws MessageNotFoundException, IOException {

        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);

        GateWriter writer = xgContext.getWriter();

        // The UID only affects the negative-ID branch, where it sets %%uid%% and switches %%acmd%%
        // to SM.
        MessageUid uid = Utils.getUID(req);

        AddressBookEntry editEntry =
            getEditEntry(req,res);

        String acmd = HtmlTool.getSafeParameter(req,"acmd");
        String top = HtmlTool.getSafeParameter(req,"top");

        //表示するテンプレートを選択
        String template = "adr_edit";
        // Substituted for kana, address and phone when the entry reports it has none, so those
        // tags become empty rather than showing the entry's raw value.
        String blank = "";
        // Only this customer setting combined with a PC client selects the group template, and the
        // same condition is the only case in which %%adr_list%% is filled below.
        if (conf().isCustomerTBS() && xgContext.isPC())
        {
            template = "adr_edit_group";
        }

        // acmdの値を取得、"EDIT"の場合セッション保持モードとする
        if(!Text.isEmpty(acmd) && acmd.equalsIgnoreCase("EDIT"))
        {
                // Only sets the session flag to EDIT; nothing in this method clears it again.
                session.setAttribute("acmd", "EDIT");
        }

        String mailboxName = HtmlTool.getSafeParameter(req,"open_mailbox");
        PrivateAddressbookHelper helper = new PrivateAddressbookHelper((XGate)getServlet());

        // ADD copies nickname, kana, address and phone into the session entry via getParameter,
        // not getSafeParameter, and appends the group to the comma-separated mail list. For
        // example, mail "a@x" with group "g" becomes "a@x,g"; an empty mail becomes just "g". The
        // entry from getEditEntry is discarded on this path.
        if("ADD".equalsIgnoreCase(acmd))
        {
            //アドレスグループを追加モード、個人アドレスとグループを入力された内容を保持する
            editEntry = (AddressBookEntry)session.getAttribute("xgate.editAddressbookEntry");
            editEntry.setNickName(req.getParameter("nickname"));
            editEntry.setKana(req.getParameter("kana"));
            editEntry.setAddress(req.getParameter("address"));
            editEntry.setPhone(req.getParameter("phone"));

            String item= HtmlTool.getSafeParameter(req,"group");
            if (!Text.isEmpty(item) && Text.isEmpty(editEntry.getMailAddress()))
            {
                editEntry.setMailAddress(item);
            }
            else if(!Text.isEmpty(item))
            {
                editEntry.setMailAddress(new StringBuffer().append(editEntry.getMailAddress()).append(",").append(item).toString());
            }

        }
        else if("DEL".equalsIgnoreCase(acmd))
        {
            //アドレスグループを削除モード、個人アドレスとグループを入力された内容を保持する
            editEntry = (AddressBookEntry)session.getAttribute("xgate.editAddressbookEntry");
            editEntry.setNickName(req.getParameter("nickname"));
            editEntry.setKana(req.getParameter("kana"));
            editEntry.setAddress(req.getParameter("address"));
            editEntry.setPhone(req.getParameter("phone"));

            // The "name" parameter holds the name of a second parameter, and that second
            // parameter's value is the item to remove.
            String delName = HtmlTool.getSafeParameter(req,"name");
            String item = HtmlTool.getSafeParameter(req,delName);
            if(!Text.isEmpty(item)){
                // The search looks for "item," first, then ",item", then the bare item, so that
                // the deleted span of length+1 takes one separating comma with it.
                int s = editEntry.getMailAddress().indexOf(new StringBuffer().append(item).append(",").toString());
                if(s<0){
                    s = editEntry.getMailAddress().indexOf(new StringBuffer().append(",").append(item).toString());
                    if(s<0)
                    {
                        s = editEntry.getMailAddress().indexOf(item);
                    }

                }
                int e = item.length();
                StringBuffer sb = new StringBuffer(editEntry.getMailAddress());
                // Worked cases: in "a,b,c", item "b" matches "b," at 2, and delete(2,4) leaves
                // "a,c". Item "c" matches ",c" at 3, and delete(3,5) leaves "a,b". A lone "a"
                // matches at 0, and StringBuffer.delete clamps the end to the length, leaving "".
                sb.delete(s,s+e+1);
                editEntry.setMailAddress(sb.toString());
            }
        }
        else if("SEL".equalsIgnoreCase(acmd))
        {
            // アドレス選択を押下　パブリックアドレス帳から、選択済のアドレスを選択したかのように、選択されたアドレスをセットする
            editEntry = (AddressBookEntry)session.getAttribute("xgate.editAddressbookEntry");
            // SEL uses the same append rule as ADD, with the raw select_adr value, and leaves the
            // other entry fields unchanged.
            String item= req.getParameter("select_adr");
            if (!Text.isEmpty(item) && Text.isEmpty(editEntry.getMailAddress()))
            {
                editEntry.setMailAddress(item);
            }
            else if(!Text.isEmpty(item))
            {
                editEntry.setMailAddress(new StringBuffer().append(editEntry.getMailAddress()).append(",").append(item).toString());
            }

        }
        else{
            //個人アドレスの編集モジュール
            session.setAttribute("xgate.editAddressbookEntry",editEntry);
        }




        // A non-negative ID marks an existing private entry. Its page keeps the request's top
        // value and, on PC, renders the adr_edit_delete template twice with %%value%% set to top
        // and to bottom. It also sends an empty uid and acmd ST.
        if (editEntry.getID() >= 0) {
            // Private Addressbook entry
            String[][] deleteTags1 = { {"%%value%%", "top"} };
            String[][] deleteTags2 = { {"%%value%%", "bottom"} };
            String[][] tags = {
                {"%%name%%", Text.escapeHtmlText(editEntry.getNickName())},
                {"%%mail%%", Text.escapeHtmlText(editEntry.getMailAddress())},
                {"%%kana%%", (editEntry.hasKana()) ? Text.escapeHtmlText(editEntry.getKana()) : blank},
                {"%%address%%", (editEntry.hasAddress()) ? Text.escapeHtmlText(editEntry.getAddress()) : blank},
                {"%%phone%%", (editEntry.hasPhone()) ? Text.escapeHtmlText(editEntry.getPhone()) : blank},
                {"%%id%%", Integer.toString(editEntry.getID())},
                {"%%top%%", Text.isEmpty(top) ? "" : top},
                {"%%delete_top%%", xgContext.isPC() ?
                    xgContext.replaceStringFromTemplate("adr_edit_delete", deleteTags1) : ""},
                {"%%delete_bottom%%", xgContext.isPC() ?
                    xgContext.replaceStringFromTemplate("adr_edit_delete", deleteTags2) : ""},
                {"%%open_mailbox%%", Text.isEmpty(mailboxName) ? "" : mailboxName},
                {"%%value%%", editEntry.getSendTo()},
                {"%%mailbox_button%%", xgContext.isPC() ? writer.getMailboxButton(xgContext, xgate()) : ""},
                {"%%uid%%", ""},
                {"%%acmd%%", "ST"},
                {"%%adr_list%%", (conf().isCustomerTBS() && xgContext.isPC()) ? helper.createAddressGroupItemList(xgContext, editEntry.getMailAddress()) : ""},
                {"%%reference%%", ""},
            };
            xgContext.printPage(res, template, tags);
        } else {
            // For a negative ID, top is fixed to "0" and both delete blocks are empty. The
            // %%value%% tag is not supplied in this table.
            String[][] tags = {
                {"%%name%%", Text.escapeHtmlText(editEntry.getNickName())},
                {"%%mail%%", Text.escapeHtmlText(editEntry.getMailAddress())},
                {"%%kana%%", (editEntry.hasKana()) ? Text.escapeHtmlText(editEntry.getKana()) : blank},
                {"%%address%%", (editEntry.hasAddress()) ? Text.escapeHtmlText(editEntry.getAddress()) : blank},
                {"%%phone%%", (editEntry.hasPhone()) ? Text.escapeHtmlText(editEntry.getPhone()) : blank},
                {"%%id%%", Integer.toString(editEntry.getID())},
                {"%%top%%", "0"},
				{"%%delete_top%%", ""},
				{"%%delete_bottom%%", ""},
                {"%%mailbox_button%%", xgContext.isPC() ? writer.getMailboxButton(xgContext, xgate()) : ""},
                {"%%open_mailbox%%", Text.isEmpty(mailboxName) ? "" : mailboxName},
                {"%%uid%%", (uid != null) ? uid.toEncodeString() : ""},
                {"%%acmd%%", (uid != null) ? "SM" : "ST"},
                {"%%adr_list%%", (conf().isCustomerTBS() && xgContext.isPC()) ? helper.createAddressGroupItemList(xgContext, editEntry.getMailAddress()) : ""},
                {"%%reference%%", ""},
            };
            xgContext.printPage(res, template, tags);
        }

        // The page is written straight to the response by printPage, and null is returned on every
        // path.
        return null;
    }

}
