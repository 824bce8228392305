/*
 * Renders and edits the private address book. Each page is built by filling %%tag%% values into
 * named templates through XGateContext and is then printed with printPage. getAddressBook caches
 * the book on the XGateContext. It reloads from the private address book manager only when nothing
 * is cached or a reload is asked for, so the display and edit paths all share that cached
 * instance. PC requests get index tabs, numbered page links and a configurable number of rows per
 * page, while non-PC requests get eight-row pages with previous and next keys. Edits run
 * validateAddressEntry first, then create or update the entry, and finally save the whole book
 * through getManager.
 */
package jp.co.pellarex.xgate.cmd.helper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.MyURLEncoder;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.addressbook.AddressBookEntry;
import jp.co.pellarex.xgate.addressbook.AddressBookManager;
import jp.co.pellarex.xgate.cmd.AuthenticateStateCommandAction;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.WebInputChecker;

/**
 * conf(), xgate(), getServlet() and getResourceString come from AuthenticateStateCommandAction and
 * supply configuration, managers and message texts. executeImpl here returns null, so the work is
 * done in the helper methods below.
 */
public class PrivateAddressbookAction extends AuthenticateStateCommandAction {
    
    
    /**
     * コンストラクタ
     *
     */
    public PrivateAddressbookAction() {
    }
    
    /** 索引タブの数 */
    protected static final int KANA_SIZE = 14;
    /**
     * Rows per page on the PC list: the configured title_size, but never below 20. A missing or
     * non-numeric value makes Integer.parseInt throw, and the catch falls back to 20. Example:
     * title_size 50 gives 50, and 10 gives 20.
     */
    protected int getAddressList(){
        //設定値は最低でも20
        int ADDRESS_LIST = 20;
        int addressList = ADDRESS_LIST;
        try{
        	addressList = Math.max(Integer.parseInt( conf().get( "title_size" ) ),ADDRESS_LIST);
        }catch(Exception e){
        	addressList = ADDRESS_LIST;
        }
        return addressList;
    }
    /** 登録アドレス数の上限 */
    protected int getAddressMax(){
        // 200 is the default handed to Text.parseInt. validateAddressEntry rejects a new entry
        // once size + 1 would exceed this value.
        return Text.parseInt( conf().get( "address_max" ),200);
    }

    /**
     * Each row pairs a tab code with its label. The row index is the tab number that getLinkList
     * compares with the book's getLinkNo. The code also forms the tab image names, and
     * English-language accounts see the code as alt text instead of the label.
     */
    private static final String[][] _linkInfo = { 
            {"A",   "\u30a2" },
            {"KA",  "\u30ab" },
            {"SA",  "\u30b5" }, 
            {"TA",  "\u30bf" }, 
            {"NA",  "\u30ca" }, 
            {"HA",  "\u30cf" }, 
            {"MA",  "\u30de" }, 
            {"YA",  "\u30e4" },
            {"RA",  "\u30e9" },
            {"WA",  "\u30ef" },
            {"ENG", "\u82f1" },
            {"NO",  "\u6570" }, 
            {"ETC","\u305d\u306e\u4ed6" },
            {"ALL", "\u3059\u3079\u3066"}
            };
    
    /**
     * Emits one tab per row in _linkInfo order. The selected tab (index == i) gets the code with
     * "2" appended as its up image and the address_tab_sel class; the others keep the plain code
     * and address_tab. Example: index 1 gives tab 1 up_img "KA2" and tab 0 up_img "A". A null acmd
     * is not GROUP, because equalsIgnoreCase on the literal returns false.
     */
    public static String getLinkList(XGateContext xgContext, int index, String acmd){
        String addStr = "2";
        StringBuffer data = new StringBuffer();
        
        // KANA_SIZE is used as the row count here, so it must not exceed the number of rows in
        // _linkInfo.
        for(int i = 0 ; i < KANA_SIZE ; i++){
            String value = _linkInfo[i][0];
            
            String[][] tags = {
                    {"%%num%%",  String.valueOf(i)}, 
                    {"%%up_img%%",  index == i ? new StringBuffer(String.valueOf(value)).append(addStr).toString() : value},
                    {"%%down_img%%", new StringBuffer(String.valueOf(value)).append(addStr).toString() }, 
                    {"%%alt%%", Language.English.equals(xgContext.getAccount().getLanguage()) ? _linkInfo[i][0] : _linkInfo[i][1] },
                    {"%%class%%", index == i ? "address_tab_sel" : "address_tab" }
                    };
            if("GROUP".equalsIgnoreCase(acmd)){
                data.append(xgContext.replaceStringFromTemplate("address_group_linklist", tags));
            }else{
                data.append(xgContext.replaceStringFromTemplate("address_linklist", tags));
            }
        }
        return data.toString();
    }
    

    
    /**
     * 利用するアドレス帳マネージャーを返す
     */
    protected AddressBookManager getManager() {
        // Only registAddressBookEntry saves through this method, while getAddressBook always loads
        // from xgate().getPrivateAddressBookManager(). Overriding this therefore changes where
        // edits are saved, not where the book is read from.
        return xgate().getPrivateAddressBookManager();
    }

    /** 個人アドレス帳を表示するJSP名 */
    private static final String JSP_ADDRESS_LIST = "addresslist";
    /** 1ページに表示するエントリーの数 */
    private static final int MAIN_FRAME_NUM = 8;

    /**
     * アドレス帳のページを表示する。
     * 
     * @param req HTTPリクエスト
     * @param res
     * @param session HTTPセッション
     * @param xgContext XGateコンテキスト
     * @param writer
     * @throws IOException
     */
    public void showAddressBook(HttpServletRequest req, HttpServletResponse res,
            HttpSession session, XGateContext xgContext, GateWriter writer)
            throws IOException {

        // Uses the cached book as it is; this path never forces a reload.
        AddressBook addressBook = getAddressBook(req, false);

        StringBuffer sb;
        String[][] tags;

        // page is zero-based, with 0 as the default given to Text.parseInt.
        int pageNo = Text.parseInt(req.getParameter("page"),0);
        sb = new StringBuffer();

        // Page 0 has nothing before it, so the * key shows the noop top label instead of a
        // previous link.
        if (pageNo == 0) {
            tags = new String[][] { { "%%key%%", "*" },
                    { "%%keychar%%", "[*]" },
                    { "%%subject%%", getResourceString(xgContext, "LABEL_TOP") } };
            sb.append(xgContext.replaceStringFromTemplate("noop", tags));
        } else {
            tags = new String[][] { { "%%key%%", "*" },
                    { "%%keychar%%", "[*]" },
                    { "%%page%%", String.valueOf(pageNo - 1) },
                    { "%%label%%", getResourceString(xgContext, "BUTTON_ADDRESS_PREV") },
                    { "%%text%%", getResourceString(xgContext, "LABEL_ADDRESS_PREV") } };
            sb.append(xgContext.replaceStringFromTemplate("addresslist_page", tags));
        }

        // Shows at most MAIN_FRAME_NUM entries starting at pageNo * 8, with keys 1 to 8 mapped to
        // device key characters. Example: page 2 shows indexes 16 to 23, or fewer if the book ends
        // first.
        int i = pageNo * MAIN_FRAME_NUM;
        int key = 1;
        AddressBookEntry entry;
        while (i < addressBook.size() && key <= MAIN_FRAME_NUM) {
            entry = addressBook.getEntry(i);
            tags = new String[][] { { "%%key%%", String.valueOf(key) },
                    { "%%id%%", entry.getId() }, 
                    { "%%text%%", entry.getNickName() }, 
                    { "%%keychar%%", writer.getKeyCharacter(key) } };
            sb.append(xgContext.replaceStringFromTemplate( "addresslist_item", tags));
            i++;
            key++;
        }

        // A next link appears only when entries remain past this page. With 17 entries, page 1
        // covers indexes 8 to 15; 17 > 16, so page 2 is linked. With 16 entries it is not.
        if (addressBook.size() > (pageNo + 1) * MAIN_FRAME_NUM) {
            tags = new String[][] { { "%%key%%", "#" },
                    { "%%keychar%%", "[#]" },
                    { "%%page%%", String.valueOf(pageNo + 1) },
                    { "%%label%%", getResourceString(xgContext, "BUTTON_ADDRESS_NEXT") },
                    { "%%text%%", getResourceString(xgContext, "LABEL_ADDRESS_NEXT") } };
            sb.append(xgContext.replaceStringFromTemplate("addresslist_page", tags));
        } else {
            tags = new String[][] { { "%%key%%", "#" },
                    { "%%keychar%%", "[#]" },
                    { "%%subject%%", getResourceString(xgContext, "LABEL_BOTTOM") } };
            sb.append(xgContext.replaceStringFromTemplate("noop", tags));
        }

        // %%page%% is shown one-based, while the links carry zero-based page numbers.
        tags = new String[][] { { "%%num%%", String.valueOf(addressBook.size()) },
                { "%%page%%", String.valueOf(pageNo + 1) },
                { "%%value%%", sb.toString() } };
        xgContext.printPage(res, JSP_ADDRESS_LIST, tags);
    }
    
    /**
     * Returns the book cached on this request's XGateContext. When none is cached or isReload is
     * true, it loads the book for the account and caches it. Callers share that instance, so
     * changes made to it are visible to later displays even before a save.
     */
    public AddressBook getAddressBook(HttpServletRequest req, boolean isReload) throws IOException{

        XGateContext xgContext = (XGateContext)XGateContext.getInstance(req);
        AddressBook addressBook = (AddressBook)xgContext.getAddressBook();
        if (addressBook == null || isReload) {
            addressBook = xgate().getPrivateAddressBookManager().getAddressBook(xgContext.getAccount());
            xgContext.setAddressBook(addressBook);
        }
        
        return addressBook;
    
    }

    /**
     * 個人アドレス帳を表示するJSP名(携帯)
     */
    private static final String JSP_ADDRESS_LIST_MB = "address";
    /** アドレス帳各ページ中のエントリーの数 */
    private static final int MAIN_FRAME_NUM_MB = 8;

    /**
     * 個人アドレス帳一覧を表示する(携帯)
     * @param req HTTPリクエスト
     * @param res
     * @param page 表示ページ
     * @throws IOException 入出力エラーが発生した場合
     */
    public void showAddressBookMobile(HttpServletRequest req, HttpServletResponse res,
            String page) throws IOException {

        XGateContext xgContext = XGateContext.getInstance(req);
        GateWriter writer = xgContext.getWriter();

        // In the customer-specific mode tested through conf(), the book reloads only when page is
        // absent. Otherwise it reloads whenever the page number is 0, so going back to the first
        // page refreshes it.
        int pageNo = Text.parseInt(page,0);
        AddressBook addressBook;
        if( conf().isCustomerTokyoGas() )
            addressBook = getAddressBook(req, page == null);
        else
            addressBook = getAddressBook(req, pageNo == 0);

        // Both templates are fetched once and reused for every row below.
        String templatePage = xgContext.getIncludeTemplateString("address_page");
        String templateItem = xgContext.getIncludeTemplateString("address_item");

        StringBuffer sb = new StringBuffer();
        if (pageNo == 0) {
            String[][] tags = new String[][] { { "%%key%%", "*" },
                    { "%%keychar%%", "[*]" },
                    { "%%subject%%", getResourceString(xgContext, "LABEL_TOP") } };
            // In the customer-specific mode the top, bottom and previous/next rows are built but
            // not appended. That mode instead passes %%prev%%, %%next%% and symbols to the page.
            if (!conf().isCustomerTokyoGas()) sb.append(xgContext.replaceStringFromTemplate("noop", tags));
        } else {
            String[][] tags = new String[][] { { "%%key%%", "*" },
                    { "%%keychar%%", "[*]" },
                    { "%%page%%", String.valueOf(pageNo - 1) },
                    { "%%label%%", getResourceString(xgContext, "BUTTON_ADDRESS_PREV") },
                    { "%%text%%", getResourceString(xgContext, "LABEL_ADDRESS_PREV") } };
            if (!conf().isCustomerTokyoGas()) sb.append(xgContext.replaceString(templatePage, tags) );
        }

        int i = pageNo * MAIN_FRAME_NUM_MB;
        int key = 1;
        AddressBookEntry entry;
        while (i < addressBook.size() && key <= MAIN_FRAME_NUM_MB) {
            entry = addressBook.getEntry(i);
            // Each row carries the mail address as its value and a fixed id of "0". %%checked%%
            // follows the entry's isChecked flag.
            String[][] tags = new String[][] { { "%%key%%", String.valueOf(key) },
                    { "%%id%%", "0"},
                    { "%%value%%", entry.getMailAddress()}, { "%%text%%", entry.getNickName() },
                    { "%%keychar%%", writer.getKeyCharacter(key) },
                    { "%%checked%%", (entry.isChecked())? "checked" : "" } };
            if( conf().isCustomerTokyoGas() ){
                String templateSelect = xgContext.getIncludeTemplateString("address_select");
                sb.append(xgContext.replaceString(templateSelect, tags));
            }else{
                sb.append(xgContext.replaceString(templateItem, tags));
            }
            i++;
            key++;
        }

        if (addressBook.size() > (pageNo + 1) * MAIN_FRAME_NUM_MB) {
            String[][] tags = new String[][] { { "%%key%%", "#" },
                    { "%%keychar%%", "[#]" },
                    { "%%page%%", String.valueOf(pageNo + 1) },
                    { "%%label%%", getResourceString(xgContext, "BUTTON_ADDRESS_NEXT") },
                    { "%%text%%", getResourceString(xgContext, "LABEL_ADDRESS_NEXT") } };
            if (!conf().isCustomerTokyoGas()) sb.append(xgContext.replaceString(templatePage, tags) );
        } else {
            String[][] tags = new String[][] { { "%%key%%", "#" },
                    { "%%keychar%%", "[#]" },
                    { "%%subject%%", getResourceString(xgContext, "LABEL_BOTTOM") } };
            if (!conf().isCustomerTokyoGas()) sb.append(xgContext.replaceStringFromTemplate("noop", tags));
        }

        if( conf().isCustomerTokyoGas() ){
            // cc_bcc comes from the session and may be null if it was never set.
            String[][] tags = new String[][] { { "%%cc_bcc%%", (String) req.getSession().getAttribute("cc_bcc") },
                    { "%%num%%", String.valueOf(addressBook.size()) },
                    { "%%page%%", String.valueOf(pageNo) },
                    { "%%value%%", sb.toString() },
                    { "%%id%%", "0"},
                    { "%%prev%%", String.valueOf(pageNo - 1) },
                    { "%%next%%", String.valueOf(pageNo + 1) },
                    { "%%prev_msg%%", getResourceString(xgContext, "LABEL_ADDRESS_PREV")},
                    { "%%next_msg%%", getResourceString(xgContext, "LABEL_ADDRESS_NEXT")} };

            // The symbols turn optional page blocks on: EXIST_PREV_MSG when past page 0, and
            // EXIST_NEXT_MSG under the same rule as the next link. %%page%% stays zero-based in
            // this branch, unlike the other.
            Vector v = new Vector();
            if( pageNo > 0 )
                v.addElement("EXIST_PREV_MSG");
            if (addressBook.size() > (pageNo + 1) * MAIN_FRAME_NUM_MB)
                v.addElement("EXIST_NEXT_MSG");
            Object[] symbols = v.toArray();

            xgContext.printPage(res, JSP_ADDRESS_LIST_MB, tags, symbols);
        }else{
            String cc_bcc = (String) req.getSession().getAttribute("cc_bcc");
            String[][] tags = new String[][] { 
                    { "%%cc_bcc%%", cc_bcc },
                    { "%%num%%", String.valueOf(addressBook.size()) },
                    { "%%page%%", String.valueOf(pageNo + 1) },
                    { "%%value%%", sb.toString() }};
            xgContext.printPage(res, JSP_ADDRESS_LIST_MB, tags);
        }
    }
    
    /**
     * アドレス帳一覧を表示する。
     */
    protected void showAddressBook(HttpServletRequest req, HttpServletResponse res, String top) throws MessageNotFoundException, IOException{
        
        // Non-PC terminals go straight to the mobile list, with top used as its page.
        XGateContext xgContext = (XGateContext)XGateContext.getInstance(req);
        if( !xgContext.isPC() ){
            showAddressBookMobile(req, res, top);
            return;
        }
    
        GateWriter writer = xgContext.getWriter();

        // 表示ページの指定が無い場合のみアドレス帳を再読み込みする
        boolean isReloadAddressBook = true;

        // top is the zero-based page. A non-empty top must be numeric because Integer.parseInt
        // throws otherwise, and giving a page turns the reload off.
        int top_i = 0;
        if( !Text.isEmpty(top) ){
            top_i = Integer.parseInt(top);
            isReloadAddressBook = false;
        }
        
        // The cached book is reloaded only when no page was given and its getDisplayRange() is -1.
        // Any other range keeps the cached book unchanged.
        AddressBook addressBook = getAddressBook( req, false  );
        if( addressBook.getDisplayRange() == -1 && isReloadAddressBook ){
            addressBook = getAddressBook( req, true  );
        }
        String acmd = HtmlTool.getSafeParameter(req, "acmd");
        // Detail menus are shown only for acmd DETAIL, compared without case.
        boolean isDetail = !Text.isEmpty(acmd) && acmd.equalsIgnoreCase("DETAIL");
        String mailboxName = HtmlTool.getSafeParameter(req, "open_mailbox");

        // This reads address_max directly with the same default of 200, so an override of
        // getAddressMax does not change %%max%%.
        int addressMax = Text.parseInt( conf().get( "address_max" ),200);
        String[][] tags = {
                {"%%size%%", String.valueOf(addressBook.size())},
                {"%%max%%", String.valueOf(addressMax)},
                {"%%item%%", createAddressList(xgContext, addressBook, top_i, true, isDetail, false /*isPublicAddressbook*/, "GROUP".equalsIgnoreCase(acmd))},
                {"%%page_navi%%", addressBook.size()>0 ? getPageList(xgContext, addressBook, top_i, acmd) :"" }, 
                {"%%top%%",top == null ? "" : top },
                {"%%open_mailbox%%", Text.isEmpty(mailboxName) ? "" : mailboxName},
                {"%%mailbox_button%%", writer.getMailboxButton(xgContext,xgate())},
                {"%%list%%", getLinkList(xgContext, addressBook.getLinkNo(), acmd)},
                {"%%id%%", ("GROUP".equalsIgnoreCase(acmd)? HtmlTool.getSafeParameter(req, "id"): "-1") }};
        
        // GROUP mode prints address_group with the id from the request; other modes pass id -1.
        if("GROUP".equalsIgnoreCase(acmd)){
            xgContext.printPage(res, "address_group", tags);
        }else{
            xgContext.printPage(res, JSP_ADDRESS_LIST_MB, tags);
        }
    
    }
    

    /**
     * アドレス一覧を作成して返す。
     * 
     * @param addressBook アドレス帳
     * @param top 表示先頭アドレス
     * @param bAdrPage アドレス帳画面表示かどうか
     * @return アドレス一覧HTML
     */
    public String createAddressList(XGateContext xgContext, AddressBook addressBook, int top, boolean bAdrPage, boolean isShowDetail, boolean isPublicAddressbook, boolean isGroupAddressItem){
        
        // Renders one page of getDisplayEntries(), starting at top * getAddressList(). Example:
        // with 20 rows and top 2, entries 40 to 59 are rendered. When the start lies past the end,
        // nothing is rendered and the no-item template is returned. bAdrPage picks address-book
        // templates over send-address templates, and the customer-specific variants apply only on
        // PC.
        if(addressBook == null){
            return "";
        }
        
        String adr_item;
        String adr_noitem;
        
        if( bAdrPage ){
            if( conf().isCustomerTBS() && xgContext.isPC() &&isGroupAddressItem)
                adr_item = xgContext.getIncludeTemplateString("address_group_item");
            else
                adr_item = xgContext.getIncludeTemplateString("address_item");
            if(isGroupAddressItem){
                adr_noitem = xgContext.getIncludeTemplateString("address_group_noitem");
            }else{
                adr_noitem = xgContext.getIncludeTemplateString("address_noitem");
            }
        }else{
            if( conf().isCustomerTBS() && xgContext.isPC() && isPublicAddressbook ){
                adr_item = xgContext.getIncludeTemplateString("sendadr_item_ou");
                adr_noitem = xgContext.getIncludeTemplateString("sendadr_noitem_ou");
            }else{
                adr_item = xgContext.getIncludeTemplateString("sendadr_item");
                adr_noitem = xgContext.getIncludeTemplateString("sendadr_noitem");
            }
        }
        StringBuffer buffer = new StringBuffer();
        
        int start = top * getAddressList();
        AddressBookEntry entry;
        int cnt = 0;
        AddressBookEntry[] entries = addressBook.getDisplayEntries();
        for(int i = start; i < entries.length; i++){
            entry = entries[i];
            // %%mail%% adds a space after each comma for display. %%registMailAddress%% is the
            // send-to value URL-encoded as MS932. When details are hidden, the two detail markers
            // become comment delimiters, hiding the template section between them.
            String[][] tags = {
                {"%%id%%", entry.getId()},
                {"%%name%%", entry.getNickName()},
                {"%%mail%%", entry.getMailAddress().replaceAll(",", ", ")},
                {"%%value%%", entry.getSendTo()},
                {"%%registMailAddress%%",  MyURLEncoder.encode(entry.getSendTo(), "MS932")},
                {"<!-- detail menu start -->", isShowDetail ? "": "<!--"}, 
                {"<!-- detail menu end -->", isShowDetail ? "": "-->"}, 
                {"%%organization%%", entry.getOrganizationUnit()}};
            buffer.append(xgContext.replaceString(adr_item, tags));

            // cnt counts rows already appended, so the loop stops after getAddressList() rows;
            // with 20 rows it breaks once cnt reaches 19.
            if(cnt >= getAddressList() -1){
                break;
            }
            cnt++;
        }

        if(buffer.length() == 0){

            buffer.append(adr_noitem);
        }
        
        return buffer.toString();    
    }

    /**
     * ページャーを生成する。
     * 
     * @param xgContext
     * @param addressBook アドレス帳
     * @param top 表示先頭アドレス
     */
    public String getPageList(XGateContext xgContext, AddressBook addressBook, int top, String acmd){
        // Returns a single space when there is no book or all shown entries fit on one page, so no
        // pager is drawn.
        if(addressBook == null || addressBook.getShowEntrySize() <= getAddressList() ){
            return " ";
        }
        
        int next = top+1;

        if(next * getAddressList() > addressBook.getShowEntrySize()){
            next = top;
        }
        
        // prev never drops below page 0.
        int prev = Math.max(top -1, 0);
        
        String[][] tags;
        StringBuffer pageNo = new StringBuffer();
          
        int size = addressBook.getShowEntrySize();
        int index = 0;
        int bottom = 0;
        // Emits one link per page by subtracting the page size until nothing is left, so the page
        // count is the size divided by the rows per page, rounded up. bottom ends as the last
        // zero-based page. Example: 45 entries at 20 per page give pages 1 to 3 with ids 0 to 2
        // and bottom 2. The current page is rendered without a link.
        while (size > 0) {
            index++;
            tags = new String[][]{{"%%id%%", String.valueOf(index-1)},
                    {"%%page%%", String.valueOf(index)} };
            
            if (top == index - 1) {
                pageNo.append(xgContext.replaceStringFromTemplate("address_page_itemunlink", tags));
            } else {
                if("GROUP".equalsIgnoreCase(acmd)){
                    pageNo.append(xgContext.replaceStringFromTemplate("address_group_page_item", tags));
                }else{
                    pageNo.append(xgContext.replaceStringFromTemplate("address_page_item", tags));
                }
            }
            size -= getAddressList();
            bottom = index - 1;
        }
          
        // next_page is clamped to bottom. This covers a size that is an exact multiple of the
        // page: with 40 entries and top 1, next stays 2, but bottom is 1.
        tags = new String[][]{
                {"%%prev_page%%", String.valueOf(prev)},
                {"%%next_page%%", String.valueOf(Math.min(next,bottom))},
                {"%%bottom_page%%", String.valueOf( bottom)},
                {"%%page_no%%", pageNo.toString()}};
        
        if("GROUP".equalsIgnoreCase(acmd)){
            return  xgContext.replaceStringFromTemplate("address_group_page", tags);
        }
        
        return  xgContext.replaceStringFromTemplate("address_page", tags);
    }
    
    /**
     * 編集中のアドレス帳エントリーが不正な場合に投げる例外クラス。
     */
    protected class InvalidEntryDataException extends Exception {
        
        /**
         * The message is the resolved resource text, not the message id.
         */
        public InvalidEntryDataException(String msg) {
            super(msg);
        }
    }
    
    /**
     * アドレス帳エントリー作成時に失敗した場合に投げる例外クラス。
     */
    protected class CreateEntryFailException extends Exception {
        
        /**
         * registAddressBookEntry sets 202 when the entry to update is not found; callers read it
         * back through getCode.
         */
        int code;
        
        public CreateEntryFailException(String msg, int code) {
            super(msg);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    protected String getRegistErrorDest(XGateContext terminal, MessageUid uid) {

        // 登録エラー時の戻り先を返す
        
        GateWriter writer = terminal.getWriter();
        
        String dest; 

        // PC terminals return to SHOW_ADDRESSENTRY. Other terminals go to the SM destination for
        // the given uid, or to ST when uid is null.
        if (terminal.isPC()) {
            dest = writer.getMessageDest("SHOW_ADDRESSENTRY");
        } else {
            if (uid != null) {
                dest = writer.getMessageDest("SM", uid);
            } else {
                dest = writer.getMessageDest("ST");
            }
        }

        return dest;
    }
    
    /** 入力チェック結果 */
    protected class CheckResult{
        
        /**
         * A resource key for getResourceString; it is empty when the check passed.
         */
        public String errorMessageID;
        
        /**
         * エラーメッセージを設定してインスタンスを生成する。
         *
         */
        CheckResult(String msgID){
            
            // A result built from a message id always counts as a failure.
            isOK = false;
            errorMessageID = msgID;
        }

        /**
         * チェック結果状態を設定して、インスタンスを生成する。
         *
         */
        CheckResult(boolean result){
            
            isOK = result;
            errorMessageID = "";
        }
        
        /**
         * チェック結果を返す。
         */
        public boolean isOK(){
            
            return isOK;
        }
        
        /** エラーの有無を示す。エラーが無い=true */
        boolean isOK = true;
    }
    
    /**
     * Checks run in a fixed order and return the first failure's message id: count limit,
     * nickname, mail addresses, duplicate nickname, kana, then phone. id, nickname and mail
     * address are dereferenced directly, so none may be null.
     */
    protected CheckResult validateAddressEntry(AddressBook addressBook, AddressBookEntry newEntry){

        /** IDは未登録(新規)か登録済みかのフラグ */
        String id = newEntry.getId();
        /** ニックネーム */
        String nickName = newEntry.getNickName();
        /** メールアドレス */
        String mailAddress = newEntry.getMailAddress();
        /** 電話番号 */
        String phone = newEntry.getPhone();
        /** かな */
        String kana = newEntry.getKana();

        /*************************
         * 個人アドレス帳項目チェック *
         *************************/

        /** 新規登録時の登録数上限チェック */
        if (id.equals("-1") && addressBook.size() + 1 > getAddressMax()) {
            // New entries carry id "-1", and edits skip this limit. Example: with a limit of 200
            // and 200 stored, 201 > 200 rejects the new entry.
            return new CheckResult("ADR_OVER_REGIST");
        }

        // 入力チェック
        if (nickName.trim().length() == 0) {
            return new CheckResult("ADR_NICKNAME_EMPTY");
        }
        if (WebInputChecker.isInvalid(nickName)) {
            return new CheckResult("ADR_INVALID_NICKNAME");
        }

        if (mailAddress.trim().length() == 0) {
            return new CheckResult("ADR_MAIL_EMPTY");
        }

        // The field may hold several addresses, and any single invalid address rejects the entry.
        MailAddress addressArray[] = MimeHeader.splitMailAddresses(mailAddress);
        for (int n = 0; n < addressArray.length; n++) {
            if (WebInputChecker.isInvalidMailAddress(addressArray[n].getAddress(), getServlet())) {
                return new CheckResult("ADR_INVALID_MAIL");
            }
        }
        
        // 重複チェック
        AddressBookEntry entry = addressBook.getEntryFromId(id);
        // An existing entry may keep its own nickname, compared without case, but renaming it to a
        // name already in the book fails. A new or unknown id fails whenever containsName finds
        // the nickname.
        if (entry != null && 
                !entry.getNickName().equalsIgnoreCase(nickName)
                && addressBook.containsName(nickName)) {

            return new CheckResult("ADR_EXIST");
        }
        if (entry == null && addressBook.containsName(nickName)) {

            return new CheckResult("ADR_EXIST");
        }

        String hirakana = HIRAGANA;
        
        String katakana = KANA;
                
        // かなチェック
        for (int i = 0; !Text.isEmpty(kana) && i < kana.length(); i++) {
            // Each character is first tested against HIRAGANA, which has its own message id, and
            // must then appear in KANA. An empty kana skips the check.
            if (hirakana.indexOf(kana.charAt(i)) > -1) {
                
                return new CheckResult("ADR_INVALID_KATAKANA");

            }
            if (katakana.indexOf(kana.charAt(i)) == -1) {
                return new CheckResult("ADR_INVALID_KANA");
            }
        }
//      電話番号チェック
        for (int i = 0; !Text.isEmpty(phone) && i < phone.length(); i++) {
            // Phone may contain only the characters in PHONE; an empty phone passes.
            if (PHONE.indexOf(phone.charAt(i)) == -1) {
                return new CheckResult("ADR_INVALID_PHONE");
            }
        }

        return new CheckResult(true);

    }

    /** かな */
    protected final String KANA = "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf"
            + "\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de"
            + "\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30f3" + "\u30f4\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5"
            + "\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30a1\u30a3\u30a5"
            + "\u30a7\u30a9\u30f5\u30c3\u30e3\u30e5\u30e7\u30ee" + "\u30fc" + "abcdefghijklmnopqrstuvxwyz"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789- \u3000";
    /**
     * Any of these characters in the kana field returns ADR_INVALID_KATAKANA before the KANA check
     * runs.
     */
    protected final String HIRAGANA = "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055"
            + "\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e"
            + "\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089"
            + "\u308a\u308b\u308c\u308d\u308f\u3092\u3093\u304c\u304e\u3050\u3052\u3054\u3056\u3058"
            + "\u305a\u305c\u305e\u3060\u3062\u3065\u3067\u3069\u3070\u3073\u3076\u3079\u307c\u3071"
            + "\u3074\u3077\u307a\u307d\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e";
    
    protected final String PHONE = "0123456789-";

    /**
     * 個人アドレス帳のエントリーを登録・編集する。
     * 
     * @param req HTTPリクエスト
     * @param newEntry 登録・編集するエントリー
     * @throws XGateException XGateアプリケーション例外が発生した場合
     * @throws IOException 入出力エラーが発生した場合
     * @throws InvalidEntryDataException エントリーの内容に不正な点がある場合
     * @throws CreateEntryFailException エントリーの追加に失敗した場合
     */
    protected void registAddressBookEntry(HttpServletRequest req, HttpServletResponse res,
            AddressBookEntry newEntry) throws XGateException, IOException,
            InvalidEntryDataException, CreateEntryFailException {

        XGateContext xgContext = (XGateContext) XGateContext.getInstance(req);
        
        // The entry is stored in the session first, so it survives a validation or update failure.
        // getEditEntry falls back to it, and it is removed only after a successful save.
        req.getSession()
                .setAttribute("xgate.editAddressbookEntry", newEntry);

        AddressBook addressBook = getAddressBook(req, false);
        
        CheckResult result= validateAddressEntry(addressBook,newEntry);
        if(!result.isOK()){
            throw new InvalidEntryDataException(getResourceString(xgContext,result.errorMessageID));
        }

        /** 新規の場合は作成し、それ以外は既存のアドレス帳項目を更新する */
        if (newEntry.getID() == -1) {
            addressBook.createEntry(newEntry);
        } else {
            // The stored entry is removed, updated field by field and added back, so the same
            // object keeps its id. Only the fields listed here are copied from newEntry.
            AddressBookEntry entry = addressBook.getEntryFromId(newEntry.getId());
            if (entry == null) {
                throw new CreateEntryFailException(getResourceString(xgContext, "ILLEGAL_OPARATION"), 202);
            }
            // Taken from the old nickname before it is overwritten: a non-ASCII old nickname sets
            // the flag.
            boolean isLang_ja = !Code.isAscii(entry.getNickName());
            addressBook.removeEntry(entry);
            entry.setNickName(newEntry.getNickName());
            entry.setMailAddress(newEntry.getMailAddress());
            entry.setAddress(newEntry.getAddress());
            entry.setPhone(newEntry.getPhone());
            entry.setKana(newEntry.getKana());
            entry.setModifyFlag(true);
            entry.setLang_ja(isLang_ja);
            addressBook.addEntry(entry);
        }
        // The whole book is saved for the account. If save throws, the session attribute stays
        // set.
        getManager().save(xgContext.getAccount(), addressBook);

        req.getSession().removeAttribute("xgate.editAddressbookEntry");
    }

    /**
     * 既定の実装では何もせずnullを返す。
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, CommandProcessException,
            MessageNotFoundException, IOException {
        return null;
    }

    /**
     * 個人アドレス帳のグループ登録項目一覧を生成する。
     * 
     * @param xgContext XGateコンテキスト
     * @param mailAddress 項目カンマ区切り
     * @return リストHTML
     */
    public String createAddressGroupItemList(XGateContext xgContext, String mailAddress) {

        // Splits mailAddress on commas, skipping the empty tokens StringTokenizer drops and
        // keeping surrounding spaces. Each token gets one adr_group_item whose %%name%% is its
        // zero-based position; for example "a@x,,b@y" gives items 0 and 1.
        String adr_item = xgContext.getIncludeTemplateString("adr_group_item");

        StringBuffer buffer = new StringBuffer();

        StringTokenizer st = new StringTokenizer(mailAddress, ",");
        int i = 0;
        while (st.hasMoreTokens()) {
            String[][] tags = { 
                    { "%%value%%", st.nextToken()},
                    { "%%name%%", Integer.toString(i) } };
            buffer.append(xgContext.replaceString(adr_item, tags));
            i++;
        }
        
        return buffer.toString();
    }

    /**
     * Picks the entry to edit in this order: a mail or mailAddress parameter builds a new entry;
     * otherwise an id looks the entry up in the cached book; otherwise a message uid uses that
     * message's sender; otherwise it uses the session entry saved by registAddressBookEntry. Any
     * null result is replaced with an empty entry.
     */
    public AddressBookEntry getEditEntry(HttpServletRequest req, HttpServletResponse res) throws MessageNotFoundException, IOException{
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);
        MessageUid uid = Utils.getUID(req);
        AddressBookEntry editEntry = null;

        String emailParam = req.getParameter("mail");
        if(emailParam == null){
            emailParam = req.getParameter("mailAddress");
        }

        String id = req.getParameter("id");
        if(emailParam != null){
            // The parameter is URL-decoded with the context's output charset, or with Shift_JIS
            // when the context has none.
            Charset charset = Charset.SHIFT_JIS;
            if (xgContext.getOutputCharset() != null) {
                charset = xgContext.getOutputCharset();
            }
            emailParam = URLDecoder.decode(emailParam, charset.getJavaEncoding());
            editEntry = new AddressBookEntry(new MailAddress(emailParam));
        }else if( id != null ){
            // An unknown id makes getEntryFromId give null, which is replaced by an empty entry
            // below.
            AddressBook addressBook = getAddressBook(req, false);
        
            if (id == null) {
                Logger.debug(new StringBuffer("AddressBoookController.showAddressBookEntry cannot find entry. id = ")
                        .append(id).toString());
                xgContext.showErrorID(res, "ILLEGAL_OPARATION", "SHOW_ADDRESSLIST", 202);
                return null;
            }

            /** 表示するアドレスエントリ */
            editEntry = addressBook.getEntryFromId(id);
        }else if (uid != null) {
            // The new entry is built from the From value of that message's envelope.
            Envelope envelope = xgContext.getMailerContext().getEnvelope(uid);
            editEntry = new AddressBookEntry(new MailAddress(envelope.getFrom()));
        } else {
            editEntry = (AddressBookEntry)session.getAttribute("xgate.editAddressbookEntry");
        }

        if (editEntry == null) {
            editEntry = new AddressBookEntry();
        }
        return editEntry;
    }	
}
