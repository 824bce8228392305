/*
 * Parses one comma-separated log line into a level, time, application name, user ID, group number,
 * error code and message, plus session ID and remote host for one layout. The first field must
 * hold a level tag after some leading text, and its trailing asterisks choose the layout. With
 * '**' the fields are read in a fixed order. With a single '*' the parser reads a message, user,
 * group and extra parameter, then splits the application name off the message. parse clears
 * earlier results first, and the getters return what it stored.
 */
package jp.co.pellarex.xgate;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.pellarex.util.Text;

/**
 * Webmailログ1行をパースします
 * メール：2006/11/10 19:27:19**[XGate][02345abcdefg1234] ErNa041S01(収める：) 0404 9999
 * アプリ：「[DEBUG][INFO][WARN][ERR][FATAL]」で分類、行末の「*」の数で動作を切り替え
 */

public class XGateLogParser {

  // 実行日時
  private String time = "";
  // アプリケーション名(“[”と“]”は含まず)
  private String appName = "";
  // アプリケーションで処理に失敗した場合"?"、成功した場合、ユーザIDが記述。バックアップ処理の場合、"BackupUser"が記述されます。
  private String userid = "";
  // アプリケーション毎の処理IDです。これは、1回のプログラム起動でユニークな値です。
  private int groupno = 0;
  // アプリケーション毎のメッセージ部分
  private String message = "";
  // Debugレベル0-4 0:デバッグ、1:通常、2:警告、3:エラー、4:致命的なエラー
  private int level = 1;
  // Groupのエラーコード
  private int code = 0;
  //  remote ip addr
  private String remoteHost = "";
  // session id
  private String sessionID = "";

  /**
   * 初期化
   */
  private void reset() {
      // Text fields become null so that a failed parse keeps no values from the previous line; the
      // getters that use Text.isEmpty turn them into empty strings.
      message = null;
      userid = null;
      appName = null;
      time = null;
      groupno = 0;
      code = 0;
      remoteHost = "";
      sessionID = "";
  }

  /**
   * ログ出力1行をパースします
   * @param line 1行分の文字列
   * @return パースに成功したかどうか
   */
  public boolean parse(String line){
    // 初期化
    reset();

    // データなし
    if (Text.isEmpty(line)) {
      return false;
    }
    // トークンの数
    final int TOKEN_COUNT = 5;

    // StringTokenizer skips empty tokens, so a space is inserted between adjacent commas to keep
    // field positions: 'a,,b' becomes 'a, ,b' and yields three tokens.
    StringTokenizer token = new StringTokenizer(line.replaceAll(",(?=,)", ", "), ",");
    // Five tokens let both layouts read at least their first four fields, so userid is always
    // assigned before it is tested below.
    if(token.countTokens()<TOKEN_COUNT) {
      return false;
    }

    // 1
    String item = token.nextToken();
    // Only a result greater than zero counts, so the tag must follow some leading text; the checks
    // run from DEBUG to FATAL, and the first hit sets the level.
    if(Text.indexOfIgnoreCase(item, "[DEBUG")>0){
      level = 0;
    } else if(Text.indexOfIgnoreCase(item, "[INFO")>0){
      level = 1;
    } else if(Text.indexOfIgnoreCase(item, "[WARN")>0){
      level = 2;
    } else if(Text.indexOfIgnoreCase(item, "[ERR")>0){
      level = 3;
    } else if(Text.indexOfIgnoreCase(item, "[FATAL")>0){
      level = 4;
    } else {
      // とれない時は、とりあえず無視するのでfalse
      return false;
    }

    // 先頭項目の末尾が**の場合
    if(item.endsWith("**")) {
        // A field ending in '**' also ends in '*', so this layout is tested first. nextToken("")
        // switches to no delimiters and returns the rest of the line, starting with the comma
        // after the code field. substring(1) drops that comma, so the message may itself contain
        // commas. A missing field throws NoSuchElementException, which stops reading but keeps the
        // fields already read.
        try {
            // 2 アプリケーション名
            this.appName = token.nextToken();
            // 3 セッションID
            this.sessionID = token.nextToken();
            // 4 リモートホスト
            this.remoteHost = token.nextToken();
            // 5 ユーザID
            this.userid = token.nextToken();
            // 6 アプリケーションの処理グループコード
            this.groupno = Text.parseInt(token.nextToken(), 0);
            // 7 エラーコード
            this.code = Text.parseInt(token.nextToken(), 0);
            // 8 処理内容
            this.message = token.nextToken("").substring(1);
        } catch (NoSuchElementException ex) {
            // エラーの場合
        }

        // The line is rejected when no application name was read, or when the user is '?' and no
        // message text was read.
        if(Text.isEmpty(this.appName)) {
          return false;
        }
        if(userid.equals("?") && Text.isEmpty(this.message)) {
          return false;
        }

        // yyyy/mm/dd hh:mm:ss
        token = new StringTokenizer(line, " ");
        // The time is the first two space-separated words of the raw line joined by one space,
        // expected to be the date and the clock time.
        time = token.nextToken();
        time += " " + token.nextToken();
        return true;
    } else if(item.endsWith("*")) {
      // The fourth field and everything after it, commas included, are appended to the message
      // after a space.
      try {
        // 2 処理
        this.message = token.nextToken();
        // 3 ユーザID
        this.userid = token.nextToken();
        // 4    アプリケーションの処理グループコード
        this.groupno = Text.parseInt(token.nextToken(), 0);
        // 5 拡張パラメータ
        this.message += " " + token.nextToken("").substring(1);
      } catch (NoSuchElementException ex) {
        // エラーの場合
      }
      // 正規表現でアプリケーション名とメッセージを分離する
      Pattern pattern = Pattern.compile("(\\[.*\\])(.*)");
      // The greedy groups split at the last ']': '[Mail][Send] done' gives appName '[Mail][Send]'
      // and message ' done', so the brackets stay in appName here. A message that does not start
      // with '[' leaves appName null, and the line is rejected.
      Matcher match = pattern.matcher(message);
      if(match.matches() && match.groupCount()>=2) {
        appName = match.group(1);
        message = match.group(2);
      }
      if(Text.isEmpty(appName)) {
        return false;
      }
      // yyyy/mm/dd hh:mm:ss
      token = new StringTokenizer(line, " ");
      time = token.nextToken();
      time += " " + token.nextToken();
      return true;
    }else {
      return false;
    }
  }

  /**
   * アプリケーション名を返す
   * @return String
   */
  public String getAppName() {
    // Returns an empty string instead of null after a failed parse.
    return Text.isEmpty(appName) ? "" : appName;
  }

  /**
   * ユーザーIDを返す
   * @return String
   */
  public String getUserID() {
    return Text.isEmpty(userid) ? "" : userid;
  }

  /**
   * グループナンバーを返す
   * @return String
   */
  public String getGroupNo() {
    // A group number of zero or less gives an empty string.
    return groupno <= 0 ? "" : Integer.toString(groupno);
  }

  /**
   * パラメータを返す
   * @return String
   */
  public String getParameter() {
    return Text.isEmpty(message) ? "" : message;
  }

  public int getLevel(){
    return level;
  }

  public String getTime(){
    // May be null after a failed parse, unlike the getters that substitute an empty string.
    return time;
  }

  public String getMessage() {
      return message;
  }

  public int getCode() {
      return code;
  }
  public int getGroupno() {
      return groupno;
  }

  public String getRemoteHost() {
      return remoteHost;
  }

  public String getSessionID() {
      return sessionID;
  }
  /**
   * Returns the raw value, which may be null, unlike getUserID.
   */
  public String getUserid() {
      return userid;
  }
}
