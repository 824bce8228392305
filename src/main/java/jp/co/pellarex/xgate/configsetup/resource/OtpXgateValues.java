/*
 * Moves the RADIUS one-time-password settings between a Struts dyna form and XGateConfig. These
 * are up to five RADIUS hosts stored as radius_host0 to radius_host4, the option_radius_use flag,
 * otplength, and access_only_otp, which the form holds as allowNoOtpAccess. Loading splits each
 * host entry through RadiusHost into the host, port and password fields. Saving rebuilds the
 * entries from the non-empty host rows and persists the config, and validate checks the ports and
 * the length.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.util.RadiusHost;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.validator.DynaValidatorForm;

public class OtpXgateValues extends XgateValues {
    private static final String IS_USE = "no";
    /**
     * The default OTP length is 9, and both yes/no options default to "no".
     */
    private static final Integer OTP_LENGTH = new Integer("9");
    private static final String ALLOW_NO_OTP_ACCESS = "no";
    
    /**
     * 初期値を入れる
     */
    public void insertXgateValues(ActionForm actionForm) {
        DynaActionForm form = (DynaActionForm)actionForm;
        form.set("isUse", IS_USE);
        form.set("otpLength", OTP_LENGTH);
        form.set("allowNoOtpAccess", ALLOW_NO_OTP_ACCESS);
    }

    /**
     * Xgateの設定値をフォームの値をロードする
     */
    public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaActionForm form = (DynaActionForm)actionForm;
        //"radius_host0=10.0.1.15,1812,secret  ex:setup.xml解析後
        for (int n = 0; n < 5; n++) {
            String text = conf.get(new StringBuffer("radius_host").append(n).toString());
            if (text == null) {
                break;
            }
            RadiusHost host = new RadiusHost(text);
            form.set(new StringBuffer("host").append(n).toString(), host.getHostName());
            form.set(new StringBuffer("port").append(n).toString(), new Integer(host.getPort()));
            form.set(new StringBuffer("password").append(n).toString(), host.getPassword());
        }
        form.set("isUse", conf.getBoolean("option_radius_use", false) ? "yes" : "no");
        int len = 0;
        // A missing or non-numeric otplength falls back to 0 instead of failing the load.
        try {
            len = Integer.parseInt(conf.get("otplength"));
        } catch (Exception e) {
            len = 0;
        }
        form.set("otpLength", new Integer(len));
        
        form.set("allowNoOtpAccess", conf.getBoolean("access_only_otp", false) ? "yes" : "no");
    }


    /**
     * Xgateに設定値を保存する
     */
    public void saveXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaActionForm form = (DynaActionForm)actionForm;
        // All five keys are cleared first so that entries from an earlier, longer list do not
        // survive. For example, saving one host where three were stored leaves no radius_host1 or
        // radius_host2.
        conf.remove("radius_host0");
        conf.remove("radius_host1");
        conf.remove("radius_host2");
        conf.remove("radius_host3");
        conf.remove("radius_host4");

        // hostNo advances only for filled rows, which closes up any gaps, so a lone host entered
        // in row 2 is stored as radius_host0.
        int hostNo = 0;
        for (int n = 0; n < 5; n++) {
            String hostname = form.get(new StringBuffer("host").append(n).toString()).toString();
            // A blank host name skips the whole row, and its port and password are ignored.
            if (hostname.length() > 0) {
                Integer port = (Integer)form.get(new StringBuffer("port").append(n).toString());
                String password = form.get(new StringBuffer("password").append(n).toString()).toString();
                RadiusHost host = new RadiusHost(hostname, port.intValue(), password);
                conf.put(new StringBuffer("radius_host").append(hostNo++).toString(), null, host.toString());
            }
        }

        conf.put("option_radius_use", null, (String)form.get("isUse"));
        conf.put("otplength", null, ((Integer)form.get("otpLength")).toString());
        conf.put("access_only_otp", null, (String)form.get("allowNoOtpAccess"));
                

        try {
            conf.save(servlet.getServletContext());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
    }


    /**
     * 入力値チェック
     */
    public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
        ActionErrors errors = new ActionErrors();
        DynaValidatorForm form = (DynaValidatorForm)actionFrom;

        // Each port and the OTP length must be zero or above, so a value of -1 adds an error keyed
        // by that field's name.
        String[] fields = { "port0", "port1", "port2", "port3", "port4", "otpLength" };
        for (int n = 0; n < fields.length; n++) {
            if (!isNullOrGreaterThan((((Integer)form.get(fields[n])).toString()), 0)) {
                errors.add(fields[n], new ActionMessage("errors.bad_field_simple.number"));
            }
        }
        if (errors.isEmpty()) {
            return null;
        }
        return errors;
    }
}
