/*
 * Forms the base for the per-screen converters between a Struts form and the XGate configuration.
 * It declares the insert, load, save and validate steps that each subclass implements, and it
 * supplies package-private numeric checks for their validate methods. Each check takes the form's
 * text value, rejects anything that GenericValidator does not accept as an int, and then compares
 * it with the bounds.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import javax.servlet.http.HttpServlet;

import org.apache.commons.validator.GenericValidator;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

/**
 * DynaActionFormと設定ファイルXgateのXMLファイルとの間の変換を行う
 */
public abstract class XgateValues {
    
    /**画面を初期状態にする。必要な箇所で呼び出す事*/
    public abstract void insertXgateValues(ActionForm actionForm);
    
    /**フォームにXgateの設定値を読み込むメソッド*/
    public abstract void loadXgateValues(ActionForm actionForm, HttpServlet servlet);

    /**設定値をXgateに保存するメソッド*/
    public abstract void saveXgateValues(ActionForm actionForm, HttpServlet servlet);

    /**入力値チェック*/
    public abstract ActionErrors validate(ActionForm actionFrom, HttpServlet servlet);


    /**
     * Both bounds are inclusive. With a minimum of 10, "10" passes and "9" fails, and non-integer
     * text such as "abc" or "" fails.
     */
    boolean isInRange(String param, int min, int max) {
        if (!GenericValidator.isInt(param)) {
            return false;
        }
        int val = Integer.parseInt(param);
        if (!GenericValidator.isInRange(val, min, max)) {
            return false;
        }
        return true;
    }

    /**
     * Values equal to min are accepted, so with a minimum of 0, "0" passes and "-1" fails.
     */
    boolean isGreaterThan(String param, int min) {
        if (!GenericValidator.isInt(param)) {
            return false;
        }
        int val = Integer.parseInt(param);
        if (val >= min) {
            return true;
        }
        return false;
    }

    /**
     * A null or empty value counts as valid so that optional fields can be left blank. Otherwise
     * the same inclusive lower-bound check as in isGreaterThan applies.
     */
    boolean isNullOrGreaterThan(String param, int min) {
        if ((param == null) || (param.length() == 0)) {
            return true;
        }
        if (!GenericValidator.isInt(param)) {
            return false;
        }
        int val = Integer.parseInt(param);
        if (val >= min) {
            return true;
        }
        return false;
    }
}
