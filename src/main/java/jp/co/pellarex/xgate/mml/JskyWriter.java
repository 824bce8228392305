/*
 * Formats MML pages for Jsky handsets along the same lines as the Willcom writer, but wired to
 * MmlTextConvertVisitor, MmlMediaChecker, MmlMediaConvertVisitor and MmlAnchorFormat.
 * Configuration setters write static fields of those classes, so values are shared across the
 * process. The constructor fixes the form method to POST and decides whether query separators from
 * getAmp are written as & or &amp;. setBaseURL appends a jsky/ directory and registers the result
 * under the %%baseurl%% default tag.
 */
package jp.co.pellarex.xgate.mml;

import java.util.Enumeration;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.InsensitiveProperties;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MessageDest;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.imode.CHtmlErrorConvertVisitor;

/** 文字列を出力するフォーマッタクラス(Jsky)。 */
public class JskyWriter extends GateWriter {

	public JskyWriter (boolean isAmp) {
		super();
		this.setHttpFormMethod("POST");
		setAmp(isAmp);
	}

	/**
	 * _isAmp is set through setAmp in the constructor; when true, the entity &amp; is returned so
	 * the URL can be placed inside markup attributes.
	 */
	public String getAmp() { return (_isAmp) ? "&amp;" : "&"; }


	//--- フォーマット関連 -----

	/** 最大表示文字数を登録します。*/
	public void setMaxTextLength(int len) {
		// MmlTextConvertVisitor.setMaxSize ignores values below its current limit, so this can
		// only raise the page length from its starting 500.
		MmlTextConvertVisitor.setMaxSize(len);
	}

	/** 最大表示文字数を返します。*/
	public int getMaxTextLength() {
		return MmlTextConvertVisitor.getMaxSize();
	}

	public String escapeText(String text) {
		return MmlHelper.escapeText(text);
	}

  /**
   * 添付ファイルを処理する場合trueとします。
   * デフォルトではfalseに設定されます。
   * @param battach true :処理する場合
   */
  public void setIsShowAttachment(boolean battach) {
    super.setIsShowAttachment(battach);
    // Keeps the inherited flag and MmlTextConvertVisitor's static flag in step.
    MmlTextConvertVisitor.setAttachProc(battach);
  }

  /**
   * 拡張子名とmimetypeの対応表ファイルを読み込みます。
   * @param filename 対応表ファイル名
   */
  public void loadConvertType(String filename) {
    // MmlMediaChecker.addMimeType keeps the first type registered for an extension, so a second
    // file never overrides earlier entries; a load failure returns silently and adds nothing.
    InsensitiveProperties table = new InsensitiveProperties();
    try {
      table.load(filename);
    } catch(Exception e) {
      // 読み込めない場合は何もしない。
      return;
    }

    Enumeration key = table.keys();
    while (key.hasMoreElements()) {
      String ext = (String) key.nextElement();
      String type = table.getProperty(ext);
      MmlMediaChecker.addMimeType(ext, type);
    }
  }

	/**
	 * 解析する最大添付ファイルサイズを登録します。
	 */
	public void setMaxConvertLength(long len){
		// setMaxConvertSize likewise only raises the limit; values below the current one (300 *
		// 1024 at start) are ignored.
		MmlTextConvertVisitor.setMaxConvertSize(len);
	}

	/**
	 * 最大制限をもって作成した添付ファイルのダウンロードサイズを設定します。
	 * 初期値は0
	 * @param len 最大サイズ
	 */
	public void setMaxDownloadSizeMobile(long len){
		// Stored as given, zero included, and copied into each MmlTextConvertVisitor by its
		// constructor, so visitors created before this call keep the old value.
		MmlTextConvertVisitor.setAttachmentMaxDownloadSizeMobile(len);
	}

  /** IndexページのURLを返します。*/
  public String getIndexURL() {
					return getBaseURL() + "index.html";
			}

  /** Writerにあった MessageVisitorをアロケートします。*/
  public MessageVisitor getVisitor(MimeContent message, int page, boolean iscolor) {
    ContentType ctype = message.getContentType();
    // Delivery status reports go to the error visitor; everything else gets the MML text visitor.
    if(ctype.isDeliveryStatusReport()) {
      return new CHtmlErrorConvertVisitor(page);
    } else {
      return new MmlTextConvertVisitor(page);
    }
  }
  /** MessageVisitorをアロケートします。*/
  public MessageVisitor getVisitor(MimeContent message, MessageUid uid, int page, XGateContext terminal) {
		ContentType ctype = message.getContentType();
		// When isCustomerTBS() is true, the error visitor is never chosen, so reports are rendered
		// as ordinary MML text.
		if(!isCustomerTBS() && ctype.isDeliveryStatusReport()) {
      return new CHtmlErrorConvertVisitor(page);
		} else {
			return new MmlTextConvertVisitor(uid, page, terminal);
		}
  }
  /** MediaVisitorをアロケートします。*/
  public MediaVisitor getMediaVisitor(MessageUid uid, String subid) {
    return new MmlMediaConvertVisitor(uid, subid);
  }
  /** 外部リンクの有効或無効を設定します。*/
  public void setAnchorURL(boolean bool) {
    MmlAnchorFormat.setAnchorURL(bool);
  }
  /** メールアドレスのリンクを有効/無効にします。*/
  public void setAnchorMailAddress(boolean bool) {
    MmlAnchorFormat.setAnchorMailAddress(bool);
  }
  /** 電話番号のリンクの有効/無効を設定します。*/
  public void setAnchorPhone(boolean bool) {
    MmlAnchorFormat.setAnchorPhone(bool);
  }

  /** ファイル(html)からheader/footerを読み込みます。*/
  public String includeFile(String[] template) {
    StringBuffer result = new StringBuffer();
    boolean bappend = false;

    // Keeps only the lines strictly between the first "<body" line and the next "</body" line
    // (case-insensitive), each ending in CRLF; a null or body-less template gives "".
    for (int n = 0; template != null && n < template.length; n++) {
      if (Text.indexOfIgnoreCase(template[n], "<body") >= 0) {
        bappend = true;
      } else if (Text.indexOfIgnoreCase(template[n], "</body") >= 0) {
        bappend = false;
        break;
      } else if (bappend) {
        result.append(template[n] + "\r\n");
      }
    }
    return result.toString();
  }


  public String getMessageDest(String cmd) {
    MessageDest dest = new MessageDest(cmd);
    return getMessageDestString(dest);
  }
  public String getMessageDest(String cmd, MessageUid uid) {
    MessageDest dest = new MessageDest(cmd, uid);
    return getMessageDestString(dest);
  }
  public String getMessageDest(String cmd, MessageUid uid, int page) {
    MessageDest dest = new MessageDest(cmd, uid, page);
    return getMessageDestString(dest);
  }
  /** 画像のURLを返します。*/
  public String getImageDest(String cmd, MessageUid uid, String filename) {
    // Unlike getMessageDestString, uid is appended through its toString() under juid, and no page,
    // subno or rand_key part is added; filename does not appear in the result.
    MessageDest dest = new MessageDest(cmd, uid);
    StringBuffer sb = new StringBuffer("%%servlet%%?cmd=" + dest.cmd);
    if (dest.uid!=null) sb.append(getAmp() + "juid=" + dest.uid);
    return sb.toString();
  }

  public String getMessageDestString(MessageDest dest) {
    StringBuffer sb = new StringBuffer("%%servlet%%?cmd=" + dest.cmd);
    // uid and page are joined with getAmp(), so they become &amp; when isAmp was true, while subno
    // and rand_key always use a literal &. With isAmp true, uid u and page 0 the result is
    // %%servlet%%?cmd=C&amp;juid=<encoded u>&amp;page=0&subno=##subno##&rand_key=%%rand%%.
    if (dest.uid!=null)   sb.append(getAmp() + "juid=" + dest.uid.toEncodeString());
    if (dest.page>-1) sb.append(getAmp() + "page=" + dest.page);
    sb.append("&subno=##subno##");
    sb.append("&rand_key=%%rand%%");
    return sb.toString();
  }

  /**
   * アンカーを作成します。
   */
  public String getAnchor( String label, String task, String dest, int cnt, String target) {
		// Same markup as the Willcom writer, but the key character here is always the bracketed
		// number from getKeyCharacter.
		return "<A ACCESSKEY=\"" + cnt + "\" HREF=\"" + dest + "\">" +
					 getKeyCharacter(cnt) + target + "</A>";
  }

	/** アンカーを作成します。*/
	public String getAnchor( String label, String task, String dest, String mark, String target) {
		return "<A ACCESSKEY=\"" + mark + "\" HREF=\"" + dest + "\">" + "["+mark+"]" + target + "</A>";
	}

  public String getKeyCharacter(int num) {
    // Every number, single digits included, is shown in brackets, so 4 gives [4].
    return "[" + Integer.toString(num) + "]";
  }

	public boolean isSetContentLength() {
		return true;
	}
	
	public void setBaseURL(String url) {
		_baseURL = url + "jsky/";
		addDefaultTag("%%baseurl%%", _baseURL);
	}
}
