/*
 * Copies the recent-mail notice settings between a Struts dyna form and the shared XGateConfig.
 * insertXgateValues fills in defaults, and loadXgateValues copies the config into the form.
 * validate checks the interval, and saveXgateValues writes the values back and persists the
 * config. In the form the flag is held as the text "yes" or "no", and the interval as a decimal
 * string.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorForm;

public class NoticeXgateValues extends XgateValues {
    private static final String USE_NOTICE = "no";
    private static final int INTERVAL = 20;

    /**
     * 初期値を入れる
     */
    public void insertXgateValues(ActionForm actionForm) {
        DynaValidatorForm form = (DynaValidatorForm)actionForm;
        // The defaults leave the notice off and set the interval to 20.
        form.set("isUse", USE_NOTICE);
        form.set("interval", Integer.toString(INTERVAL));
    }

    /**
     * Xgateの設定値をロードする
     */
    public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        XGateResourceManager mgr = XGateResourceManager.getInstance(servlet);
        DynaValidatorForm form = (DynaValidatorForm)actionForm;
        form.set("isUse", conf.getBoolean("option_recentmail_use", false) ? "yes" : "no");
        // The file path is shown in the form only, because saveXgateValues never writes a filename
        // back.
        form.set("filename", mgr.getNoticeMessageTextFilePath());
        form.set("interval", Integer.toString(conf.getNotificationIntervalMin()));
    }

    /**
     * Xgateに設定値を保存する
     */
    public void saveXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaValidatorForm form = (DynaValidatorForm)actionForm;
        conf.put("option_recentmail_use", (String)form.get("isUse"));
        // Integer.parseInt throws on non-integer text, so validate has to pass before this method
        // is called.
        conf.setNotificationIntervalMin(Integer.parseInt((String)form.get("interval")));

        try {
            conf.save(servlet.getServletContext());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
    }
    
    /**
     * validation
     */
    public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
        String[] intFieldNames = {"interval"};
        // The interval must be at least 10 and has no practical upper limit, so "9" or "ten" adds
        // an error keyed "interval".
        int[][] intFieldErrorRanges = {{10, Integer.MAX_VALUE}};
        ActionErrors errors = new ActionErrors();
        
        DynaValidatorForm form = (DynaValidatorForm)actionFrom;
        for (int n = 0; n < intFieldNames.length; n++) {
            if (!isInRange(form.get(intFieldNames[n]).toString(), intFieldErrorRanges[n][0], intFieldErrorRanges[n][1])) {
                errors.add(intFieldNames[n], new ActionMessage("errors.bad_field_simple.number"));
            }
        }
        
        // Returning null rather than an empty ActionErrors tells the caller that the input is
        // valid.
        if (errors.isEmpty()) {
            return null;
        } else {
            return errors;
        }
    }
}
