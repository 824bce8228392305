/*
 * Saves an address book entry built from the posted fields, then chooses where to go next. The
 * choice depends on session flags and acmd.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateCommandTable;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.addressbook.AddressBookEntry;
import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;

/**
 * <p>
 * アドレスブックにエントリーを登録するアクション。
 * 登録後はACMDやセッションの状態に応じて遷移先を変える。
 * </p>
 */
public class RegistAddressentryAction extends PrivateAddressbookAction {
  
    /**
     * Entry errors are handled in the inner try. Invalid data shows an information page and a
     * failed create shows an error page with its code, and both link to getRegistErrorDest. Any
     * XGateException after that shows ADR_FAILED_SAVING.
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws MessageNotFoundException, IOException {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        String acmd = HtmlTool.getSafeParameter(req,"acmd");
        MessageUid uid = Utils.getUID(req);  //メッセージのIDを取得
        try {
            //アドレスブックエントリーの作成
            try {
                // nickname is trimmed; the other fields are passed as received.
                registAddressBookEntry(req,res,new AddressBookEntry(req.getParameter("id"),req.getParameter("nickname").trim(),req.getParameter("mailaddress"),req.getParameter("address"),req.getParameter("phone"),req.getParameter("kana")));
            } catch (InvalidEntryDataException e) {
                xgContext.showInformation(res, e.getMessage(), getRegistErrorDest(xgContext, uid));
                return null;
            }catch(CreateEntryFailException e){
                xgContext.showError(res,e.getMessage(),getRegistErrorDest(xgContext, uid),e.getCode());
                return null;
            }
            
          // acmd is converted with toLongName before being compared with or returned as a command
          // name.
          acmd = XGateCommandTable.toLongName(acmd);
          // Next-page rules are tried in order: an edit in progress, then a session acmd of EDIT
          // on HDML clients, then acmd SHOW_ADDRESSLIST. The first two clear their session markers
          // before going to the address list.
          if(session.getAttribute("xgate.editAddressbookEntry") != null){
              session.removeAttribute("xgate.editAddressbookEntry");
              session.removeAttribute("acmd");
              return "SHOW_ADDRESSLIST";
          }
          Object sessionACMD = session.getAttribute("acmd");
          if(sessionACMD != null && sessionACMD.equals("EDIT") && xgContext.isHDML()) {
              session.removeAttribute("acmd");
              return "SHOW_ADDRESSLIST";
          }
          if(acmd.equals("SHOW_ADDRESSLIST")) {
              session.removeAttribute("acmd");
              return "SHOW_ADDRESSLIST";
          }
          // Any other non-empty acmd becomes the next command.
          if( ! Text.isEmpty(acmd) ) return acmd;
          // With no acmd, the address book is displayed starting from the range given by its link
          // number.
          AddressBook book = getAddressBook(req,true);
          book.setShowEntryRange(book.getLinkNo());
          showAddressBook(req,res,"");
        }catch (XGateException e) {
            xgContext.showError(res,getResourceString(xgContext,"ADR_FAILED_SAVING"),e.getCode());
        }
        return null;
    }
}
