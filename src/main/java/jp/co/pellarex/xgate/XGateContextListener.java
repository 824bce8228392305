/*
 * On web application start-up, initialises the resource manager from the servlet context, loads
 * the XGate configuration from the path it reports, and publishes the loaded XGateConfig as the
 * servlet context attribute xgate_config for later use; shutdown does nothing.
 */
package jp.co.pellarex.xgate;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * コンテキストの初期化処理のみ実装する
 */
public class XGateContextListener implements ServletContextListener {

    /**
     * Servletコンテキストの初期化処理を実装する
     *
     * @param sce
     */
    public void contextInitialized(ServletContextEvent sce) {

        /*
         * 環境変数の初期化
         */
        XGateResourceManager resourceManager = new XGateResourceManager();
        resourceManager.init(sce.getServletContext());

        /*
         * 設定情報のGET
         */
        XGateConfig conf = new XGateConfig();
        conf.loadProperties(resourceManager.getXGateConfPath());

        /*
         * バインド処理
         */
        sce.getServletContext().setAttribute("xgate_config", conf);

    }

    /**
     * Servletコンテキストの終了処理を実装する
     *
     * @param sce
     */
    public void contextDestroyed(ServletContextEvent sce) {
    }

}
