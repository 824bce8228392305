/*
 * Builds log lines and parses them back. The message and code constructors hold fields that
 * format() writes as "*,title(code),userid,groupno,param" through one of the level methods. The
 * single-string constructor parses such a line back out of a log file. It reads the level from the
 * bracketed tag and the five comma fields, then takes the time from the first two space-separated
 * words. main runs that parser over a file and prints each valid line with its parsed fields.
 */
package jp.co.pellarex.xgate;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/**
 * ログから整形された行を読み込みフォーマット結果を保持します。
 *
 */
public class LogFormatter {
    private String _time;    // log 取得時間
    private String _message; // title
    private String _userid;  // ユーザID
    private int    _groupno = 0; // グループ番号
    private String _param;   // パラメータ
    private int    _level = 1;  // ログレベル

    private int    _code = 0;    // ログコード

    public static final int DEBUG = 0;
    public static final int INFO  = 1;
    public static final int WARN  = 2;
    public static final int ERROR = 3;
    public static final int FATAL = 4;

    public LogFormatter(String message,String id,int groupno,String param){
        _message = message ;
        _userid = id;
        // A zero or negative group number leaves the field at 0, which getGroupNo shows as an
        // empty string.
        if (groupno > 0) {
            _groupno = groupno;
        }
        _param = param;
    }

    public LogFormatter(String message, int code, String id,int groupno,String param){
        _message = message ;
        _code = code;
        _userid = id;
        if (groupno > 0) {
            _groupno = groupno;
        }
        _param = param;
    }

    public LogFormatter(String line){
        // On any early return, _message stays null, so isValid() is false.
        if (Text.isEmpty(line)) return;

        // 判定は "]/ *," がタイトル前までの判定
        if ( line.indexOf("]/ *,") <= 0) {
            // The marker must appear after position 0, so a line that starts with it is rejected
            // as well.
            return;
        }

        final int TOKEN_COUNT = 5 ;
        StringTokenizer token = new StringTokenizer(line,",");

        // Five tokens are needed: the prefix, title, user, group and parameter. StringTokenizer
        // drops empty tokens, so a line logged with an empty parameter has only four and is
        // rejected.
        if ( token.countTokens() < TOKEN_COUNT ) {
            return;
        }

        // The prefix token must hold the level tag after its first character; "[ERR" also matches
        // "[ERROR". With no match, the level stays at its INFO default.
        String item = token.nextToken() ;
        if(Text.indexOfIgnoreCase(item, "[DEBUG") > 0) {
            _level = LogFormatter.DEBUG;
        } else if(Text.indexOfIgnoreCase(item, "[INFO") > 0) {
            _level = LogFormatter.INFO;
        } else if(Text.indexOfIgnoreCase(item, "[WARN") > 0) {
            _level = LogFormatter.WARN;
        } else if(Text.indexOfIgnoreCase(item, "[ERR") > 0) {
            _level = LogFormatter.ERROR;
        } else if(Text.indexOfIgnoreCase(item, "[FATAL") > 0) {
            _level = LogFormatter.FATAL;
        }
        // The title keeps any "(NNN)" code suffix, because _code is not parsed back. A parameter
        // containing commas keeps only its first piece.
        _message = token.nextToken();
        _userid  = token.nextToken();
        _groupno = Text.parseInt(token.nextToken(),0);
        _param   = token.nextToken();

        if ( isValid()) {
            // The time is the first two space-separated words of the raw line, joined with a
            // single space.
            token = new StringTokenizer(line," ");
            _time   = token.nextToken();
            _time = _time + " " + token.nextToken();
        }
    }

    public boolean isValid(){
        return !Text.isEmpty(_message);
    }

    private String format(){
        DecimalFormat df = new DecimalFormat("000");
        // The output starts with "*," so that, after the logger's prefix, the parser can find its
        // "]/ *," marker.
        StringBuffer sb = new StringBuffer("*,");

        // not null.
        sb.append(Text.isEmpty(_message) ? " ":_message);

        // error code.
        if (_code > 0)
            sb.append("(" + df.format(_code) + ")" );

        sb.append(",");
        // An empty user id is written as a single space so that the field still produces a token.
        sb.append((Text.isEmpty(_userid) ? " " : _userid) + ",");
        // The group number is always written, as 0 when unset.
        sb.append(_groupno + ",");
        sb.append((Text.isEmpty(_param) ? "" : _param));

        return sb.toString();
    }

    public void info(){
        Logger.info(format());
    }

    public void debug(){
        Logger.debug(format());
    }

    public void warn(){
        Logger.warn(format());
    }

    public void error(){
        Logger.error(format());
    }

    public void fatal(){
        Logger.fatal(format());
    }

    private String debug_format(){
        StringBuffer sb = new StringBuffer();

        if ( !Text.isEmpty(_time) ){
            sb.append("time=" + _time + " ");
        }

        if ( !Text.isEmpty(_message) ){
            sb.append("title=" + _message);
        }

        if ( !Text.isEmpty(_userid) ){
            sb.append(" userid=" + _userid);
        }

        if ( _groupno > 0 ){
            sb.append(" group=" + _groupno);
        }

        if ( !Text.isEmpty(_param) ){
            sb.append(" param=" + _param );
        }

        return sb.toString();
    }

    public String getTime(){
        return Text.isEmpty(_time) ? "" : _time;
    }

    public String getMessage(){
        return Text.isEmpty(_message) ? "" : _message ;
    }

    public String getUserID(){
        return Text.isEmpty(_userid) ? "" : _userid;
    }

    public String getGroupNo(){
        return _groupno <= 0 ? "" : Integer.toString(_groupno);
    }

    public String getParameter(){
        return Text.isEmpty(_param) ? "" : _param;
    }

    public int getLevel(){
        return _level;
    }

    public static void main(String[] args){
        if (args.length <  1 ) {
            System.out.println("parameter error.");
            System.exit(1);
        }

        try {
            BufferedReader reader;
            String line;

            LogFormatter lf;

            reader = new BufferedReader(new FileReader(args[0]));

            while((line = reader.readLine()) != null) {
                // Lines are trimmed and stripped of control characters before parsing; lines that
                // fail to parse are skipped silently.
                line = Text.trimControlChar(line.trim());
                lf = new LogFormatter(line);
                if (!lf.isValid()) {
                    continue;
                }
                System.out.println(line);
                System.out.println(lf.debug_format());
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }
}
