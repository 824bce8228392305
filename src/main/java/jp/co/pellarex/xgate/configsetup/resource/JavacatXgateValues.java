/*
 * Handles the on/off switch and the maximum conversion size stored under the javacat keys, moving
 * them between a DynaActionForm and XGateConfig. Load reads the size through a JavacatConfig built
 * from the configuration. Save writes the form string straight to javacat_convertsize and then
 * persists the configuration.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.xgate.JavacatConfig;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.DynaActionForm;

public class JavacatXgateValues extends XgateValues{

    private static final String USE_OFFICE = "yes";

    public void insertXgateValues(ActionForm actionForm) {
        System.out.println("insertXgateValues starts");
        DynaActionForm form = (DynaActionForm) actionForm;
        form.set("isUse", USE_OFFICE);
        // The default conversion size of 300 is stored as text, like every other form value.
        form.set("convertfilesize", Integer.toString(300));
    }

    public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
        XGateConfig conf =  XGateConfig.getInstanse(servlet);
        XGateResourceManager mgr = XGateResourceManager.getInstance(servlet);
        DynaActionForm form = (DynaActionForm) actionForm;
        form.set("isUse", conf.getBoolean("option_javacat_use", false)?"yes":"no");
        form.set("extramimetype", mgr.getMimeTypePath());
        JavacatConfig jconf = JavacatConfig.getInstanse(conf);
        form.set("convertfilesize", Integer.toString(jconf.getMaxConvertSize()));
    }

    public void saveXgateValues(ActionForm actionForm, HttpServlet servlet){
        XGateConfig conf = XGateConfig.getInstanse(servlet);
        DynaActionForm form = (DynaActionForm) actionForm;

        //保存
        conf.put("option_javacat_use", (String)form.get("isUse"));
        String size = (String)form.get("convertfilesize");
        conf.put("javacat_convertsize", size);

        try{
            conf.save(servlet.getServletContext());
        }catch(IOException ioe){
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Checks convertfilesize in steps: empty text gives errors.no_empty_item, an int below 10
     * gives errors.bad_field_short.number, and a parse failure is sorted out in the catch block.
     * Returns null when no error was added.
     */
    public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
        String[] intFieldNames = { "convertfilesize"
                };
        int [][] intFieldErrorRanges = { { 10, Integer.MAX_VALUE }
                                  };


        ActionErrors errors = new ActionErrors();
        DynaActionForm form = (DynaActionForm)actionFrom;
        try{
            if (form.get(intFieldNames[0]).toString().length() == 0) errors.add(intFieldNames[0],new ActionError("errors.no_empty_item"));
            else if(Integer.parseInt(form.get(intFieldNames[0]).toString()) < (intFieldErrorRanges[0][0])){
                errors.add(intFieldNames[0],new ActionError("errors.bad_field_short.number"));
            }
        }catch(Exception e){
            // A value that fails Integer.parseInt but parses as a long is reported as too large,
            // for example "3000000000". Text that is not a number at all, such as "12a", falls
            // through to the generic number error.
            try{
                Long.parseLong(form.get(intFieldNames[0]).toString());
                errors.add(intFieldNames[0],new ActionError("errors.bad_field_large.number"));
            }catch(Exception f){
                errors.add(intFieldNames[0],new ActionError("errors.bad_field_simple.number"));
            }
        }

        if (errors.isEmpty())
            return null;
        else
            return errors;
    }
}
