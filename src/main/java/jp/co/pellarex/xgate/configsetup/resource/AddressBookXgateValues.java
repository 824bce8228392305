/*
 * Maps address book settings between a Struts dynamic form and string keys in XGateConfig: whether
 * the book is used, the public LDAP search, and where personal entries are kept. insertXgateValues
 * fills the form with built-in defaults. loadXgateValues reads the config keys plus several file
 * paths from XGateResourceManager. validate checks the two count fields, and saveXgateValues
 * writes the editable fields back under the same keys and saves the config to disk. Form values
 * are strings throughout; on/off settings travel as "yes"/"no" or as "1"/"0", depending on the
 * field.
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

public class AddressBookXgateValues extends XgateValues {
  /**
   * Default cap on personal entries, placed in personalMaxCount as text.
   */
  private static final String PERSONAL_MAX_ENTRY = "200";
  /**
   * true selects "1" for personalSaveTo, the same value loadXgateValues produces when
   * personal_address_ldap is on.
   */
  private static final boolean PERSONAL_ENTRY_TYPE = true;
  private static final String PERSONAL_LDAP_URL = "";
  private static final String PERSONAL_SEARCH_RDN = "";
  private static final String PERSONAL_MANAGER_DN = "";
  private static final String PERSONAL_PASSWORD = "";
  private static final String PERSONAL_USER_ENTRY_RDN = "ou";
  private static final String PERSONAL_ADDRESS_ENTRY_RDN = "uid";
  private static final String USE_ADDRESS_BOOK = "no";
  
  private static final String PUBLIC_LDAP_URL = "";
  private static final String PUBLIC_SEARCH_RDN = "";
  private static final String PUBLIC_DISPLAY_COUNT = "35";
  private static final String PUBLIC_SEARCH_ATTR_NAME = "cn";
  private static final String PUBLIC_SEARCH_ATTR_MAIL = "mail";

    
  public void insertXgateValues(ActionForm actionForm) {
    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    myForm.set("personalMaxCount", PERSONAL_MAX_ENTRY);
    // personalSaveTo uses "1"/"0", unlike the "yes"/"no" of isUse; saveXgateValues converts it
    // back to "yes"/"no" for the config.
    myForm.set("personalSaveTo", PERSONAL_ENTRY_TYPE ? "1" : "0");
    myForm.set("personalUrl", PERSONAL_LDAP_URL);
    myForm.set("personalDn", PERSONAL_SEARCH_RDN);
    myForm.set("personalManager", PERSONAL_MANAGER_DN);
    myForm.set("personalPassword", PERSONAL_PASSWORD);
    myForm.set("personalRdn", PERSONAL_USER_ENTRY_RDN);
    myForm.set("personalAddrRdn", PERSONAL_ADDRESS_ENTRY_RDN);

    myForm.set("isUse", USE_ADDRESS_BOOK);

    myForm.set("publicUrl", PUBLIC_LDAP_URL);
    myForm.set("publicDn", PUBLIC_SEARCH_RDN);
    myForm.set("publicShowCount", PUBLIC_DISPLAY_COUNT);
    myForm.set("publicCn", PUBLIC_SEARCH_ATTR_NAME);
    myForm.set("publicMail", PUBLIC_SEARCH_ATTR_MAIL);
  }
    
  public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
    XGateConfig conf = XGateConfig.getInstanse(servlet.getServletContext());
    XGateResourceManager mgr = XGateResourceManager.getInstance(servlet);
    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    
    // false is passed as the fallback to getBoolean, and the result is turned into the form's
    // "yes"/"no" text.
    myForm.set("isUse", conf.getBoolean("option_address_use", false)
               ? "yes" : "no");
    myForm.set("publicUrl", conf.get("ldap_address_url"));
    myForm.set("publicDn", conf.get("ldap_address_searchbase"));
    myForm.set("publicShowCount", conf.get("ldap_search_limit"));
    myForm.set("publicCn", conf.get("ldap_search_cn"));
    myForm.set("publicMail", conf.get("ldap_search_mail"));

    myForm.set("personalMaxCount", conf.get("address_max"));
    myForm.set("personalSaveTo", conf.getBoolean("personal_address_ldap",
                                                 false) ? "1" : "0");
    // personalDirPath, personalEntryPath, personalAddrAttribute and personalAddrEntry come from
    // XGateResourceManager paths. insertXgateValues does not set them and saveXgateValues does not
    // write them, so they travel only from the server into the form.
    myForm.set("personalDirPath", mgr.getAddressbookDir());
    myForm.set("personalUrl", conf.get("personal_address_ldapurl"));
    myForm.set("personalDn", conf.get("personal_address_ldapsearchbase"));
    myForm.set("personalManager", conf.get("personal_address_ldapmanager"));
    myForm.set("personalPassword",
               conf.get("personal_address_ldappassword"));
    myForm.set("personalRdn", conf.get("personal_address_ldapusername"));
    myForm.set("personalEntryPath", mgr.getPersonalAddressbookLdapUserTableFilePath());
    myForm.set("personalAddrAttribute", mgr.getPersonalAddressbookLdapMapFilePath());
    myForm.set("personalAddrRdn", conf.get("personal_address_ldapname"));
    myForm.set("personalAddrEntry", mgr.getPersonalAddressbookLdapTableFilePath());
  }
  
  public void saveXgateValues(ActionForm actionForm, HttpServlet servlet) {
    XGateConfig conf = XGateConfig.getInstanse(servlet);
    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    // isUse is stored exactly as the form text, with no conversion.
    conf.put("option_address_use", (String)myForm.get("isUse"));
    conf.put("ldap_address_url", (String)myForm.get("publicUrl"));
    conf.put("ldap_address_searchbase", (String)myForm.get("publicDn"));
    conf.put("ldap_search_limit", (String)myForm.get("publicShowCount"));
    conf.put("ldap_search_cn", (String)myForm.get("publicCn"));
    conf.put("ldap_search_mail", (String)myForm.get("publicMail"));

    conf.put("address_max", (String)myForm.get("personalMaxCount"));
    conf.put("personal_address_ldapurl", (String)myForm.get("personalUrl"));
    conf.put("personal_address_ldapsearchbase",
             (String)myForm.get("personalDn"));
    conf.put("personal_address_ldapmanager",
             (String)myForm.get("personalManager"));
    conf.put("personal_address_ldappassword",
             (String)myForm.get("personalPassword"));
    conf.put("personal_address_ldapusername",
             (String)myForm.get("personalRdn"));
    conf.put("personal_address_ldapname", 
             (String)myForm.get("personalAddrRdn"));
    // Any personalSaveTo other than "0" is stored as "yes": "1" gives "yes", "0" gives "no", and
    // an unexpected "2" also gives "yes".
    conf.put("personal_address_ldap",
             "0".equals((String)myForm.get("personalSaveTo")) ? "no" : "yes");
    try {
      conf.save(servlet.getServletContext());
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new RuntimeException(ioe);
    }
  } 
  
  public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
    ActionErrors errors = new ActionErrors();
    DynaValidatorForm myForm = (DynaValidatorForm)actionFrom;

    // Only these two numeric fields are checked; a failing one gets an error keyed by its own
    // name.
    String fields[] = new String[] {
      "publicShowCount", "personalMaxCount",
    };
    for(int n=0; n<fields.length; n++) {
      // Each value goes to the inherited isNullOrGreaterThan with a lower bound of 0.
      if (!isNullOrGreaterThan(((String)myForm.get(fields[n])).toString(),
                               0)) {
        errors.add(fields[n],
                   new ActionMessage("errors.bad_field_simple.number"));
      }
    }
    // null tells Struts there were no errors.
    if (errors.isEmpty()) return null;

    return errors;
  }
}
