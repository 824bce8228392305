/*
 * Moves the per-account alias and filter limits between a Struts dynamic form and the shared
 * XGateConfig. insertXgateValues fills the form with fixed defaults, and loadXgateValues copies
 * the stored integers into it as strings. validate checks both strings, and saveXgateValues parses
 * them back into the config and writes it to disk.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateConfig;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorForm;

public class AccountBasicXgateValues extends XgateValues {
  /**
   * Defaults are kept as strings because the form fields hold text.
   */
  private static final String NUM_OF_ALIAS = "3"; 
  private static final String NUM_OF_FILTER = "3";
  private static final String LOCALE = "ja";
  
  public void insertXgateValues(ActionForm actionForm) {
    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    myForm.set("maxAliasNumber", NUM_OF_ALIAS);
    myForm.set("maxFilterNumber", NUM_OF_FILTER);
  }
    
  public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
    XGateConfig conf = XGateConfig.getInstanse(servlet.getServletContext());
    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    // The config holds ints, so each is turned into text; a stored 7 becomes "7".
    myForm.set("maxAliasNumber", Integer.toString(conf.getMaxAlias()));
    myForm.set("maxFilterNumber", Integer.toString(conf.getMaxFilter()));
  }
  
  public void saveXgateValues(ActionForm actionForm, HttpServlet servlet) {
    XGateConfig conf = XGateConfig.getInstanse(servlet);
    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    // The second argument to Text.parseInt is 5 here and 3 for the filter limit on the next line.
    conf.setMaxAlias(Text.parseInt((String)myForm.get("maxAliasNumber"), 5));
    conf.setMaxFilter(Text.parseInt((String)myForm.get("maxFilterNumber"), 3));
    try {
      // An IOException from save is printed and then rethrown inside a RuntimeException, so
      // callers need not declare it.
      conf.save(servlet.getServletContext());
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new RuntimeException(ioe);
    }
  } 
  
 public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
    ActionErrors errors = new ActionErrors();
    DynaValidatorForm myForm = (DynaValidatorForm)actionFrom;
    
    // Both limits go through the inherited isInRange with bounds 0 and 20, and each failing field
    // gets its own error keyed by its field name.
    if(!isInRange((String)myForm.get("maxAliasNumber"), 0, 20)) {     
      errors.add("maxAliasNumber",
                 new ActionMessage("errors.bad_field_simple.number"));
    }
    
    if(!isInRange((String)myForm.get("maxFilterNumber"), 0, 20)) {     
      errors.add("maxFilterNumber",
                 new ActionMessage("errors.bad_field_simple.number"));
    }
    
    // Returning null instead of an empty ActionErrors tells Struts the form passed.
    if(errors.isEmpty()) return null;
    
    return errors;
  }
}
