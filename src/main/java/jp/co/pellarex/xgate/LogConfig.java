/*
 * Reads and rewrites a log4j properties file to expose three outputs (text file, HTML file,
 * console) and the two appender file paths. load() parses the root category into the three flags
 * and reads the D and E appender paths. Setters then change these fields in memory. save() rereads
 * the same file, replaces the root category and the two path values, and writes the whole file
 * back. The path given to the constructor is used by both calls.
 */
package jp.co.pellarex.xgate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * ログ設定ファイル(log4j.properties)のログファイルパス、デバッグログON/OFFの
 * GET/SETメソッドです。
 *
 */
public class LogConfig {
    
    private String path = "";
    private boolean isUseHtmlLog = false;
    private boolean isUseTextLog = false;
    private boolean isUseConsoleLog = false;
    
    private String htmlLogfilePath = "";
    private String textLogfilePath = "";
    
    public LogConfig(String path) {
        this.path = path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    

    /**
     * log4j.propertiesを読み込みます。
     * @throws IOException 入力エラー
     */
    public void load() throws IOException {
        Properties prop = new Properties();
        InputStream in = new FileInputStream(path);
        prop.load(in);
        in.close();
        
        // Only the text and HTML flags are cleared before parsing; the console flag keeps its
        // current value unless an "A" token sets it.
        isUseTextLog = false;
        isUseHtmlLog = false;
        String category = prop.getProperty("log4j.rootCategory");
        // The file must define log4j.rootCategory, because a null string here makes
        // StringTokenizer throw. Tokens are split on commas and spaces, so "DEBUG, D,E" gives
        // DEBUG, D, E. The level token matches none of the single letters and is ignored.
        StringTokenizer tok = new StringTokenizer(category, ", ");
        while (tok.hasMoreElements()) {
            String str = tok.nextToken();
            if (str.equalsIgnoreCase("E")) {
                isUseHtmlLog = true;
            } else if (str.equalsIgnoreCase("D")) {
                isUseTextLog = true;
            } else if (str.equalsIgnoreCase("A")) {
                isUseConsoleLog = true;
            }
        }
        // Either path is null when its property is missing from the file.
        htmlLogfilePath = prop.getProperty("log4j.appender.E.File");
        textLogfilePath = prop.getProperty("log4j.appender.D.File");
    }

    /**
     * log4j.propertiesに結果を書き込みます。
     * @param isDebug boolean debug log on/off
     * @throws IOException 入出力エラー
     */
    public void save(boolean isDebug) throws IOException {
        final String ROOT = "log4j.rootCategory";
        final String FILE_D = "log4j.appender.D.File";
        final String FILE_E = "log4j.appender.E.File";
        
        // The file is reloaded instead of reusing load() state, so keys other than the three below
        // are written back exactly as currently on disk.
        Properties prop = new Properties();
        FileInputStream in = new FileInputStream(path);
        prop.load(in);
        in.close();
        
        // Only keys already present are visited, so save never adds a root category or an appender
        // path that the file lacked.
        Enumeration keys = prop.propertyNames();
        while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            String value = prop.getProperty(name);
            // The level is rebuilt from isDebug alone, and the outputs are appended in the fixed
            // order D, E, A. For example, isDebug false with text and HTML on gives "INFO,D,E".
            if (name.equals(ROOT)) {
                StringBuffer category = new StringBuffer();
                if (isDebug) {
                    category.append("DEBUG");
                } else {
                    category.append("INFO");
                }
                if (isUseTextLog()) {
                    category.append(",D");
                }
                if (isUseHtmlLog()) {
                    category.append(",E");
                }
                if (isUseConsoleLog()) {
                    category.append(",A");
                }
                value = category.toString();
            } else if (name.equals(FILE_D)) {
                value = getTextLogfilePath();
            } else if (name.equals(FILE_E)) {
                value = getHtmlLogfilePath();
            }
            // Properties.setProperty rejects a null value, so the path fields must be non-null
            // whenever their key exists in the file.
            prop.setProperty(name, value);
        }
        
        // Properties.store rewrites the entire file with the given header comment, so existing
        // comments and key order in the file are not kept.
        FileOutputStream out = new FileOutputStream(path);
        prop.store(out, "xGate log4j conf");
        out.close();
    }

    /**
     * @return Returns the htmlLogfilePath.
     */
    public String getHtmlLogfilePath() {
        return htmlLogfilePath;
    }
    
    /**
     * @return Returns the path.
     */
    public String getPath() {
        return path;
    }
    
    /**
     * @return Returns the isUseHtmlLog.
     */
    public boolean isUseHtmlLog() {
        return isUseHtmlLog;
    }
    
    /**
     * @return Returns the isUseTextLog.
     */
    public boolean isUseTextLog() {
        return isUseTextLog;
    }
    
    /**
     * @return Returns the textLogfilePath.
     */
    public String getTextLogfilePath() {
        return textLogfilePath;
    }
    
    /**
     * @param htmlLogfilePath The htmlLogfilePath to set.
     */
    public void setHtmlLogfilePath(String htmlLogfilePath) {
        this.htmlLogfilePath = htmlLogfilePath;
    }

    /**
     * @param isUseHtmlLog The isUseHtmlLog to set.
     */
    public void setIsUseHtmlLog(boolean isUseHtmlLog) {
        this.isUseHtmlLog = isUseHtmlLog;
    }

    /**
     * @param isUseTextLog The isUseTextLog to set.
     */
    public void setIsUseTextLog(boolean isUseTextLog) {
        this.isUseTextLog = isUseTextLog;
    }

    /**
     * @param textLogfilePath The textLogfilePath to set.
     */
    public void setTextLogfilePath(String textLogfilePath) {
        this.textLogfilePath = textLogfilePath;
    }

    /**
     * @return Returns the isUseConsoleLog.
     */
    public boolean isUseConsoleLog() {
        return isUseConsoleLog;
    }

    /**
     * @param isUseConsoleLog The isUseConsoleLog to set.
     */
    public void setIsUseConsoleLog(boolean isUseConsoleLog) {
        this.isUseConsoleLog = isUseConsoleLog;
    }
}
