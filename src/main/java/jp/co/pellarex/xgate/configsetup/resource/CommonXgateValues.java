/*
 * Moves the general mail-gateway settings between a Struts DynaValidatorForm and the shared
 * XGateConfig obtained from the servlet. insertXgateValues fills the form with fixed defaults, and
 * loadXgateValues copies the current configuration into it as strings. validate range-checks the
 * numeric fields, and saveXgateValues parses the strings back, writes them into the configuration
 * and persists it through the servlet context. The same form property names are used in all four
 * methods, so renaming one means changing it in every method and in the form definition.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.xgate.TerminalType;
import jp.co.pellarex.xgate.XGateConfig;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorForm;

public class CommonXgateValues extends XgateValues {

    /**
     * Defaults used only by insertXgateValues. They are kept as strings because every form
     * property here is a String that saveXgateValues later parses, so each numeric default must be
     * plain decimal text.
     */
    private static final String SESS_TIMEOUT_MOBILE = "5";
    private static final String SESS_TIMEOUT_PC =  "20";
    private static final String MESSAGE_SIZE = "500";
    private static final String MAIL_TEXT_SIZE_MOBILE = "800";
    private static final String MAIL_TEXT_SIZE_PC = "10000";
    private static final String DOWNLOADABLE_FILE_SIZE = "2000";
    private static final String UPLOADABLE_FILE_SIZE = "2000";
    private static final String MAIL_SIZE = "500";
    private static final String POP_LINE = "5000";
    private static final String SHOW_ATTACH = "true";
    private static final String INBOX_NAME = "inbox";
    private static final String TRASH_MAILBOX_NAME = "Trash";
    private static final String TRASH_NAME = "Trash";
    private static final String OUTBOX_MAILBOX_NAME = "Outbox";
    private static final String OUTBOX_DISPLAY_NAME = "Outbox";
    private static final String LOCALE = "2";
    /**
     * Also the fallback of getLoginTypeString, so a configuration with neither easy nor home-page
     * login shows the same value as a fresh form.
     */
    private static final String LOGIN_TYPE = "sign_on_style";
    /**
     * Pair of codes for useOldEncryptStyle: load writes OLD_KEYENCODING when DES3 encryption is
     * approved and USE_KEYENCODING otherwise, and save treats only an exact match with
     * OLD_KEYENCODING as approval.
     */
    private static final String USE_KEYENCODING = "1";
    private static final String OLD_KEYENCODING = "2";

    /**
     * Overwrites each field below with its default without reading the configuration; the cast
     * throws ClassCastException unless the form is a DynaValidatorForm.
     */
    public void insertXgateValues(ActionForm actionForm) {
        DynaValidatorForm form = (DynaValidatorForm) actionForm;
        form.set("timeout", SESS_TIMEOUT_MOBILE);
        form.set("timeoutPC", SESS_TIMEOUT_PC);
        form.set("maxPageSize", MESSAGE_SIZE);
        form.set("maxSendMessageSize", MAIL_TEXT_SIZE_MOBILE);
        form.set("maxSendMessageSizePC", MAIL_TEXT_SIZE_PC);
        form.set("maxDownloadFileSize", DOWNLOADABLE_FILE_SIZE);
        form.set("maxUploadFileSize", UPLOADABLE_FILE_SIZE);
        form.set("maxFowardSize", MAIL_SIZE);
        form.set("maxPopLine", POP_LINE);
        form.set("showAttachment", SHOW_ATTACH);
        form.set("inboxName", INBOX_NAME);
        form.set("trashMailboxName", TRASH_MAILBOX_NAME);
        form.set("trashName", TRASH_NAME);
        form.set("outboxName", OUTBOX_MAILBOX_NAME);
        form.set("outboxDisplayName", OUTBOX_DISPLAY_NAME);
        form.set("defaultLocale", LOCALE);
        form.set("loginType", LOGIN_TYPE);
        form.set("useOldEncryptStyle", USE_KEYENCODING);
    }

    /**
     * Fills the same fields as insertXgateValues from the live configuration, turning ints into
     * decimal text and the boolean into "true" or "false", so validate and saveXgateValues can
     * read them like user input.
     */
    public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf =  XGateConfig.getInstanse(servlet);
        DynaValidatorForm form = (DynaValidatorForm) actionForm;
        // The overloads without a TerminalType feed the mobile fields, and those given
        // TerminalType.PC feed the PC fields, matching the separate defaults above.
        form.set("timeout", new Integer(conf.getSessionTimeoutMin()).toString());
        form.set("timeoutPC", new Integer(conf.getSessionTimeoutMin(TerminalType.PC)).toString());
        form.set("maxPageSize", new Integer(conf.getMaxMessagePageSize()).toString());
        form.set("maxSendMessageSize", new Integer(conf.getMaxSendMessageSize()).toString());
        form.set("maxSendMessageSizePC", new Integer(conf.getMaxSendMessageSize(TerminalType.PC)).toString());
        form.set("maxDownloadFileSize", new Integer(conf.getMaxDownloadFileSize()).toString());
        form.set("maxUploadFileSize", new Integer(conf.getMaxUploadFileSize()).toString());
        form.set("maxFowardSize", new Integer(conf.getMaxForwardMessageSize()).toString());
        form.set("maxPopLine", new Integer(conf.getPopMaxLines()).toString());
        form.set("showAttachment", new Boolean(conf.isShowAttachment()).toString());
        form.set("inboxName", conf.getInboxDisplayName());
        form.set("trashMailboxName", conf.getTrashMailboxName());
        form.set("outboxName", conf.getOutboxMailboxName());
        form.set("outboxDisplayName", conf.getOutboxDisplayName());
        form.set("trashName", conf.getTrashDisplayName());
        form.set("defaultLocale", conf.getDefaultLocale());
        form.set("loginType", getLoginTypeString(conf));
        form.set("useOldEncryptStyle", conf.isApproveDes3Encryption() ? OLD_KEYENCODING : USE_KEYENCODING);
    }

    /**
     * Easy login is tested first, so if both flags are set the form shows easy_login_style; with
     * neither set it returns sign_on_style.
     */
    private String getLoginTypeString(XGateConfig conf){
        if(conf.isEasyLoginStyle()){
            return "easy_login_style";
        }
        if (conf.isHomePageLoginStyle()){
            return "home_page_style";
        }
        return LOGIN_TYPE;
    }

    /**
     * Writes the form back into the configuration and persists it. Each numeric field is parsed
     * with new Integer, which throws NumberFormatException on empty or non-numeric text, so the
     * form is expected to have passed validate first. If a parse fails, the setters called before
     * it have already been applied.
     */
    public void saveXgateValues(ActionForm actionForm, HttpServlet servlet){
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaValidatorForm form = (DynaValidatorForm) actionForm;

        //保存
        conf.setInboxDisplayName((String)form.get("inboxName"));
        conf.setOutboxMailboxName((String)form.get("outboxName"));

        conf.setSessionTimeoutMin((new Integer((String)form.get("timeout"))).intValue());
        conf.setSessionTimeoutMin(TerminalType.PC, (new Integer((String)form.get("timeoutPC"))).intValue());
        conf.setMaxMessagePageSize((new Integer((String)form.get("maxPageSize"))).intValue());
        conf.setMaxSendMessageSize((new Integer((String)form.get("maxSendMessageSize"))).intValue());
        conf.setMaxSendMessageSize(TerminalType.PC, (new Integer((String)form.get("maxSendMessageSizePC"))).intValue());
        conf.setMaxForwardMessageSize(new Integer((String)form.get("maxFowardSize")));
        conf.setPopMaxLines(new Integer((String)form.get("maxPopLine")));
        conf.setIsShowAttachment(new Boolean((String)form.get("showAttachment")));
        conf.setTrashMailboxName((String)form.get("trashMailboxName"));
		conf.setTrashDisplayName((String)form.get("trashName"));
		conf.setOutboxDisplayName((String)form.get("outboxDisplayName"));
        conf.setDefaultLocale((String)form.get("defaultLocale"));
        conf.setLoginType(getInputLoginType(conf, form));
        // Only the exact string "2" turns DES3 approval on; "1" or any other text turns it off.
        conf.setIsApproveDes3Encryption(new Boolean(form.get("useOldEncryptStyle").equals(OLD_KEYENCODING)));
		conf.setMaxDownloadFileSize(new Integer((String)form.get("maxDownloadFileSize")));
		conf.setMaxUploadFileSize(new Integer((String)form.get("maxUploadFileSize")));

        // An I/O failure while saving is printed and rethrown unchecked, so the caller sees a
        // RuntimeException instead of losing the settings silently.
        try{
            conf.save(servlet.getServletContext());
        }catch(IOException ioe){
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
    }
    /**
     * Reverse of getLoginTypeString: "home_page_style" gives LOGIN_HOMEPAGE, "easy_login_style"
     * gives LOGIN_EASYLGOIN, and any other value falls back to LOGIN_SIGNON. Putting the constant
     * first in equals keeps a null property from throwing.
     */
    private int getInputLoginType(XGateConfig conf, DynaValidatorForm form) {
        if("home_page_style".equals(form.get("loginType"))){
            return conf.LOGIN_HOMEPAGE;
        } else if("easy_login_style".equals(form.get("loginType"))){
            return conf.LOGIN_EASYLGOIN;
        }
        return conf.LOGIN_SIGNON;
    }

    /**
     * Checks the nine numeric fields and returns null, not an empty ActionErrors, when all pass,
     * so callers must treat null as success.
     */
    public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
        String[] intFieldNames = { "timeout"
                ,                  "timeoutPC"
                ,                  "maxPageSize"
                ,                  "maxSendMessageSize"
                ,                  "maxSendMessageSizePC"
                ,                  "maxDownloadFileSize"
                ,                  "maxFowardSize"
                ,                  "maxUploadFileSize"
                ,                  "maxPopLine"
                };
        // Each row holds the lower and upper bound passed to isInRange for the name at the same
        // index in intFieldNames, so reordering either array moves a bound to another field. For
        // example, row 2 gives maxPageSize a lower bound of 300, while maxUploadFileSize and
        // maxPopLine start at 0.
        int [][] intFieldErrorRanges = { { 5,       Integer.MAX_VALUE }
                                       , { 20
		,                                    Integer.MAX_VALUE }
                                       , { 300
		,                                    Integer.MAX_VALUE }
                                       , { 100
		,                                    Integer.MAX_VALUE }
                                       , { 100
		,                                    Integer.MAX_VALUE }
                                       , { 10
		,                          		Integer.MAX_VALUE }
									   , { 10
		,                          		Integer.MAX_VALUE }
                                       , { 0
		,                          	Integer.MAX_VALUE }
                                       , { 0
		,                          	Integer.MAX_VALUE }
                                  };

            ActionErrors errors = new ActionErrors();
            DynaValidatorForm form = (DynaValidatorForm)actionFrom;
            for (int n=0; n<intFieldNames.length; n++){
                // Every field is checked, not only the first bad one. Each failure adds one
                // generic number message keyed by its field name, so the error can be shown beside
                // that input.
                if (! isInRange((String)form.get(intFieldNames[n]), intFieldErrorRanges[n][0], intFieldErrorRanges[n][1])) {
                    errors.add(intFieldNames[n], new ActionMessage("errors.bad_field_simple.number"));
                }
            }
            if (errors.isEmpty())
                return null;
            else
                return errors;
    }
}
