/*
 * Maps the group-feature settings between a DynaValidatorForm and XGateConfig. The form's entry
 * field chooses between an LDAP and a file source. loadXgateValues derives entry from the stored
 * group_filepath and saveXgateValues turns it back into that key, while validate rejects an LDAP
 * source when LDAP itself is switched off.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.validator.DynaValidatorForm;

public class GroupXgateValues extends XgateValues{

    private static final String USE_GROUP = "no";
    private static final String ENTRY_TYPE = "ldap";
    private static final String SEARCH_RDN = "";
    private static final String ENTRY_RDN = "uid";

    public void insertXgateValues(ActionForm actionForm) {
        DynaValidatorForm form = (DynaValidatorForm) actionForm;
        form.set("isUse", USE_GROUP);
        form.set("entry", ENTRY_TYPE);
        form.set("ldapdn", SEARCH_RDN);
        form.set("entryname", ENTRY_RDN);
    }

    public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        XGateResourceManager mgr = XGateResourceManager.getInstance(servlet);
        DynaValidatorForm form = (DynaValidatorForm) actionForm;
        form.set("isUse", conf.getBoolean("option_group_use", false)?"yes":"no");

        // The path becomes "" when Text.isEmpty reports it empty, so startsWith can run on it. A
        // value beginning with "ldap", such as "ldap-group", yields entry "ldap", and anything
        // else, empty included, yields "file".
        String filename = conf.get("group_filepath");
        if (Text.isEmpty(filename)) filename = "";
        form.set("entry", filename.startsWith(ENTRY_TYPE) ? ENTRY_TYPE : "file");

        // filename is shown only; saveXgateValues does not write it back.
        form.set("filename", mgr.getGroupFilePath());
        form.set("ldapdn", conf.get("group_searchbase"));
        form.set("entryname", conf.get("group_entryname"));
    }

    public void saveXgateValues(ActionForm actionForm, HttpServlet servlet){
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaValidatorForm form = (DynaValidatorForm) actionForm;

        //保存
        conf.put("option_group_use", (String)form.get("isUse"));
        // Choosing file clears group_filepath and any other choice stores "ldap", which the
        // startsWith test in loadXgateValues reads back as the same choice.
        if (form.get("entry").toString().equals("file"))
            conf.put("group_filepath", "");
        else
            conf.put("group_filepath", ENTRY_TYPE);
        conf.put("group_searchbase", form.get("ldapdn").toString());
        conf.put("group_entryname", form.get("entryname").toString());
        try{
            conf.save(servlet.getServletContext());
        }
        catch(IOException ioe){
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
    }

    public ActionErrors validate(ActionForm actionForm, HttpServlet servlet) {
        ActionErrors errors = new ActionErrors();
        DynaActionForm form = (DynaActionForm) actionForm;
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        // Fails only when groups are on, their source is LDAP and option_ldap_use is false. The
        // message goes under the empty property key and is returned at once; otherwise null means
        // valid.
        if( form.get("isUse").toString().equals("yes")
            && form.get("entry").toString().equals(ENTRY_TYPE)
            && !conf.getBoolean("option_ldap_use", false)) {
            errors.add("", new ActionError("errors.configsetup.bad_ldapgroup"));
            return errors;
        }
        return null;
    }
}
