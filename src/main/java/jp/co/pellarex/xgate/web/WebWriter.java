/*
 * Configures the PDA writer for PC mail. It builds WebMessageDisplayVisitor instances for display,
 * JavaScript command links, attachment paging links from templates, and HTML-escaped text. Its
 * size and visibility setters write the visitor's static fields, so they apply process-wide to
 * visitors created later.
 */
package jp.co.pellarex.xgate.web;

import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.MessageDest;
import jp.co.pellarex.xgate.XGateContext;

/**
 * PCメールのライタ
 */
public class WebWriter extends PdaWriter
{

  /**
   * コンストラクタ
   */
  public WebWriter()
  {
    super();
		setPalm(false);
  }

  /**
   * メールを表示する
   * @param message 表示するメール
   * @return メッセージビジッタ
   */
  public MessageVisitor getVisitor(MimeContent message, MessageUid uid, int page, XGateContext terminal)
  {
    return new WebMessageDisplayVisitor(uid, page, terminal);
  }

  /**
   * コマンドを表すタグを生成する．
   * @param dest 送信先の情報
   * @param terminal ユーザ指定情報
   * @return コマンドを表すタグ
   */
  public String getMessageDestString(MessageDest dest, XGateContext terminal)
  {
    // Produces a URL such as javascript:execCmd('X') for a command X, with the command text
    // inserted as it is.
    return new StringBuffer()
                  .append("javascript:execCmd('")
                  .append(dest.cmd)
                  .append("')")
                  .toString();
  }

  /**
   * 前のページへ移動するタグを生成する
   * @param terminal ユーザ指定情報
   * @return 前のページへ移動するタグ
   */
  public String getAttachPrevAnchor(XGateContext terminal, int page)
  {
  	// The template's %%page%% marker is replaced by the page number, for example 3.
  	String[][] arg = {{"%%page%%",String.valueOf(page)}};
  	return terminal.replaceStringFromTemplate("message_attach_prev",arg);
  }

  /**
   * 次のページへ移動するタグを生成する
   * @param terminal ユーザ指定情報
   * @return 次のページへ移動するタグ
   */
  public String getAttachNextAnchor(XGateContext terminal, int page)
  {
  	String[][] arg = {{"%%page%%",String.valueOf(page)}};
  	return terminal.replaceStringFromTemplate("message_attach_next",arg);
  }

	/**
	 * 開封時の最大有効表示文字数の設定を行う。
	 * @param len 最大表示文字数
	 */
	public void setMaxTextLength(int len){
		WebMessageDisplayVisitor.setMaxSize(len);
	}
	/**
	 * 設定画面の最大文字サイズを取得する。<br>
	 * @return int 最大文字サイズ
	 */
	public int getMaxTextLength(){
		return WebMessageDisplayVisitor.getMaxSize();
	}

	/**
	 * 開封時の添付ファイル表示の有無を設定する。<br>
	 */
	public void setIsShowAttachment(boolean battach) {
		super.setIsShowAttachment(battach);
		// Both the writer's own flag and the visitor's static flag are set, so later visitors
		// follow the same setting.
		WebMessageDisplayVisitor.setIsShowAttachment(battach);
	}

	/**
	 * 最大コンバートサイズを設定します。
	 * @param len 最大コンバートサイズ
	 */
	public void setMaxConvertLength(long len){
		WebMessageDisplayVisitor.setMaxConvertSize(len);
	}

	public void setMaxDownloadSize(long size) {
		WebMessageDisplayVisitor.setMaxDownloadMaxSize(size);
	}

	public String escapeText(String line)
	{
		// Null becomes an empty string rather than an error.
		if(line == null)
			return "";

		StringBuffer text = new StringBuffer();

		for(int n = 0; n < line.length(); n++)
		{
			char ch  = line.charAt(n);

			// Example: a<b c becomes a&lt;b&#32;c; backslashes pass through unchanged and any
			// other character is copied as it is.
			if(ch == '<')
				text.append("&lt;");
			else if(ch == '>')
				text.append("&gt;");
			else if(ch == '"')
				text.append("&quot;");
			else if(ch == '&')
				text.append("&amp;");
			else if(ch == '\\')
				text.append("\\");
			else if(ch == ' ')
				text.append("&#32;");
			else
			{
				char[] chs = { ch };
				text.append(new String(chs));
			}
		}
		return text.toString();
	}

	//--------------------------------------------------------
	// 画面で使用する最上位のURLを設定する
	//--------------------------------------------------------
  public void setBaseURL(String url)
  {
		// The url is used verbatim with pc/ appended, so it needs a trailing slash: /mail/ becomes
		// /mail/pc/.
		_baseURL = new StringBuffer().append(url)
																 .append("pc/")
		    										         .toString();

		// Registered as the %%baseurl%% default tag so that templates can refer to it.
		addDefaultTag("%%baseurl%%", _baseURL);
  }


}
