/*
 * Builds a GateWriter for each request and configures it from the shared XGate instance's
 * configuration, resources and option service. getInstance obtains the writer and lets initWriter
 * apply terminal-specific settings keyed by the terminal string. It then adds request-specific
 * values: the request URI, the context-plus-servlet path tag and, when present, the subscriber ID.
 */
package jp.co.pellarex.xgate;

import javax.servlet.http.HttpServletRequest;

public class XGateWriterFactory {
    XGate xgate;

    public XGateWriterFactory(XGate xgate) {
        this.xgate = xgate;
    }


    public GateWriter getInstance(XGateContext xgContext, HttpServletRequest req) {
        GateWriter gw = GateWriter.getInstance(xgContext, xgate.conf());
        // The terminal string selects both the template subdirectory and the per-terminal
        // configuration values read in initWriter.
        initWriter(gw, XGateConfig.getTerminalString(xgContext));

        gw._servlet = req.getRequestURI();
        // For context path "/xgate" and servlet path "/gate" the tag becomes "/xgate/gate".
        gw.addDefaultTag("%%xgate_path%%", new StringBuffer(String.valueOf( req.getContextPath())).append(req.getServletPath()).toString());

        String subscriber_id = xgContext.getSubID();
        if (subscriber_id != null) {
            gw.setSubscriberID(subscriber_id);
        }
        return gw;
    }

    private void initWriter(GateWriter gw, String sub) {
        gw.setResource(xgate.getResource());
        gw.setTemplatePath(xgate.getResourceManager().getTemplatePath(sub));
        // Must come before the three pre-replace tags below, which choose their text from this
        // flag.
        gw.setIsAuthenticateByDeviceID(xgate.conf().getBoolean("auth_by_deviceid", sub, false));
        // Without device-ID authentication the subscriber number travels in the URL, so the tag
        // expands to the amp separator followed by "subno=##subno##". With device-ID
        // authentication the tag is empty.
        gw.addPreReplaceTag("%%insertsubno%%",
                            (!gw.isAuthenticateByDeviceID()
                                                  ? new StringBuffer(String.valueOf( gw.getAmp())).append("subno=").append("##subno##").toString()
                                                  : ""));
        gw.addPreReplaceTag("%%subno_name%%",
                            (!gw.isAuthenticateByDeviceID()
                                                  ? "subno"
                                                  : "dmy"));
        gw.addPreReplaceTag("%%utn%%",
                            (!gw.isAuthenticateByDeviceID()
                                                  ? ""
                                                  : "utn"));
        
        int max_size = xgate.conf().getMaxMessagePageSize(TerminalType.getInstanse(sub));

        gw.setMaxTextLength(max_size);

        //attachment
        gw.setIsShowAttachment(xgate.conf().isShowAttachment());
        if (gw.isShowAttachment()) {
            gw.setWorkDirectory(xgate.getResourceManager().getWorkDirectory());
        }

      gw.setEnableJavacatOption(xgate.getOptionService().isEnableJavacatOption());
      if (xgate.getOptionService().isEnableJavacatOption()) {
        gw.loadConvertType(xgate.getResourceManager().getMimeTypePath());
        // The configured size is multiplied by 1024, so 500 becomes 512000.
        long size = JavacatConfig.getInstanse(xgate.conf()).getMaxConvertSize();
        gw.setMaxConvertLength(size * 1024);
        gw.setJavacatProperties(xgate.getResourceManager().getJavacatProperties());
      }
        // The per-terminal "download_size" defaults to 2000, which gives 2048000 after the
        // multiplication.
        gw.setMaxDownloadSize(xgate.conf().getInteger("download_size", sub, 2000) * 1024);

        gw.setMaxDownloadSizeMobile(xgate.conf().getInteger("download_size_mobile", 0));

      gw.setIsCustomerTBS(xgate.conf().isCustomerTBS());
        
        // link expansion switches
        String data = xgate.conf().get("anchorurl", sub);
        // Because && binds tighter than ||, URL anchoring is on when the customer check passes or
        // when the terminal's "anchorurl" value equals "yes" in any case. The setters run only for
        // true, so the writer's own defaults hold otherwise.
        if (isAnchorURL(xgate.conf())|| data != null && data.equalsIgnoreCase("yes")) {
            gw.setAnchorURL(true);
        }
        if (isAnchorMailAddress(xgate.conf())) {
            gw.setAnchorMailAddress(true);
        }
        if (isAnchorPhone(xgate.conf())) {
            gw.setAnchorPhone(true);
        }
        
        // Both reads use the key "access_only_otp", and the second uses the first's result as its
        // default.
        boolean isAllowDefalult = xgate.conf().getBoolean("access_only_otp",false);
        boolean isAllow = xgate.conf().getBoolean("access_only_otp",isAllowDefalult);
        gw._deterscontext = isAllow;
        
        gw.addDefaultTag("%%product%%",
                        xgate.conf().getApplicationName());

        gw.addDefaultTag("##product##",
                xgate.conf().getApplicationName());
    }

    private boolean isAnchorURL(XGateConfig config){
        return config.isCustomerTokyoGas();

    }
    private boolean isAnchorPhone(XGateConfig config){
        return config.isCustomerTokyoGas();
    }
    private boolean isAnchorMailAddress(XGateConfig config){
        return config.isCustomerTokyoGas();
    }

}
