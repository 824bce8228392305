/*
 * Moves the per-terminal-type display settings between a Struts dyna form and XGateConfig. For
 * each of six terminal types there is an SSL on/off flag and a maximum message page size. The form
 * keeps the flags as "yes" or "no" through the private toString and toBoolean helpers, and the
 * sizes as text. validate allows a size to be blank or zero and above, and saveXgateValues turns
 * the text into ints before persisting the config. The form's pda fields map to TerminalType.PALM
 * throughout.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.TerminalType;
import jp.co.pellarex.xgate.XGateConfig;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorForm;

public class TerminalXgateValues extends XgateValues {
    /**
     * The defaults leave SSL off for every terminal type.
     */
    private static final String SSL_IMODE = "no";
    private static final String SSL_JSKY = "no";
    private static final String SSL_WML = "no";
    private static final String SSL_PDA = "no";
    private static final String SSL_PC = "no";
    private static final String SSL_WILLCOM = "no";
    
    /**
     * The empty defaults show blank size fields, which validate accepts.
     */
    private static final String MAX_SIZE_IMODE = "";
    private static final String MAX_SIZE_JSKY = "";
    private static final String MAX_SIZE_WML = "";
    private static final String MAX_SIZE_PDA = "";
    private static final String MAX_SIZE_PC = "";
    private static final String MAX_SIZE_WILLCOM = "";
    
    /**
     * 初期値を入れる
     */
    public void insertXgateValues(ActionForm actionForm) {
        DynaValidatorForm form = (DynaValidatorForm)actionForm;
        form.set("ssl_imode", SSL_IMODE);
        form.set("ssl_jsky", SSL_JSKY);
        form.set("ssl_wml", SSL_WML);
        form.set("ssl_pda", SSL_PDA);
        form.set("ssl_pc", SSL_PC);
        form.set("ssl_willcom", SSL_WILLCOM);
        form.set("max_size_imode", MAX_SIZE_IMODE);
        form.set("max_size_jsky", MAX_SIZE_JSKY);
        form.set("max_size_wml", MAX_SIZE_WML);
        form.set("max_size_pda", MAX_SIZE_PDA);
        form.set("max_size_pc", MAX_SIZE_PC);
        form.set("max_size_willcom", MAX_SIZE_WILLCOM);
    }

    /**
     * Xgateの設定値をフォームの値をロードする
     */
    public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaValidatorForm form = (DynaValidatorForm)actionForm;
        
        // Each config boolean becomes the "yes" or "no" text that the form's radio-style fields
        // hold.
        form.set("ssl_imode", toString(conf.isUseSSL(TerminalType.IMODE)));
        form.set("ssl_jsky", toString(conf.isUseSSL(TerminalType.JSKY)));
        form.set("ssl_wml", toString(conf.isUseSSL(TerminalType.WML)));
        form.set("ssl_pda", toString(conf.isUseSSL(TerminalType.PALM)));
        form.set("ssl_pc", toString(conf.isUseSSL(TerminalType.PC)));
        form.set("ssl_willcom", toString(conf.isUseSSL(TerminalType.WILLCOM)));
        // Sizes are read as ints and shown as decimal strings, so a stored 0 appears as "0" rather
        // than blank.
        form.set("max_size_imode", new Integer(conf.getMaxMessagePageSize(TerminalType.IMODE)).toString());
        form.set("max_size_jsky", new Integer(conf.getMaxMessagePageSize(TerminalType.JSKY)).toString());
        form.set("max_size_wml", new Integer(conf.getMaxMessagePageSize(TerminalType.WML)).toString());
        form.set("max_size_pda", new Integer(conf.getMaxMessagePageSize(TerminalType.PALM)).toString());
        form.set("max_size_pc", new Integer(conf.getMaxMessagePageSize(TerminalType.PC)).toString());
        form.set("max_size_willcom", new Integer(conf.getMaxMessagePageSize(TerminalType.WILLCOM)).toString());
    }

    /**
     * Xgateに設定値を保存する
     */
    public void saveXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaValidatorForm form = (DynaValidatorForm)actionForm;
        // Each flag goes through toBoolean, so only the exact text "yes" turns SSL on.
        conf.setIsUseSSL(TerminalType.IMODE, toBoolean((String)form.get("ssl_imode")));
        conf.setIsUseSSL(TerminalType.WML, toBoolean((String)form.get("ssl_wml")));
        conf.setIsUseSSL(TerminalType.JSKY, toBoolean((String)form.get("ssl_jsky")));
        conf.setIsUseSSL(TerminalType.PALM, toBoolean((String)form.get("ssl_pda")));
        conf.setIsUseSSL(TerminalType.PC, toBoolean((String)form.get("ssl_pc")));
        conf.setIsUseSSL(TerminalType.WILLCOM, toBoolean((String)form.get("ssl_willcom")));

        if (((String)form.get("max_size_imode")).equals(""))    form.set("max_size_imode", "");
        if (((String)form.get("max_size_jsky")).equals(""))     form.set("max_size_jsky", "");
        if (((String)form.get("max_size_wml")).equals(""))      form.set("max_size_wml", "");
        if (((String)form.get("max_size_pda")).equals(""))      form.set("max_size_pda", "");
        if (((String)form.get("max_size_pc")).equals(""))       form.set("max_size_pc", "");
        if (((String)form.get("max_size_willcom")).equals(""))  form.set("max_size_willcom", "");

        // 空白や数値でない値は 0 として保存する
        conf.setMaxMessagePageSize(TerminalType.IMODE, Text.parseInt((String)form.get("max_size_imode"), 0));
        conf.setMaxMessagePageSize(TerminalType.JSKY, Text.parseInt((String)form.get("max_size_jsky"), 0));
        conf.setMaxMessagePageSize(TerminalType.WML, Text.parseInt((String)form.get("max_size_wml"), 0));
        conf.setMaxMessagePageSize(TerminalType.PALM, Text.parseInt((String)form.get("max_size_pda"), 0));
        conf.setMaxMessagePageSize(TerminalType.PC, Text.parseInt((String)form.get("max_size_pc"), 0));
        conf.setMaxMessagePageSize(TerminalType.WILLCOM, Text.parseInt((String)form.get("max_size_willcom"), 0));

        // The config is written to the servlet context only after every value has been set. An
        // IOException is rethrown unchecked so that the caller sees the save fail.
        try {
            conf.save(servlet.getServletContext());
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }


    /**
     * Gives the inverse of toBoolean: true gives "yes" and false gives "no".
     */
    private String toString(boolean flag) {
        if (flag) {
            return "yes";
        }
        return "no";
    }

    /**
     * The match is case-sensitive, so "Yes", "on" or "true" all give false.
     */
    private boolean toBoolean(String flag) {
        if (flag.equals("yes")) {
            return true;
        }
        return false;
    }

    /**
     * Checks all six size fields with the blank-or-zero-and-above rule and adds one error per bad
     * field, keyed by the field name. It returns null when nothing fails. For example, "" and
     * "512" pass, while "-1" and "1k" fail.
     */
    public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
        ActionErrors errors = new ActionErrors();
        DynaValidatorForm form = (DynaValidatorForm)actionFrom;
        
        String[] fields = new String[] {"max_size_imode", "max_size_jsky", "max_size_wml", "max_size_pda", "max_size_pc", "max_size_willcom"};
        for (int n = 0; n < fields.length; n++) {
            if (!isNullOrGreaterThan(((String)form.get(fields[n])), 0)) {
                errors.add(fields[n], new ActionMessage("errors.bad_field_simple.number"));
            }
        }
        if (errors.isEmpty()) {
            return null;
        }
        return errors;
    }
}
