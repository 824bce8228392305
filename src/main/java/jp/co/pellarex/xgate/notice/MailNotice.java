/*
 * Reads notification settings in exec and starts a timer thread. The timer runs a MailChecker on
 * its own thread and waits until the checker is parked on its lock. After that, every _time
 * seconds, it notifies the checker if the notification option is enabled. contextDestroyed
 * interrupts both threads and clears the active flag. timerThread is static, so the listener
 * instance reaches the thread that another instance started in exec.
 */
package jp.co.pellarex.xgate.notice;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.OptionManager;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.account.GateAccountManager;

/**
 * 着信通知サービス
 *
 *
 */
public class MailNotice implements ServletContextListener{

    public int _time = 30;  // 秒単位
    public int _delaytime = 0;  // チェック間隔（秒単位 通知数が多い場合の待機など）
    public String _mailfile;
    public boolean _debug = false;  // デバッグトレース

    private GateAccountManager _manager;

    HttpServlet servlet;

    /**
     * Only fills fields from args[1] to args[3] and starts nothing; a missing args[3] is caught,
     * leaving the delay at 0.
     */
    static public void main(String[] args) {
        // 通知メール送信クラス
        MailNotice mailNotice = new MailNotice();

        // メールファイル
        mailNotice._mailfile = args[1];

        // 着信確認間隔
        mailNotice._time = Text.parseInt(args[2], 30);
        try {
            mailNotice._delaytime = Text.parseInt(args[3], 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the servlet so that isEnableNotificationOption can reach its context later.
     */
    public void exec(HttpServlet servlet, XGateResourceManager mailNotice)
        throws ServletException 
    {
        // サーブレットインスタンス保存
        this.servlet = servlet;

        // コンフィグファイル
        XGateConfig conf = XGateConfig.getInstanse(
                                                   servlet.getServletContext());
        _manager = GateAccountManager.createInstance(servlet.getServletContext());

        // メールファイル
         _mailfile = mailNotice.getNoticeMessageTextFilePath();
        // 着信確認間隔((分)→秒に修正)
        _time = conf.getNotificationIntervalMin() * 60;
        // チェック間隔
        _delaytime = conf.getInteger("notice_delay", 0);
        // デバッグ
        _debug = conf.isDebug();

        // Started last, after every field the timer reads has been set.
        timerThread = new TimerThread();
        timerThread.start();
    }

    /**
     * Read on every pass, so toggling the option from the admin menu takes effect without a
     * restart.
     */
    boolean isEnableNotificationOption () {
    	// 通知オプションが有効になっているかの判定
    	return OptionManager.createInstance(servlet.getServletContext()).isEnableNotificationOption();
    }

    static TimerThread timerThread;
    class TimerThread extends Thread {

        Thread checkerThread;

        public void run() {
            // メール送信処理クラス
            MailChecker cheker = new MailChecker(_manager, _mailfile);
            cheker.setSubject("着信通知");
            cheker.setDelayTime(_delaytime);
            cheker._debug = _debug;

            checkerThread = new Thread(cheker);
            checkerThread.start();

            // Polls once a second until the checker reaches wait; otherwise the first notify could
            // be lost.
            while (isActive() && !cheker._isWait) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    return;
                }
            }

            try {
                while (isActive()) {

                    Logger.info("Checking recent mails.");
                    // notify is only legal while holding the checker's monitor.
                    synchronized (cheker.lock) {

                    	// 管理メニューから変更した着信通知オプションを有効/無効にsync synchronized (cheker.lock)に注意
                    	if (isEnableNotificationOption()) {
                    		cheker.lock.notify();
                    	}
                    	
                    }
                    // The sleep is outside the lock; an interval of 5 minutes gives _time 300, a
                    // sleep of 300000 ms.
                    Thread.sleep(1000 * _time);

                }
            }
            catch (InterruptedException e) {
                // 割り込まれた -> 終了
            }
            Logger.info("Checker quit.");
        }
        /**
         * Interrupts the checker thread first, which ends its wait, and then this timer, which
         * ends its sleep.
         */
        public void quit() {
            if (checkerThread != null) {
                checkerThread.interrupt();
            }
            interrupt();
        }
    }

    boolean isActive = true;

    // 起動時のメソッド
    public void contextInitialized(ServletContextEvent arg0) {
        setActive(true);
    }

    // 終了時のメソッド
    public void contextDestroyed(ServletContextEvent arg0) {
        timerThread.quit();
        setActive(false);
    }

    /**
     * Synchronized, so the timer thread sees a change made by contextDestroyed on another thread.
     */
    public synchronized boolean isActive () {
        return isActive;
    }

    public synchronized void setActive (boolean b) {
        isActive = b;
    }
}
