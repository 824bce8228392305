/*
 * Renders a parsed mail message as paged markup text for a terminal. MessageVisitor calls visit
 * for each header and content part, and every piece of output goes through appendText or
 * appendHtmlText into one shared buffer. A page holds at most _maxSize bytes, measured in the
 * output charset. When new text would pass that limit, the page counter moves on; on the requested
 * page, the result is captured and later output is dropped. With a VirtualText from the mailer
 * context, paging position comes from that object and parts are read from it line by line.
 * Attachments are shown as label text, optionally with a link, and most markup pieces come from
 * small public methods that subclasses can override.
 */
package jp.co.pellarex.xgate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.ContentTransferEncoding;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.StringUtil;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.HtmlTextExtractor;
import jp.co.pellarex.xgate.util.VirtualText;
import jp.co.pellarex.xgate.util.media.MediaChecker;

import org.apache.oro.text.perl.Perl5Util;

  /**
   * メール表示のためのvisitorです。
   */
public class MessageDisplayVisitor extends MessageVisitor {
  /**
   * Lower bound for _maxSize; setMaxData never stores a smaller page length.
   */
  protected static final int MIN_PAGE_LENGTH = 500;
  private Charset _charset;
  /**
   * Output of the current page; checkPageOver measures its bytes plus any new text against
   * _maxSize.
   */
  private StringBuffer _buffer = new StringBuffer();
  /**
   * Once true, appendText and appendHtmlText discard all further text.
   */
  private boolean _isExistNextPage = false;
  /**
   * Requested page index, counted from 0; _curPage counts the pages passed while filling the
   * buffer.
   */
  private int _showPage;
  private int _curPage = 0;
  /**
   * Snapshot of the buffer taken when the requested page fills up.
   */
  private String _resultPage;
  private boolean _isColor = false;
  private int _maxSize = MIN_PAGE_LENGTH;  // 表示するメッセージの最大サイズ
  /**
   * 30 * 1024 * 10 = 307200 bytes; non-image attachments must be smaller than this to get a link.
   */
  private long _maxConvertsize = 30 * 1024 * 10; // 変換可能なメールの最大サイズ(byte)
  private boolean _isShowAttachment = false; // 添付ファイルのダウンロードを許可するか
  private int _maxAttachsize = 0; // 表示可能な添付ファイルのサイズ
  /**
   * Result of the last page-size check; the VirtualText branch of visit returns early while it is
   * true.
   */
  private boolean _isPageOver = false; // 出力したテキストがページ長を越えるか
  private boolean _isShowHeader = true;

  /**
   * Byte limit for the mobile download link; 0 disables the link.
   */
  private long _maxDownloadSizeMobile = 0;

  /** コンテキスト */
  private MailerContext _context;

  /** メッセージUID */
  private MessageUid _uid;

  /** VirtualText */
  private VirtualText _vText;

  /** XGateContext */
  private XGateContext _terminal;


  /**
   * Builds a visitor with no context, VirtualText or terminal; main uses it only to exercise
   * trimHtmlTag.
   */
  public MessageDisplayVisitor(int page, boolean iscolor) {
    super();
    _showPage = page;
    _curPage = 0;
    _isColor = iscolor;
  }

  /**
   * コンストラクタです。
   * @param uid MessageUid
   * @param page ページ番号
   * @param terminal XGateContext
   */
  public MessageDisplayVisitor(MessageUid uid, int page, XGateContext terminal) {
    super();
    _showPage = page;
    _curPage = 0;
    _isColor = terminal.isColor();
    _isShowHeader = terminal.isShowHeaderInMessageView();
    _context = terminal.getMailerContext();
    _uid = uid;

    // When the context supplies a VirtualText, that VirtualText is positioned on the requested
    // page and _curPage starts there, so the buffer holds only that page's text.
    _vText = _context.getVirtualText();
    if (_vText != null) {
        _vText.setPage(_showPage);
        _curPage = _showPage;
    }

    // A null output charset falls back to Shift_JIS in setCharset.
    setCharset(terminal.getOutputCharset());
    _terminal = terminal;
  }

  public void setCharset(Charset charset) {
    if (charset != null) {
        _charset = charset;
    } else {
        _charset = Charset.SHIFT_JIS;
    }
  }

  public Charset getCharset() {
      // Falls back to Shift_JIS when no charset has been set.
      return (_charset == null) ? Charset.SHIFT_JIS : _charset;
  }

  public String getJavaEncoding() { return getCharset().getJavaEncoding(); }

    //
    // 文字列 line を max_byte バイト以内に収まるよう先頭から切り出す
    public String shortString(String line, int max_byte) {
	// Adds characters one at a time while the running byte count in the output encoding stays
	// within max_byte. For example, with Shift_JIS, "あいう" and max_byte 5 give "あい": 2+2 bytes fit,
	// and the third character would make 6.
	StringBuffer sb = new StringBuffer();

	try {

	int buf_length = 0;	// バッファーに溜まったバイト数

	for (int n = 0; n < line.length(); n++) {
	    String s = new Character(line.charAt(n)).toString();

	    // java:z下 null文字1バイト対策
	    if (s.getBytes(getJavaEncoding()).length == 0)
	    	break;

	    int ss = s.getBytes(getJavaEncoding()).length;	// 対象文字のバイト数

	    // The first character that would pass the limit ends the walk, so the result never exceeds
	    // max_byte bytes.
	    if ((buf_length + ss) > max_byte)
		return sb.toString(); // 限界を達した場合

	    sb.append(s);
	    buf_length += ss;
	}

	} catch (java.io.UnsupportedEncodingException e) {
	    // On an unknown encoding, the characters gathered so far are returned.
	    Logger.error(e);
	}

	Logger.info("yyyyyyy");
	return sb.toString(); // 最後までいった場合
    }

    /**
     * 
     */
    public StringBuffer getBuffer() {
        return _buffer;
    }

    /**
     * 
     */
    public String getText() {
        return _buffer.toString();
    }

  /**
   * 次のページの存在を設定します。
   * @param exist 次のページの存在
   */
  public void setIsExitsNextPage(boolean exist) {
    _isExistNextPage = exist;
  }

  /**
   * 次のページの存在を返します。
   * @return 次のページの存在
   */
  public boolean isExistNextPage() {
    return _isExistNextPage;
  }

  /**
   * カラーを表示するか返します。
   * @return カラーを表示するか
   */
  public boolean isColor() {
    return _isColor;
  }

  /**
   *
   */
  public String getBR() {
    return "<br>";
  }

  /**
   *
   */
  public String getHR() {
    return "<hr>";
  }

  /**
   *
   */
  public String getWRAP() {
    return "";
  }

  /**
   *
   */
  public String escapeText(String text) {
    // Returns text unchanged here; header values and attachment names pass through it before
    // output.
    return text;
  }

  /**
   *
   */
  public String format(String text) {
    // Identity here; each body line passes through it before the page check, so the size of an
    // override's output is what gets paged.
    return text;
  }

  /**
   *
   */
  public MediaChecker createMediaChecker(SimpleContent message) {
    return MediaChecker.createCHtmlMediaChecker(message);
  }

  /**
   *
   */
  public String getAttachmentTag(SimpleContent message) {
    // Empty here; makeAttachmentAnchor places it before the attachment name when a link is
    // allowed.
    return "";
  }

  /**
   * 表示時点の最大サイズ、変換可能な最大サイズを設定します。
   * @param max_size 最大サイズ
   * @param max_convertsize 変換可能な最大サイズ
   */
  public void setMaxData(int max_size, long max_convertsize) {
    // Values below MIN_PAGE_LENGTH are raised to it, so 200 becomes 500 while 800 stays 800; the
    // convert limit is stored as given.
    if (max_size >= MIN_PAGE_LENGTH)
      _maxSize = max_size;
    else
      _maxSize = MIN_PAGE_LENGTH;
    _maxConvertsize = max_convertsize;
  }

  /**
   * 添付ファイルのダウンロードを許可するか設定します。
   * @param isShow 添付ファイルのダウンロードを許可するか
   * @param max_attachsize 最大ファイルサイズ
   */
  public void setAttachment(boolean isShow, int max_attachsize) {
    _isShowAttachment = isShow;
    // _maxAttachsize limits image attachments in makeAttachmentAnchor.
    _maxAttachsize = max_attachsize;
  }

  /**
   * 添付ファイルのダウンロードを許可するサイズ(アンカーを張る)を設定します。
   * @param size 最大ファイルサイズ
   */
  protected void setMaxDownloadSizeMobile(long size) {
    _maxDownloadSizeMobile = size;
  }

  /**
   *
   */
  public String getAttachImageURL() {
    return null;
  }

  /**
   *
   */
  public String getAttachDataName(SimpleContent message) {
    // The part's toString serves as the attachment name for both makeAttachmentAnchor and
    // isShowDownloadAnchorMobile.
    return message.toString();
  }

  /**
   * ページを超えるか判断します。
   * @param text 追加するテキスト
   * @return ページを超えるか
   */
  private boolean checkPageOver(String text) {
    // Empty text never overflows. Each call encodes the whole buffer plus the new text, so the
    // cost grows with the page size.
    if (text.length() == 0) return false;
    String appendText = (_buffer.toString() + text);
    try {
      // A non-positive _maxSize disables paging; an encoding failure counts as overflow.
      boolean result = appendText.getBytes(getJavaEncoding()).length > _maxSize && _maxSize > 0;
      return result;
    } catch (UnsupportedEncodingException e) {
      Logger.warn(e);
      return true;
    }
  }

  /**
   * テキストを追加します。
   * @param text 追加するテキスト
   */
  protected void appendText(String text) {
    // After the requested page is complete, all later text is dropped.
    if (isExistNextPage()) return;

      _isPageOver = checkPageOver(text);
      if (_isPageOver)
          Logger.debug("page over : "+text);

    // Example without VirtualText, with _maxSize 500 and _showPage 1: page 0 fills up, the
    // overflowing text starts page 1, and _curPage becomes 1. The next overflow saves page 1 in
    // _resultPage and sets the next-page flag; the overflowing text itself is not part of the
    // saved page.
    if (_isPageOver) {
      // With VirtualText the buffer already starts at the requested page, so the first overflow
      // ends it and tells the VirtualText where the page stopped.
      if (_vText != null) {
        setIsExitsNextPage(true);
        _vText.setEnd();
        _resultPage = _buffer.toString();
      } else {
        if (_curPage < _showPage) {
          _buffer.setLength(0);
          _buffer.append(text);
          _curPage++;
        } else if (_curPage == _showPage) {
          _resultPage = _buffer.toString();
          _curPage++;
          setIsExitsNextPage(true);
        }
      }
    } else {
      _buffer.append(text);
    }
  }

  /**
   * HTML文をテキストを追加します。
   * @param text 追加するテキスト
   */
  protected void appendHtmlText(String text) {
    // Same paging as appendText without VirtualText, but always counted through _curPage, even
    // when a VirtualText is present.
    if (isExistNextPage()) return;

    _isPageOver = checkPageOver(text);
    if (_isPageOver)
        Logger.debug("page over : "+text);

    if (_isPageOver) {

        Logger.debug("page over : " + _curPage + "," + _showPage);

        if (_curPage < _showPage) {
          _buffer.setLength(0);
          _buffer.append(text);
          _curPage++;
        } else if (_curPage == _showPage) {
          _resultPage = _buffer.toString();
          _curPage++;
          setIsExitsNextPage(true);
        }
    } else {
      _buffer.append(text);
    }
  }

  /**
   *
   */
  static final String[][] headerTable =
   {
     {"Subject", "%%subject%%:"},
     {"Date", ""},
     {"From", "%%from%%:"},
   };


  /**
   *
   */
  public String getHeaderText(String header, String value) {
    return header + value + getBR();
  }

  /**
   *
   */
  public void visit(MessageHeader header, int level) {
    // Nested message headers, at a level above 1, are set off by a separator line before their
    // fields.
    if (level > 1) {
      appendText("-=-=-=-=-"+getBR());
    }

    // ヘッダを表示しないなら、ここで終わり
    if (!_isShowHeader) return;

    // 32文字を超える部分は表示しない
    int MAX_LEN = 32;

    // 表示するヘッダを順に出力する。
    for (int n = 0; n < headerTable.length; n++) {
      // Fields are output in table order: Subject, Date, then From. The second column is the label
      // token written before the value; Date has none.
      String name = headerTable[n][0];
      if (name.equalsIgnoreCase("subject")) {
        Envelope envelope = new Envelope(header.toString());
        String value = envelope.getSubject();
        if (value.length() > 0) {
          // Cut to MAX_LEN (32) characters before escaping, so an escaping override can make the
          // shown text longer; an empty subject writes nothing.
          if (value.length() > MAX_LEN) {
            value = value.substring(0, MAX_LEN);
          }
          value = escapeText(value);
          appendText(getHeaderText(headerTable[n][1], value) + "\n");
        }
      } else if (name.equalsIgnoreCase("from")) {
        String value = header.extract("From");
        // 制御コードがあったらデコードする
        if (Code.haveControlCode(value)) value = Code.toUnicode(value, "JISAutoDetect");
        if (value.length() > 0) {
          // MailAddressにする
          MailAddress address = new MailAddress(value);

          // nicknameを取得、なければaddrspec
          String comment = address.getNickname();
          // The display name is preferred, and the bare address is used only when the nickname is
          // empty; either is cut to 32 characters.
          if (comment.length() == 0) {
            comment = address.getAddress();
          }

          if (comment.length() > MAX_LEN) {
            comment = comment.substring(0, MAX_LEN);
          }
          comment = escapeText(comment);
          // Linking depends on the same customer check as the date branch; the default getAnchor
          // ignores the address and writes plain header text.
          if(this.isLinkMailAddress()){
            appendText(getAnchor(headerTable[n][1], comment, address) + "\n");
          } else {
            appendText(getHeaderText(headerTable[n][1], comment) + "\n");
          }
        }
      } else if (name.equalsIgnoreCase("date")) {
        // The customer-specific branch formats with a pattern from the terminal resource
        // MAIL_DATE; otherwise the default locale's short date and time style is used.
        if (_context.isCustomerTokyoGas()) {
          Envelope envelope = new Envelope(header.toString());
          Date date = envelope.getDate();
          SimpleDateFormat df = new SimpleDateFormat(_terminal.getResourceString("MAIL_DATE"));
          appendText(getHeaderText(headerTable[n][1], df.format(date)) + "\n");
        } else {
          Envelope envelope = new Envelope(header.toString());
          Date date = envelope.getDate();
          DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
          appendText(getHeaderText(headerTable[n][1], df.format(date)) + "\n");
        }
      }

    }

    // Subclasses whose getHR() is empty get a line break after the header block instead of a rule.
    if (this.getHR().length() > 0) {
      appendText(getHR() + "\n");
    } else {
      appendText(getBR() + "\n");
    }

  }

  /**
   * Anchor を取得する。
   * 
   * @param name ヘッダ名
   * @param comment 表示する名前
   * @param address メールアドレス
   * @return ヘッダの表示文字列
   */
  protected String getAnchor(String name, String comment, MailAddress address) {
    // Default ignores the address and writes the same text as getHeaderText.
    return getHeaderText(name, comment);
  }

  /**
   * メールアドレスをリンクにするか判断する。
   * 
   * @return リンクにするなら true
   */
  private boolean isLinkMailAddress() {
    return this._context.isCustomerTokyoGas();
  }

  /**
   *
   */
  public void visit(SimpleContent message, int level) {
    ContentType ct = message.getContentType();
    // alternative の HTML パートは表示しない
    if (ct.isType("text", "html") && (message.isAlternativePart())) {
      return;
    }

    // VirtualTextを使用しない場合
    if (_vText == null) {
      if (!message.isTextPart()) {
        String text = makeAttachmentAnchor(message);
        appendText(text);
      } else {
        String s = message.getText();
        try {
          if (ct.isType("text", "html")) {
            displayHtmlPart(s);
          } else {
            BufferedReader reader = new BufferedReader(new StringReader(s));
            appendText(getWRAP());
            String line;
            while ((line = reader.readLine()) != null) {
              // Lines for which Text.lessOf(line, " ") holds are output as empty lines.
              if (Text.lessOf(line, " ")) {
                line = "";
              }

              String folding = line;
              int start = 0, end = line.length();

              line = "";
              // Each source line is cut into chunks of at most _maxSize characters; for example,
              // 1200 characters with _maxSize 500 give 500, 500 and 200. An empty line runs the
              // loop once and writes only its break.
              do {
                // メールを分割する。
                if (end - start > _maxSize) {
                  line = folding.substring(start, start + _maxSize);
                } else {
                  line = folding.substring(start, end);
                }

                // 出力すると表示領域より大きくなる場合、行を短くする。
                if (checkPageOver(Text.trimControlChar(format(line)))) {
                  StringBuffer sb = new StringBuffer();

                  for (int n = 0; n < line.length(); n++) {
                    sb.append(line.charAt(n));
                    if (checkPageOver(
                        Text.trimControlChar(format(sb.toString())))) {
                      // Keeps the first n characters, dropping the one that caused the overflow.
                      sb.setLength(n);
                      break;
                    }
                  }
                  // If not even one character fits, the chunk is kept whole so appendText can
                  // start the next page with it.
                  if (sb.length() > 0) {
                    line = sb.toString();
                  }
                }

                appendText(Text.trimControlChar(format(line)));
                // Advances by the characters actually written; the loop ends once the whole line
                // is consumed.
                start += line.length();
              } while (start != end);

              appendText(getBR());
            }
          }
        } catch (IOException e) {
          Logger.error(e);
        }
      }
    } else {
      // VirtualTextを使用する場合

      _vText.setSection(_uid, message);
      // Once an earlier part has reached a page break, later parts add nothing.
      if (_isPageOver) {
        return;
      }
      // The buffer is cleared when the VirtualText says the header is not shown on this page, so
      // such a page starts with body text only.
      if (!_vText.isShowHeader(new Integer(_showPage)) && !isExistNextPage()) {
        _buffer.setLength(0);
      }

      if (message.isTextPart() && (!message.isAttachmentPart())) {
        try {
          appendText(getWRAP());
          if(!ct.isType("text", "html")) {
            int max_byte; // maxsize 内のバイト数
            int folding;
            // The fold width is computed once, in characters, from the space left in the buffer
            // when the part starts.
            folding = _maxSize - _buffer.length();

            String line;

            while ((line = _vText.getLine(folding)) != null) {

              if (Text.lessOf(line, " ")) {
                line = "";
              }

              String before = line;
              int length = line.length();
              // ページに収まるまで行を短くする
              while (checkPageOver(Text.trimControlChar(format(line)))) {
            	byte[] data = line.getBytes(this.getJavaEncoding());
            	max_byte = data.length - 10;
            	if (max_byte <= 30) {
					break;
				}
                line = this.shortString(line, max_byte);
              }
              appendText(Text.trimControlChar(format(line)));
              // Any cut-off tail is appended right after; if it does not fit either, appendText
              // marks the page end in the VirtualText.
              if (line.length() < length) {
                appendText(Text.trimControlChar(
                    format(before.substring(line.length(), length))));
              }

              appendText(getBR());
            }

            // Plain text is finished here; only HTML parts fall through to displayHtmlPart.
            return;
          }
          displayHtmlPart(message);

        } catch (IOException e) {
          Logger.error(e);
        }
      } else {
        // 表示ページが仕込まれているページよりも手前なら表示しない(end pageがあってたら)
        int sectionPageNo = _vText.getSectionData().getFirstPage();
        // A section first page of -1 means no page is recorded yet, so the attachment is shown.
        if (_showPage > sectionPageNo && sectionPageNo != -1) return;

        // ファイル名を取得
        String fileName = _vText.getAttachFileName();
        // パートを表示する時は一気に送る
        if (Text.isEmpty(fileName)) {
          // The anchor is built once and stored in the VirtualText, so later pages reuse the same
          // text.
          fileName = makeAttachmentAnchor(message);
          // VirtualTextにファイル名を覚えさせる
          _vText.setAttachFileName(fileName);
        }

        appendText(fileName);

        // ページをまたいでいないならページまでいれる(ヘッダの先頭に戻すため)
        if (!_isPageOver && sectionPageNo == -1) {
          // When the anchor fit and no page was recorded, the current page becomes the section's
          // first page and its end is reset to -1.
          _vText.getSectionData().setPage(new Integer(_showPage));
          // パート終了を初期化
          _vText.getSectionData().setSectionEnd(new Integer(-1));
        }
      }
    }

  }

    // セクション自体の最大サイズをHTMLメールについては、このサイズ以下とする。
    private final int MAX_HTML_SIZE = 500 * 1024;

    private void displayHtmlPart(SimpleContent message) throws IOException {
        // Reads at most MAX_HTML_SIZE of the section through VirtualText. The returned string's
        // characters are taken as raw ISO-8859-1 bytes and decoded again in the part's charset, or
        // with JISAutoDetect when the part names none.
        String s1 = _vText.fetchPart(_uid.longValue(), message.getBody().getSectionName(), 0, this.MAX_HTML_SIZE);

        Charset message_charset = message.getContentType().getCharset();
        if (message_charset == null) {
            s1 = new String(s1.getBytes("8859_1"), "JISAutoDetect");
        } else {
            s1 = StringUtil.toString(s1.getBytes("8859_1"), message_charset.getJavaEncoding());
        }

        this.displayHtmlPart(s1);
    }

    /**
     * htmlの表示を行う。
     * 
     * @param message HTML文字列
     * @throws IOException
     */
    private void displayHtmlPart(String message) throws IOException {
        BufferedReader src = new BufferedReader(new StringReader(message));

        HtmlTextExtractor extractor = new HtmlTextExtractor();

        // HtmlTextExtractor turns the markup into text lines, which are then paged one by one.
        StringBuffer buf = extractor.extract(src);
        
        BufferedReader reader = new BufferedReader(new StringReader(buf.toString()));
        // Page counting restarts at 0 here, so appendHtmlText pages the HTML text from its own
        // start, whatever _curPage held before.
        _curPage = 0;

        String line;
        while((line = reader.readLine()) != null) {
        	
          int max_byte; // maxsize 内のバイト数
          
          if (Text.lessOf(line, " ")) {
            line = "";
          }
          
          // Only lines longer than a whole page are shortened. Each pass drops 10 bytes, or half
          // the bytes when the line is over 500, e.g. 1200 then 600 then 300, then 10 at a time.
          // Shortening stops when the line plus a break fits or the next limit would be 30 bytes
          // or less.
          if (Text.trimControlChar(format(line)).getBytes(this.getJavaEncoding()).length > _maxSize) {
        	while (checkPageOver(
                Text.trimControlChar(format(line)) + getBR())) {
        	byte[] data = line.getBytes(this.getJavaEncoding());
        	int delta = 10;
        	if (data.length > 500) {
        	  delta = data.length / 2;
        	}
        	max_byte = data.length - delta;
        	if (max_byte <= 30) {
				break;
			}
        	line = this.shortString(line, max_byte);
          	} // while
          } // if

          // Text and break are appended separately, so a page can end between a line and its
          // break.
          this.appendHtmlText(Text.trimControlChar(format(line)));
          this.appendHtmlText(this.getBR());
    
        }

    }

    /*
     *  正規表現の区切り文字 / をエスケープする
     */
    private String escapeRegexParameter(String param) {
        Perl5Util reg = new Perl5Util();

        // Replaces each / with \/ so the value can be placed inside an s/.../.../ expression.
        param = reg.substitute("s/\\//\\\\\\//g", param);

        return param;
    }
    
    

    /**
     * trim html
     */
    protected String trimHtmlTag(String line) {
      // Works on a single line. Break and paragraph tags become a space plus CRLF, and title
      // content is removed even when only its start or end tag is on this line.
      line = line.trim();

      Perl5Util reg = new Perl5Util();

      line = reg.substitute("s/<br>/ \\\r\\\n/gi", line);

      line = reg.substitute("s/<p>/ \\\r\\\n/gi", line);

      // <title>〜 </title> の処理
      line = reg.substitute("s/<title>.*<\\/title>//gi", line);
      line = reg.substitute("s/<title>.*$//gi", line);
      line = reg.substitute("s/^.*<\\/title>//gi", line);

      // html tag を削除する
      line = reg.substitute("s/<[^>]*>//g", line);
      // Also removes tag fragments cut off at the start or end of the line.
      line = reg.substitute("s/^[^>]*>//g", line);
      line = reg.substitute("s/<[^<]*$//g", line);

      // 以下は html entity を処理
      line = reg.substitute("s/&quot;/\"/gi", line);
      line = reg.substitute("s/&#34;/\"/g", line);
      line = reg.substitute("s/&lt;/</gi", line);
      line = reg.substitute("s/&#60;/</g", line);
      line = reg.substitute("s/&gt;/>/gi", line);
      line = reg.substitute("s/#62/>/g", line);
      line = reg.substitute("s/&nbsp;/ /gi", line);
      // Any numeric entity not handled above becomes a question mark.
      line = reg.substitute("s/&#[0-9]*;/?/g", line);

      // 連続する空白を １つの空白に置換
      line = reg.substitute("s/[ ][ ]*/ /g", line);
      // The CRLF markers added for break and paragraph tags become getBR(); any / in the break
      // text is escaped first so it cannot end the pattern.
      line = reg.substitute("s/\\\r\\\n/" + escapeRegexParameter(this.getBR()) + "/g", line);

      return line;
    }

    /**
     * Builds the attachment line from the label token and the name, wrapped in a link only when
     * downloads are enabled, the media checker allows it, and the size and transfer-encoding
     * checks pass. Every result ends with the size in bytes, e.g. " (2048byte) ", then an optional
     * mobile download link and a break.
     */
    protected String makeAttachmentAnchor(SimpleContent message) {
        String attachName = getAttachDataName(message);
        if (attachName != null) attachName = escapeText(attachName);

        String text = "%%attachment%%" + attachName;
        MediaChecker mc = createMediaChecker(message);

        int size = message.getSize();

        if (_isShowAttachment
            && mc.canWrite()
            && attachName != null
            && attachName.length() > 0) {
      boolean bshow = false;

            ContentType type = message.getContentType();
            ContentTransferEncoding cte = message.getHeader().getContentTransferEncoding();

            // Images need a size above 0, below _maxAttachsize and encoding code 1. Other types
            // are checked only when the writer's conversion option is on, against _maxConvertsize
            // with code 1 or 0.
            if (type != null && type.getType().equalsIgnoreCase("image")) {
              if (size > 0 && size < _maxAttachsize && cte.getEncoding() == 1) {
        bshow = true;
              }
            } else if (type != null && _terminal.getWriter().isEnableJavacatOption()){
              if (size > 0 && size < _maxConvertsize && cte.getEncoding() == 1) {
            bshow = true;
          } else if (size > 0 && size < _maxConvertsize && cte.getEncoding() == 0) {
        bshow = true;
      }
            }

      // A link also needs a non-empty section name; the text before the name comes from
      // getAttachmentTag.
      if (bshow && !Text.isEmpty(message.getBody().getSectionName())) {
              text =
                "%%attachment%%"
                  + getAttachmentTag(message)
                  + attachName
                  + "</a>";
            } else if (size > 0) {
              // javacatが入っている場合 変換済みの物のみ表示 size != 0　の場合のみ
              text = "%%attachment%%"+ attachName;
            } else {
              // A size of 0 keeps the plain label built above.
              Logger.debug("message size : "+size);
            }
        }

      // 拡張子で表示可能なものであればダウンロードアンカーを設置する
      if (isShowDownloadAnchorMobile(message)) {
        return text + " ("+size+"byte) " + this.getDownloadAnchorTagMobile(message) + this.getBR();
      }
      return text + " ("+size+"byte) " + this.getBR();
    }

    // サイズが上限以下で受け取り可能なものなら、ダウンロードアンカーを設置する
    private boolean isShowDownloadAnchorMobile(SimpleContent message) {
        // A size of 0, a limit of 0, or a size over the limit each refuses the link before the
        // name is examined.
        int size = message.getSize();
        if (size == 0) {
        	return false;
        }
        
        if (this._maxDownloadSizeMobile == 0) {
        	return false;
        }
        
        if (this._maxDownloadSizeMobile < size) {
        	return false;
        }
        
        String attachName = getAttachDataName(message);
        if (attachName == null || attachName.length() == 0) return false;

        // MIMEデータの場合は常に可能
        if (attachName.equals("(MIME DATA)")) return true;

        // mediachecker で受け取り可能なものであれば可能
        MediaChecker mc = createMediaChecker(message);
        if (mc.canWrite()) return true;

        // 画像ファイルもOK
        if (attachName.toLowerCase().endsWith("jpg")
         || attachName.toLowerCase().endsWith("jpe")
         || attachName.toLowerCase().endsWith("jpeg")
         || attachName.toLowerCase().endsWith("png")) {
            // The suffix test ignores case and does not require a dot before the suffix.
            return true;
        }
        
        return false;
    }

    /**
     * 添付ファイルのダウンロードアンカーを取得する。
     * @param message 添付パート
     * @return ダウンロードアンカー
     */
    protected String getDownloadAnchorTagMobile(SimpleContent message) {
        // The %%servlet%% and ##uid## tokens are left in the link text; only the part's section
        // name is filled in here.
        return "<a href=\"%%servlet%%?cmd=DOWNLOAD_ATTACH_FILE&uid=##uid##&part="+message.getBody().getSectionName()+"\" class=\"cmd_btn\">download</a>";
    }
    
  /**
   * 代表のToアドレス取得
   * @return Toアドレス
   */
  protected String getToAddress(MimeHeader header) {
    // Returns the first To address, with " etc" added when there are more; three recipients give
    // the first address plus " etc", and none gives an empty string.
    MailAddress[] tolist = header.extractMailAddresses("to");
    String to = "";
    if (tolist.length > 0) {
      to = tolist[0].getAddress();
      if (tolist.length > 1) to = to + " etc";
    }
    return to;
  }

  /**
   * 代表のCcアドレス取得
   * @return アドレス
   */
  protected String getCcAddress(MimeHeader header) {
    // Same rule as getToAddress, applied to Cc.
    MailAddress[] cclist = header.extractMailAddresses("cc");
    String cc = "";
    if (cclist.length > 0) {
      cc = cclist[0].getAddress();
      if (cclist.length > 1) cc = cc + " etc";
    }
    return cc;
  }

  /**
   *
   */
  public static void main(String[] args) {
    // Sample lines, including tags cut at the line ends, each printed before and after
    // trimHtmlTag.
    String[] line = {
      "aaaaaa",
      "<Title>aaaa</title>",
      "aaaa</title>",
      "<title>aaaa",
      "DIV><FONT face=3DArial color=3D#0000ff size=3D2><br></FONT>&nbsp;</DIV",
    };

    MessageDisplayVisitor v = new MessageDisplayVisitor(0, true);
    for (int n = 0; n < line.length; n++) {
      System.out.println(line[n]);
      System.out.println(v.trimHtmlTag(line[n]));
      System.out.println("---");
    }

  }



}
