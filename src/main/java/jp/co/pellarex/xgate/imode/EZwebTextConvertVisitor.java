/*
 * Renders a message's text for EZweb handsets as compact HTML, building on MessageDisplayVisitor.
 * Its limits and attachment flag are static fields shared by every instance. The writer's static
 * setters change them, and each constructor copies the current values into the new visitor, so a
 * change affects only visitors created afterwards. Escaping, anchor formatting and media checks
 * reuse the CHtml helpers, and attachment and address links point to the servlet with ##uid## and
 * ##subno## placeholders.
 */
package jp.co.pellarex.xgate.imode;

import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.URLString;
import jp.co.pellarex.xgate.MessageDisplayVisitor;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.media.MediaChecker;

public class EZwebTextConvertVisitor
    extends MessageDisplayVisitor {
  /**
  * 本文に表示するメール文字単位での最大の長さ
  */
 static int _maxPageLength = 500;
 /**
  * Starts at 300*1024 = 307200 bytes, and setMaxConvertSize can only raise it.
  */
 static long _maxConvertAttachmentFileSize = 300*1024; //300k
 static boolean _isShowAttachment = false;
 /**
  * Both constructors pass this fixed attachment length to setAttachment, and no setter changes it.
  */
 static final int MAX_ATTACH_LENGTH = 8000;

 static boolean SETCR = false;

 /**
  * Zero means no value has been set; it is handed to each new visitor as is.
  */
 static long _maxAttachmentDownloadSizeMobile = 0;//unset

   public static void setMaxSize(int max) {
   // The limit only grows. From 500, setMaxSize(300) leaves 500 and setMaxSize(800) makes it 800,
   // so the starting value is also the floor.
   if(max>=_maxPageLength) _maxPageLength = max;
 }

 public static void setMaxConvertSize(long max){
   // The same one-way rule applies: values below the current limit, 307200 bytes at first, are
   // ignored.
   if (max>=_maxConvertAttachmentFileSize) _maxConvertAttachmentFileSize = max;
 }
  public static int getMaxSize() {
    return _maxPageLength;
  }

  /**
   *
   * @param bproc boolean
   */
  public static void setAttachProc(boolean bproc) {
    _isShowAttachment = bproc;
  }
  /**
   * 
   * @param size long
   */
  public static void setAttachmentMaxDownloadSizeMobile(long size) {
	  _maxAttachmentDownloadSizeMobile = size;
  }
  
  /**
  * 
  * @param b boolean
  */
 public static void setCR(boolean b) {
	 SETCR = b;
 }
  
 public EZwebTextConvertVisitor(int page) {
    super(page,false);
    // Copies the shared static limits into this instance, so later setter calls do not reach a
    // visitor already built.
    setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);
    setAttachment(_isShowAttachment, MAX_ATTACH_LENGTH);
    setMaxDownloadSizeMobile(_maxAttachmentDownloadSizeMobile);
  }
  public EZwebTextConvertVisitor(MessageUid uid, int page,
                           XGateContext terminal){
    // The setup matches the page-only constructor, but the parent also receives the uid and
    // terminal context.
    super(uid,page,terminal);
    setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);
    setAttachment(_isShowAttachment, MAX_ATTACH_LENGTH);
    setMaxDownloadSizeMobile(_maxAttachmentDownloadSizeMobile);
  }

  /**
   * @param str String
   * @return String
   */
  public String escapeText(String str) {
    return CHtmlHelper.escapeText(str);
  }

  public String  format(String str){
    // Each call builds a new CHtmlAnchorFormat, whose link switches are set through the writer's
    // static setters.
    return new CHtmlAnchorFormat(str).format();
  }

  /**
  * CHtml用のMediaCheckerを生成する
  */
 public MediaChecker createMediaChecker(SimpleContent message){
   return MediaChecker.createCHtmlMediaChecker(message);
 }

 public String getAttachmentTag(SimpleContent message){
   // Returns only the opening a tag, so the caller must add the link text and closing tag. The
   // part value is the body's section name, while uid and subno stay as placeholders.
   return new StringBuffer("<a href=\"").
       append(new URLString("%%servlet%%").
              add("cmd","SHOW_ATTACHMENT").
              add("uid","##uid##").
              add("part",message.getBody().getSectionName()).
              add("subno","##subno##").toString()).append("\">").toString();
 }
 /**
  * @param string String
  * @param comment String
  * @param address MailAddress
  * @return String
  */
 protected  String getAnchor(String  string,
                             String  comment,
                             MailAddress address){
   // String.valueOf writes a null prefix as the text null. The link uses command SAE with
   // placeholder uid and subno, and the line break from getBR follows it.
   return new StringBuffer(String.valueOf(string)).
       append("<a href=\"").
       append(new URLString("%%servlet%%").
              add("cmd","SAE").
              add("uid","##uid##").
              add("subno","##subno##").toString()).append("\">").
       append(comment).append("</a>").append(getBR()).toString();


 }
}
