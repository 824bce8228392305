/*
 * Validates the registration form and prepares the user for ConfirmAction. After the same carrier
 * and cmd=commit checks, it checks every field and collects all messages into one ActionErrors, so
 * the user sees every problem at once. The mail address is loginid followed by subdomain, and an
 * empty device ID falls back to that address. Valid input becomes a TBSUser stored in the session
 * as "tbsUser", then forwards to "next". Helpers convert form encoding and normalize or check
 * phone numbers.
 */
package jp.co.pellarex.app.tbs.action;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.app.tbs.TBSUser;
import jp.co.pellarex.xgate.util.CarrierCheckBean;
import jp.co.pellarex.xgate.web.WebInputChecker;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

public class EntryAction extends Action {
    
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        DynaActionForm inputForm = (DynaActionForm)form;
        
        CarrierCheckBean carrier = (CarrierCheckBean)request.getSession().getAttribute("carrierCheker");
        if(carrier == null || !carrier.isInitialized()) return mapping.findForward("top");
        
        String command = request.getParameter("cmd");
        if(command == null || !"commit".equals(command))
        {            
            return new ActionForward(mapping.getInput());
        }
                    
        // Errors accumulate across all fields, and the form is returned only after every check has
        // run.
        ActionErrors errors = new ActionErrors();
        
        String fullname = inputForm.get("fullname").toString();
        if(fullname == null || fullname.length() == 0)
            errors.add("fullname", new ActionMessage("msg", "名前が未入力です"+"<br>"));
        
        String userid = inputForm.get("loginid").toString();
        String mailAddress = new StringBuffer(inputForm.get("loginid").toString())
                                .append(inputForm.get("subdomain").toString())
                                .toString();
        if(userid == null || userid.length() == 0) 
            errors.add("loginid", new ActionMessage("msg", "ログインIDが未入力です"+"<br>"));
        else {            
            // Validity is tested on the combined address, not on the bare login ID.
            if(!testMailAddress(mailAddress))            
                errors.add("loginid", new ActionMessage("msg", "ログインIDに不正な文字が含まれています"+"<br>"));
        }
        
        String imapPassword = inputForm.get("imapPassword").toString();
        if(imapPassword == null || imapPassword.length() == 0)
            errors.add("imapPassword", new ActionMessage("msg", "パスワードが未入力です"+"<br>"));
        else
            if(!testPassword(imapPassword))
                errors.add("imapPassword", new ActionMessage("msg", "パスワードに不正な文字が含まれています"+"<br>"));
        
        String keycode = inputForm.get("keycode").toString();
        if(keycode == null || keycode.length() == 0)
            errors.add("keycode", new ActionMessage("msg", "キーコードが未入力です"+"<br>"));
        else
            if(!testPassword(keycode))
                errors.add("keycode", new ActionMessage("msg", "キーコードに不正な文字が含まれています"+"<br>"));
        
        String titleMax = inputForm.get("titleMax").toString();
        if(titleMax == null || titleMax.length() == 0)
            errors.add("titleMax", new ActionMessage("msg", "表示タイトル数を選択してください"+"<br>"));
        
        String subid = inputForm.get("deviceID").toString();
        // After this fallback, subid is empty only when loginid is empty too.
        if(subid.length() == 0) subid = mailAddress;
        
        if(errors.size() > 0)
        {
            this.saveErrors(request, errors);
            return new ActionForward(mapping.getInput());
        }
        
        // The IMAP host is fixed here, the carrier string is turned into a type index, and
        // titleMax is passed as the raw form string.
        TBSUser user = new TBSUser(getCellularType(carrier.getCarrier()),subid, fullname,mailAddress,
                "imap-host.example",imapPassword, keycode,titleMax,
                false);
        request.getSession().setAttribute("tbsUser",user);
        return mapping.findForward("next");
    }
    
    /**
     * Maps AU to 0, DOCOMO to 1, JPHONE to 2, and any other string to 1; the match is
     * case-sensitive.
     */
    private int getCellularType(String type) {
        
        if(type.equals("AU")) return 0;
        if(type.equals("DOCOMO")) return 1;
        if(type.equals("JPHONE")) return 2;
        
        return 1;
    }
    
    /**
     * ISO-8859-1 maps each char below 256 back to one byte, so this recovers the raw request bytes
     * and re-decodes them as MS932, writing the result back into the form.
     */
    String getString(DynaActionForm f, String key) {
        String str;
        try {
            str = (String)f.get(key);
            str = new String(str.getBytes("ISO-8859-1"),"MS932");
            f.set(key,str);
        }catch(UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        return str;
    }
    
    /**
     * Trims, then removes every ')', '(' and '-', but not inner spaces. For example, " (03)
     * 1234-5678 " becomes "03 12345678".
     */
    static String regularizePhonenumber(String phone) {
        phone = phone.trim();
        char removeChars[] = {')', '(', '-'};
        for(int j = 0; j < removeChars.length; j++)
            for(int i = -1; (i = phone.indexOf(removeChars[j])) != -1;)
                phone = (new StringBuffer(phone)).deleteCharAt(i).toString();

        return phone;
    }

    /**
     * Returns true only when every char is an ASCII digit, so an empty string passes and "03
     * 12345678" fails on its space.
     */
    boolean testPhonenumber(String phone) {
        int i = 0;
        do
        {
            if(i >= phone.length())
                break;
            if('0' > phone.charAt(i) || phone.charAt(i) > '9')
            {
                return false;
            }
            i++;
        } while(true);
        return true;
    }

    boolean testMailAddress(String mail) {
        // Inverts WebInputChecker's result, so true means the address is acceptable.
        if(WebInputChecker.isInvalidMailAddress(mail)) {
            return false;
        }
        return true;
    }

    // true when every character is single-byte in the default encoding
    boolean testPassword(String pass) {
        byte b0[] = pass.getBytes();
        // Byte count equals char count only when each char takes one byte in the platform default
        // charset; an empty string passes.
        if(b0.length == pass.length())
            return true;
        return false;
            
    }


}
