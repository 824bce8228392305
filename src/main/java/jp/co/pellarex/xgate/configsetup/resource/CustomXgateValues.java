/*
 * Copies a small set of product and login options between a DynaValidatorForm and XGateConfig,
 * some through typed setters and others as raw keyed strings. insertXgateValues sets defaults,
 * loadXgateValues reads the configuration, saveXgateValues writes it back and persists it, and
 * validate accepts everything.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.xgate.XGateConfig;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.validator.DynaValidatorForm;

public class CustomXgateValues extends XgateValues{

    private static final String PASSWD_THROUGH_MODE = "0";
    private static final String PRODUCT_NAME = "xGate";
    private static final String MAIL_EXPUNGE_PROCESS = "0";
    private static final String SEND_AMP = "0";
    private static final String NOT_USE_HEADER = "0";
    private static final String LOGIN_TYPE = "0";
    private static final String PASSWD_CHANGE_WAY = "0";
    private static final String DEBUG_TERMINAL = "0";

    public void insertXgateValues(ActionForm actionForm) {
        DynaValidatorForm form = (DynaValidatorForm) actionForm;
        form.set("isUsePasswordThroughMode", PASSWD_THROUGH_MODE);
        form.set("productName", PRODUCT_NAME);
        form.set("isNoUseHeaderCommand", NOT_USE_HEADER);
        form.set("loginType", LOGIN_TYPE);
        form.set("passwordChangeMode", PASSWD_CHANGE_WAY);
    }

    public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaValidatorForm form = (DynaValidatorForm) actionForm;
        // The boolean keycode-less mode is shown as "1" or "0", and on save only "1" turns it on.
        form.set("isUsePasswordThroughMode",
                  conf.isKeycodeLessMode()?"1":"0");
        // These three keys are read through getInteger with 0 as the second argument but written
        // back as the raw form strings, so saving stores whatever text the form held without a
        // numeric check.
        form.set("isNoUseHeaderCommand", Integer.toString(conf.getInteger("search_header", 0)));
        form.set("productName", conf.getApplicationName());
        form.set("loginType", Integer.toString(conf.getInteger("login_index", 0)));
        form.set("passwordChangeMode", Integer.toString(conf.getInteger("signon_type", 0)));
    }

    public void saveXgateValues(ActionForm actionForm, HttpServlet servlet){
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaValidatorForm form = (DynaValidatorForm) actionForm;

        //保存
        conf.setKeycodeLessMode("1".equals(form.get("isUsePasswordThroughMode")));
        conf.put("search_header", (String)form.get("isNoUseHeaderCommand"));
        conf.setApplicationName((String)form.get("productName"));
        conf.put("login_index", (String)form.get("loginType"));
        conf.put("signon_type", (String)form.get("passwordChangeMode"));

        try{
            conf.save(servlet.getServletContext());
        }catch(IOException ioe){
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
    }

    /**
     * No field checks are made; it always returns null, which callers read as no errors.
     */
    public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
            return null;
        }
}
