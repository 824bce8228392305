/*
 * Adapts the gateway writer to compact-HTML handsets. Its setters push limits, the attachment flag
 * and anchor switches into class-level (static) settings of CHtmlTextConvertVisitor,
 * CHtmlAnchorFormat and CHtmlMediaChecker, not into fields of this writer. The getVisitor
 * overloads pick the visitor that renders a message, and delivery-status reports go to
 * CHtmlErrorConvertVisitor. Link builders produce servlet URLs holding %%...%% and ##...##
 * placeholders, and getAnchor pairs each link with an access key and a key glyph from
 * getKeyCharacter.
 */
package jp.co.pellarex.xgate.imode;

import java.util.Enumeration;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.InsensitiveProperties;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.MessageDest;
import jp.co.pellarex.xgate.XGateContext;

public class CHtmlWriter extends ImodeWriter {
	/**
   * 
   * 
   * @param len int
   */
  public void setMaxTextLength(int len) {
    // Delegates to a static setter, so the value is not kept on this writer; getMaxTextLength
    // reads it back from the same class.
    CHtmlTextConvertVisitor.setMaxSize(len);
  }

  /**
   * 
   * 
   * @return int
   */
  public int getMaxTextLength() {
    return CHtmlTextConvertVisitor.getMaxSize();
  }

  /**
   * 
   * 
   * @param text String
   * @return String
   */
  public String escapeText(final String text) {
    return CHtmlHelper.escapeText(text);
  }
  
  /**
   * 
   * @param battach boolean
   */
  public void setIsShowAttachment(boolean battach) {
	  super.setIsShowAttachment(battach);
	  // The flag is recorded both in the parent writer and in the text visitor class, so visitors
	  // created later see the same choice; setting only one of them would let the two disagree.
	  CHtmlTextConvertVisitor.setAttachProc(battach);
  }
  
  /**
  *
  * @param filename String
  */
 public void loadConvertType(String filename) {
   //読み込めない場合は何もしない
   InsensitiveProperties table = new InsensitiveProperties();
   // Any exception while loading returns before the loop, so no mappings are added and earlier
   // registrations stay as they were.
   try {
     table.load(filename);
   } catch (Exception e) {
     return;
   }
   String ext, type;
   // Each key is a file extension and its value is the MIME type; every pair read from the file is
   // passed to addMimeType.
   for (Enumeration key = table.keys(); key.hasMoreElements(); ) {
     //拡張子の取得
     ext = (String) key.nextElement();
     //拡張子とMIMEタイプを登録する
     type = table.getProperty(ext);
     CHtmlMediaChecker.addMimeType(ext, type);
   }

 }
 
 /**
  * 
  * @param len long
  */
 public void setMaxConvertLength(long len) {
	 CHtmlTextConvertVisitor.setMaxConvertSize(len);
 }

 public void setMaxDownloadSizeMobile(long len) {
   CHtmlTextConvertVisitor.setAttachmentMaxDownloadSizeMobile(len);
 }

 /**
  * index.htmlのURLを返す
  * @return String
  */
 public String getIndexURL(){
   // String.valueOf turns a null base URL into the text null, so the result would be
   // nullindex.html rather than an exception.
   return new StringBuffer(String.valueOf(getBaseURL())).append("index.html").toString();
 }

 /**
   *
   * @param message MimeContent
   * @param page int
   * @param iscolor boolean
   * @return MessageVisitor
   */
  public MessageVisitor getVisitor(MimeContent message, int page, boolean iscolor) {
    ContentType ctype = message.getContentType();
    // Delivery-status reports get the error visitor; every other content type gets the text
    // visitor for the requested page.
    if (ctype.isDeliveryStatusReport()) {
      return new CHtmlErrorConvertVisitor(page); //エラーメール
    }
    return new CHtmlTextConvertVisitor(page);
  }

  /**
   *
   * @param message MimeContent
   * @param uid MessageUid
   * @param page int
   * @param terminal XGateContext
   * @return MessageVisitor
   */
  public MessageVisitor getVisitor(MimeContent message, MessageUid uid,
                                   int page, XGateContext terminal) {
    ContentType ctype = message.getContentType();
    //エラーメールの特殊処理
    //TBS用ではなく、またエラーメールの場合
    if ( (!isCustomerTBS()) && ctype.isDeliveryStatusReport()) {
      return new CHtmlErrorConvertVisitor(page);
    }
    return new CHtmlTextConvertVisitor(uid, page, terminal);
  }

  public MediaVisitor getMediaVisitor(MessageUid uid,String subid){
  	return new CHtmlMediaConvertVisitor(uid, subid);
  }

  /**
   * @param bool boolean
   */
  public void setAnchorURL(boolean bool){
    CHtmlAnchorFormat.setAnchorURL(bool);
  }

  /**
   * @param bool boolean
   */
  public void setAnchorMailAddress(boolean bool){
    CHtmlAnchorFormat.setAnchorMailAddress(bool);
  }

  /**
   * @param bool boolean
   */
  public void setAnchorPhone(boolean bool){
    CHtmlAnchorFormat.setAnchorPhone(bool);
  }

  /**
   * テンプレートファイル（文字列）を <body> ～ </body> 部分のみを抽出して返す
   * @param template String[]
   * @return String
   */
  public String includeFile(final String[] template) {
    StringBuffer result = new StringBuffer();
    //テンプレートファイルから<body>の位置を取得
    int n;
    boolean bappend = false;
    // Lines strictly between the first line containing <body and the next line containing </body,
    // both matched case-insensitively, are copied, and the tag lines themselves are dropped. For
    // {<html>, <BODY>, a, b, </body>, c} the result is a CRLF b CRLF. A null array, an array with
    // no <body line, or a </body line that comes first all yield an empty string.
    for (n = 0; template != null && n < template.length; n++) {
      //<body> ～ </body>までを抽出する
      if (Text.indexOfIgnoreCase(template[n], "<body") >= 0) {
        //bodyの始まり
        bappend = true;
      } else if (Text.indexOfIgnoreCase(template[n], "</body") >= 0) {
        //bodyの終わり
        bappend = false;
        break;
      } else if (bappend == true) {
        // Each kept line ends with CRLF, whatever line ending the template used.
        result.append(new StringBuffer(String.valueOf(template[n])).append("\r\n").toString());
      }
    }
    return result.toString();
  }

  /**
   * @param cmd String
   * @return String
   */
  public String getMessageDest(final String cmd) {
    MessageDest dest = new MessageDest(cmd);
    return getMessageDestString(dest);
  }

  /**
   * @param cmd String
   * @param uid MessageUid
   * @return String
   */
  public String getMessageDest(final String cmd, final MessageUid uid) {
    MessageDest dest = new MessageDest(cmd, uid);
    return getMessageDestString(dest);
  }

  /**
   * @param cmd String
   * @param uid MessageUid
   * @param page int
   * @return String
   */
  public String getMessageDest(final String cmd, final MessageUid uid, final int page) {
    MessageDest dest = new MessageDest(cmd, uid, page);
    return getMessageDestString(dest);
  }

  public String getImageDest(final String cmd, final MessageUid uid, final String filename){
  	// Image links are built exactly like a message link from cmd and uid.
  	return getMessageDest(cmd,uid);
  }

  /**
   *
   * @param dest MessageDest
   * @return String
   */
  private String getMessageDestString(MessageDest dest) {
    // The query always starts with cmd and always ends with the subno and rand_key placeholders,
    // while uid and page are inserted only when set. For cmd LIST, no uid and page 2 the result is
    // %%servlet%%?cmd=LIST&page=2&subno=##subno##&rand_key=%%rand%%.
    StringBuffer sb =
        new StringBuffer(new StringBuffer("%%servlet%%?cmd=").append(dest.cmd).toString());
    if (dest.uid != null) {
      // The uid is written through toEncodeString, not toString.
      sb.append(new StringBuffer("&uid=").append(dest.uid.toEncodeString()).toString());
    }
    // Page 0 is kept; only negative page values are left out.
    if (dest.page > -1) {
      sb.append(new StringBuffer("&page=").append(dest.page).toString());
    }
    sb.append("&subno=##subno##");
    sb.append("&rand_key=" + "%%rand%%");
    return sb.toString();
  }

	public String getAnchor(final String label,final String task, final String dest,int cnt,final String text){
		// The numeric access key is written as given, and the visible prefix comes from
		// getKeyCharacter. For example, cnt 3 gives ACCESSKEY 3 followed by the glyph for 3, while
		// cnt 12 gives ACCESSKEY 12 followed by [12]. Both dest and text are inserted without
		// escaping.
		return new StringBuffer("<A ACCESSKEY=\"").append(cnt).append("\" HREF=\"").append(dest).append("\">")
			.append(getKeyCharacter(cnt))
			.append(text)
			.append("</A>").toString();
	}
	
	public String getAnchor(final String label,final String task, final String dest,final String mark,final String text) {
	  // The mark string serves both as the access key and, in brackets, as the visible prefix; for
	  // example, mark # puts [#] before the text.
	  return new StringBuffer("<A ACCESSKEY=\"").append(mark).append("\" HREF=\"").append(dest).append("\">")
	    .append("[").append(mark).append("]")
	  	.append(text)
	  	.append("</A>").toString();
  }

	public String getKeyCharacter(int num) {
		// Digits 0 to 9 each map to one private-use character. The code points are not in digit
		// order: 1 to 9 run upward and 0 comes after 9.
		switch(num) {
		case 0:
			return "\uE6EB"; //0
		case 1:
			return "\uE6E2"; //1
		case 2:
			return "\uE6E3"; //2
		case 3:
			return "\uE6E4"; //3
		case 4:
			return "\uE6E5"; //4
		case 5:
			return "\uE6E6"; //5
		case 6:
			return "\uE6E7"; //6
		case 7:
			return "\uE6E8"; //7
		case 8:
			return "\uE6E9"; //8
		case 9:
			return "\uE6EA"; //9
		default:
			// Anything outside 0 to 9 falls back to plain text, e.g. 10 gives [10] and -1 gives
			// [-1].
			return (String)new StringBuffer("[").append(Integer.toString(num)).append("]").toString();
		}
	}
	
	public boolean isSetContentLength() {
		return true;
	}
}
