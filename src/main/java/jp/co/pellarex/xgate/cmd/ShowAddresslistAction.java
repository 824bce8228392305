/*
 * Shows the address book top screen. Non-PC clients go straight to the session-based
 * showAddressBook overload. For PC clients, the code first clears the message being composed and
 * the public address book held in the session. It then either updates or discards the session edit
 * entry, depending on acmd, and shows the book using the "top" parameter.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.addressbook.AddressBookEntry;
import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.MessageNotFoundException;

/**
 * アドレス帳トップ画面を表示する
 */
public class ShowAddresslistAction extends PrivateAddressbookAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
            throws MessageNotFoundException, IOException {

        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);

        GateWriter writer = xgContext.getWriter();

        if(!xgContext.isPC())
        {
            showAddressBook(req,res,session,xgContext,writer);
        }
        else
        {
            // Clears compose state and the cached public address book, so the list starts from
            // fresh session data.
            ComposeMessage.reset(session);
            session.removeAttribute("PublicAddressBook");

            String acmd = HtmlTool.getSafeParameter(req, "acmd");
            //グループの編集時、GROUP の場合、個人アドレス帳の情報を保持のためこちらの処理を行う
            //GroupAcmdの場合以外では、編集情報をクリアにする
            if ("GROUP".equalsIgnoreCase(acmd))
            {
                AddressBookEntry editEntry =
                    (AddressBookEntry)session.getAttribute("xgate.editAddressbookEntry");
                // A GROUP request can arrive without an entry in the session, and then there is
                // nothing to update; otherwise the typed fields are saved into the entry so they
                // survive the trip to the group screen.
                if(editEntry!=null){
                    editEntry.setNickName(req.getParameter("nickname"));
                    editEntry.setKana(req.getParameter("kana"));
                    editEntry.setAddress(req.getParameter("address"));
                    editEntry.setPhone(req.getParameter("phone"));

                }
            }
            else
            {
                // Any other acmd drops the in-progress entry, so a later ADD, DEL or SEL in
                // ShowAddressentryAction no longer finds one to reload.
                session.removeAttribute("xgate.editAddressbookEntry");
            }
            //アドレス帳の画面の表示
            showAddressBook(req, res, req.getParameter("top"));
        }



        return null;
    }
}
