/*
 * Transfers LDAP account-lookup settings between an LdapForm and XGateConfig. loadXgateValues
 * reads the connection, search and entry keys and builds a list of search attributes from indexed
 * configuration entries. saveXgateValues writes the plain fields back and stores the password only
 * when one was entered. It then refreshes the indexed search attributes from servlet init
 * parameters and persists the configuration. validate performs no checks and returns null.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.mime.HeaderTextDecoder;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.configsetup.form.LdapForm;
import jp.co.pellarex.xgate.configsetup.util.LdapSearchAttr;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

public class LdapXgateValues extends XgateValues{

    private static final String USE_LDAP = "no";
    private static final String LDAP_URL = "";
    private static final String SEARCH_RDN = "";
    private static final String ENTRY_RDN = "uid";
    private static final String ENTRY_VALUE = "0";
    private static final String DELETE_ENTRY = "no";
    private static final String MANAGER_DN = "";
    private static final String PASSWORD = "";

    public void insertXgateValues(ActionForm actionForm) {
        LdapForm form =
            (LdapForm) actionForm;

        form.setUseLdap(USE_LDAP);
        form.setUrl(LDAP_URL);
        form.setDn(SEARCH_RDN);
        form.setEntryname(ENTRY_RDN);
        // Runs the default through the same Text.parseInt call, with 2 as its second argument,
        // that loadXgateValues uses, so a fresh form and a loaded one hold entryvalue in the same
        // decimal form.
        int entryvalue = Text.parseInt(ENTRY_VALUE, 2);
        form.setEntryvalue(Integer.toString(entryvalue));

        String deleteentry = DELETE_ENTRY;
        if(Text.isEmpty(deleteentry)) deleteentry = DELETE_ENTRY;
        form.setDeleteentry(deleteentry);
        form.setManager(MANAGER_DN);
        form.setPassword(PASSWORD);
    }

    public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {

        XGateConfig conf =  XGateConfig.getInstanse(servlet);
        XGateResourceManager mgr = XGateResourceManager.getInstance(servlet);
        HeaderTextDecoder decoder = new HeaderTextDecoder();
        LdapForm form =
            (LdapForm) actionForm;
        // option_ldap_use is shown as "yes" or "no", the strings saveXgateValues stores back.
        form.setUseLdap(conf.getBoolean("option_ldap_use", false)?"yes":USE_LDAP);
        form.setUrl(conf.get("accountfile_ldap"));
        form.setDn(conf.get("accountsearch"));
        form.setEntryname(conf.get("ldapentryname"));
        // The password is not copied into the form. This matches saveXgateValues, which keeps the
        // stored password when the field comes back empty.
        form.setManager(conf.get("ldapmanager"));
        int entryvalue = Text.parseInt(conf.get("ldapentryvalue"), 2);
        form.setEntryvalue(Integer.toString(entryvalue));

        // A missing or empty deleteentry setting is shown as "no".
        String deleteentry = conf.get("deleteentry");
        if(Text.isEmpty(deleteentry)) deleteentry = DELETE_ENTRY;
        form.setDeleteentry(deleteentry);
        form.setAttributetable(mgr.getLdapMapFilePath());
        form.setEntrytable(mgr.getLdapEntryFilePath());
        // The count comes from getInteger on ldap_search_attr_cnt with 4 as the second argument.
        // Each index i pairs the header-decoded ldap_search_name for i with the raw
        // ldap_search_attr for i, giving LdapSearchAttr entries in index order.
        ArrayList attrs = new ArrayList();
        int searchAttrCnt = conf.getInteger("ldap_search_attr_cnt", 4);
        for (int i=0; i<searchAttrCnt;i++){
            String searchName = decoder.decode(conf.get("ldap_search_name",String.valueOf(i)));
            String searchAttr = conf.get("ldap_search_attr",String.valueOf(i));
            attrs.add(new LdapSearchAttr(searchName, searchAttr));
        }
        form.setAttrs(attrs);

        return;
    }

    public void saveXgateValues(ActionForm actionForm, HttpServlet servlet){

        XGateConfig conf = XGateConfig.getInstanse(servlet);
        LdapForm form =
            (LdapForm) actionForm;

        //保存
        conf.put("option_ldap_use", form.getUseLdap());
        conf.put("accountfile_ldap", form.getUrl());
        conf.put("accountsearch", form.getDn());
        conf.put("ldapentryname", form.getEntryname());
        conf.put("ldapentryvalue", form.getEntryvalue());
        conf.put("deleteentry", form.getDeleteentry());
        conf.put("ldapmanager", form.getManager());
        // An empty password leaves the stored one unchanged. A GeneralSecurityException from
        // setLdapPassword is printed and swallowed, so the other settings are still saved.
        String pass = form.getPassword();
        try{
            if(!Text.isEmpty(pass)) conf.setLdapPassword(pass);
        }catch(GeneralSecurityException gse){
            gse.printStackTrace();
        }
        // Search attributes come from servlet init parameters such as ldapSearchAttr[0].name and
        // ldapSearchAttr[0].attr, not from the form. An index missing either parameter keeps its
        // existing configuration values.
        int searchAttrCnt = conf.getInteger("ldap_search_attr_cnt", 4);
        for (int n=0; n<searchAttrCnt; n++){
            String name = servlet.getInitParameter("ldapSearchAttr["+n+"].name");
            String attr = servlet.getInitParameter("ldapSearchAttr["+n+"].attr");
            if ( (name == null) || (attr == null) ) continue;
            conf.put("ldap_search_name", String.valueOf(n), name);
            conf.put("ldap_search_attr", String.valueOf(n), attr);
        }

        try{
            conf.save(servlet.getServletContext());
        }catch(IOException ioe){
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
    }

    public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
            return null;
        }
}
