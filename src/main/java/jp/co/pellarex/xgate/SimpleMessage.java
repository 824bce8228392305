/*
 * Collects the parts of one outgoing mail (recipients, subject, body, quoted or forwarded text,
 * extra headers, attached messages and attached files) and turns them into a MIME byte stream in
 * build(). The add methods keep three address lists and skip entries that match an existing one
 * case-insensitively; createHeader joins the To and Cc lists into headers, while Bcc entries are
 * stored but never written. build() reflows the body, writes the header block in ISO-8859-1, then
 * writes either a lone text/plain body or a multipart/mixed body split by a generated boundary.
 * setDefaultString must run before the compact preview getters, which otherwise return null for an
 * empty subject, an empty body or a reply-all. File attachments are deleted from disk by reset,
 * removeAttachFile and finalization.
 */
package jp.co.pellarex.xgate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.HeaderTextEncoder;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.StringUtil;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.Language;

public class SimpleMessage{
    /**
     * Longest body line, in chars, that build() keeps; longer lines are cut into pieces of this
     * length.
     */
    static final int BODY_MAX_LINE = 450;

    private String _subject;
    private String _bodyText;

    /**
     * Each of the three recipient lists holds plain address Strings, in the order they were added.
     */
    private Vector _tolist;
    private Vector _cclist;
    private Vector _bcclist;
    private String _referrence;
    private String _replyMessageID;
    private boolean _isReplyAll = false;
    private boolean _isReplyMessage = false;
    private String _forward_message = null;

    /**
     * These three preview strings stay null until setDefaultString fills them from the resource
     * bundle.
     */
    private String _noSubjectMessage;
    private String _noBodyMessage;
    private String _replyAllMessage;
    private Language _default_locale = Language.Japanese;

    /**
     * Charset for the body part, the Subject and From encoders and attachment names; a null
     * charset passed to the two-argument constructor keeps this default.
     */
    private Charset _charset = Charset.ISO_2022_JP;

    private MessageUid _reply_uid = null;

    private boolean _isTextInclude = false;

    private String _fromName;
    private String _fromAddress;
    private String _replyTo = null;
    /**
     * Each element is a String[2] of header name and value, written after the fixed headers in
     * insertion order.
     */
    private Vector _headers;
    /**
     * Each element is the raw byte[] of a whole message, sent later as its own Message/rfc822
     * part.
     */
    private Vector _attachMessages;
    /**
     * Maps an attachment name to either a byte[] or a File; build(), reset and getAttachFileSize
     * branch on which of the two is stored.
     */
    private Hashtable _attachFiles;

    /**
     * Character limit for the subject and body previews before "..." is appended.
     */
    static final int MAX_LENGTH = 20;
    static final String SEPARATER = " ,;　，；";
    private boolean _isTransMessage = false;

    /**
     * Starts with empty recipient, header and attachment collections, so the list getters and
     * build() never meet a null collection.
     */
    public SimpleMessage(Language default_locale) {
        // 初期化したときは null
        _fromAddress = null;
        _fromName = null;
        _replyMessageID = null;
        _referrence = null;
        _forward_message = null;
        _bodyText = null;
        _subject = null;
        _tolist = new Vector();
        _cclist = new Vector();
        _bcclist = new Vector();
        _headers = new Vector();
        _attachMessages = new Vector();
        _attachFiles = new Hashtable();
        _default_locale = default_locale;
    }

    /**
     * Delegates to the one-argument constructor, then replaces the charset only when one is given.
     */
    public SimpleMessage(Language default_locale, Charset charset) {
        this(default_locale);
        if (charset != null) {
            _charset = charset;
        }
    }

    /**
     * Loads the three placeholder texts used by getCompactSubText, getCompactMailText and
     * getCompactToText in the reply-all case.
     */
    public void setDefaultString(XGateResource rs, Language locale) {
        _noSubjectMessage = getResourceString(rs, locale, "MAIL_NO_SUBJECT");
        _noBodyMessage = getResourceString(rs, locale, "MAIL_NO_TEXT");
        _replyAllMessage = getResourceString(rs, locale, "MAIL_ALL_REPLY");
    }

    /**
     * Deletes from disk the File entries of the attachment map but leaves the entries in place, so
     * a later build() would try to read files that no longer exist.
     */
    public void reset() {
        if (_attachFiles != null) {
            Enumeration e = _attachFiles.elements();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                if (o instanceof File) {
                    ((File) o).delete();
                }
            }
        }
    }

    /**
     * Runs reset when the object is collected, so File attachments are removed even if no caller
     * clears them.
     */
    protected void finalize() throws Throwable {
        reset();
        super.finalize();
    }

    public String getResourceString(XGateResource rs, Language locale, String id) {
        return rs.getString(locale, id);
    }

    /**
     * A null argument is ignored and keeps any earlier subject; otherwise the text is stored after
     * StringUtil.toZenkakuKatakana.
     */
    public void setSubject(String val) {
        if (val != null) {
            _subject = StringUtil.toZenkakuKatakana(val).toString();
        }
    }

    /**
     * Same rule as setSubject: null is ignored, other text is stored after
     * StringUtil.toZenkakuKatakana.
     */
    public void setMessage(String val) {
        if (val != null) {
            _bodyText = StringUtil.toZenkakuKatakana(val).toString();
        }
    }

    /**
     * Returns true for a missing body, otherwise whether the body fits in max_size.
     */
    public boolean validateMessageText(int max_size) {
        if (_bodyText == null)
            return true;

        try {
            // ISO-8859-1 gives exactly one byte per char, so this compares the character count
            // with max_size; a 100-char Japanese body passes with max_size 100.
            byte[] data = _bodyText.getBytes("8859_1");
            if (data.length <= max_size) {
                return true;
            } else {
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Puts the email argument in front of the first line and after every newline, then stores the
     * result via setMessage. For val "ab\ncd" and email "> " the body becomes "> ab\n> cd"; a
     * trailing newline leaves a lone "> " at the end.
     */
    public void setQuoteMessage(String val, String email) {
        if (val != null) {
            StringBuffer stb = new StringBuffer();
            for (int m = 0; m < val.length(); m++) {
                char c = val.charAt(m);
                if (c == '\n') {
                    stb.append(new StringBuffer("\n").append(email).toString());
                } else {
                    // The prefix for the first line is added only when the first char is not a
                    // newline; a leading newline instead gets the prefix after it.
                    if (m == 0) {
                        stb.append(email);
                    }
                    char[] a = new char[1];
                    a[0] = c;
                    stb.append(new String(a));
                }
            }
            setMessage(stb.toString());
        }
    }

    /**
     * Stored after StringUtil.toZenkakuKatakana; build() appends it after the body with a CRLF
     * between.
     */
    public void setForwardMessage(String val) {
        if (val != null) {
            _forward_message = StringUtil.toZenkakuKatakana(val).toString();
        }
    }

    /**
     * Null keeps the earlier value; a non-null value becomes the References header.
     */
    public void setReferrence(String val) {
        if (val != null) {
            _referrence = val;
        }
    }

    /**
     * Null keeps the earlier value; a non-null value becomes the In-Reply-To header.
     */
    public void setReply(String val) {
        if (val != null) {
            _replyMessageID = val;
        }
    }

    public void addTo(String text) {
        addTo(text, true);
    }

    public void addTo(String text, boolean isEach) {
        if (text == null || Text.isEmpty(text))
            return;

        if (isEach) {
            StringTokenizer st = new StringTokenizer(text, " ,");
            while (st.hasMoreElements()) {
                String addr = st.nextToken().trim();
                if (Text.isEmpty(addr)) {
                    continue;
                } else {
                    boolean flag = true;
                    for (int i = 0; i < _tolist.size(); i++) {
                        String to = (String) _tolist.elementAt(i);
                        if (compareToIgnoreCase(to, addr) == 0) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        _tolist.addElement(addr);
                    }
                }
            }
        } else {
            // With isEach false the whole text is one entry, untrimmed and unsplit, added only if
            // no existing entry matches it case-insensitively.
            for (int i = 0; i < _tolist.size(); i++) {
                String to = (String) _tolist.elementAt(i);
                if (compareToIgnoreCase(to, text) == 0) {
                    return;
                }
            }
            _tolist.addElement(text);
        }
    }

    /**
     * Splits text on space, comma, semicolon and their full-width forms; the first token
     * overwrites the entry at index and any further tokens go to the end of the list, with no
     * duplicate check. [a,b,c] with replaceTo(0, "x;y") becomes [x,b,c,y]. An index at or past the
     * size does nothing.
     */
    public void replaceTo(int index, String text) {
        if (text != null && !Text.isEmpty(text)) {
            if (index < _tolist.size()) {
                StringTokenizer st = new StringTokenizer(text, " ,;　，；");
                boolean changed = false;
                while (st.hasMoreElements()) {
                    String address = st.nextToken().trim();
                    if (Text.isEmpty(address)) {
                        continue;
                    }
                    if (changed) {
                        _tolist.addElement(address);
                    } else {
                        _tolist.setElementAt(address, index);
                        changed = true;
                    }
                }
            }
        }
    }

    /**
     * Indexes at or past the size are ignored; the following entries shift down by one.
     */
    public void removeTo(int index) {
        if (index >= _tolist.size())
            return;
        _tolist.removeElementAt(index);
    }

    public void eraseTo() {
        _tolist.removeAllElements();
    }

    public void addCc(String text) {
        addCc(text, true);
    }

    /**
     * Uses the same splitting and case-insensitive duplicate rule as addTo, applied to the Cc
     * list.
     */
    public void addCc(String text, boolean isEach) {


        if (isEach) {
            StringTokenizer st = new StringTokenizer(text, " ,");
            while (st.hasMoreElements()) {
                String addr = st.nextToken().trim();
                if (Text.isEmpty(addr)) {
                    continue;
                } else {
                    boolean flag = true;
                    for (int i = 0; i < _cclist.size(); i++) {
                        String cc = (String) _cclist.elementAt(i);
                        if (compareToIgnoreCase(cc, addr) == 0) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        _cclist.addElement(addr);
                    }
                }
            }
        } else {
            for (int i = 0; i < _cclist.size(); i++) {
                String cc = (String) _cclist.elementAt(i);
                if (compareToIgnoreCase(cc, text) == 0) {
                    return;
                }
            }
            _cclist.addElement(text);
        }
    }

    /**
     * Works like replaceTo on the Cc list: the first token overwrites index, the rest are appended
     * at the end.
     */
    public void replaceCc(int index, String text) {
        if (text != null && !Text.isEmpty(text)) {
            if (index < _cclist.size()) {
                StringTokenizer st = new StringTokenizer(text, " ,;　，；");
                boolean changed = false;
                while (st.hasMoreElements()) {
                    String address = st.nextToken().trim();
                    if (Text.isEmpty(address)) {
                        continue;
                    }
                    if (changed) {
                        _cclist.addElement(address);
                    } else {
                        _cclist.setElementAt(address, index);
                        changed = true;
                    }
                }
            }
        }
    }

    public void removeCc(int index) {
        if (index >= _cclist.size())
            return;
        _cclist.removeElementAt(index);
    }

    public void eraseCc() {
        _cclist.removeAllElements();
    }

    public void addBcc(String text) {
        addBcc(text, true);
    }

    /**
     * Uses the same splitting and case-insensitive duplicate rule as addTo, applied to the Bcc
     * list.
     */
    public void addBcc(String text, boolean isEach) {


        if (isEach) {
            StringTokenizer st = new StringTokenizer(text, " ,");
            while (st.hasMoreElements()) {
                String addr = st.nextToken().trim();
                if (Text.isEmpty(addr)) {
                    continue;
                } else {
                    boolean flag = true;
                    for (int i = 0; i < _bcclist.size(); i++) {
                        String bcc = (String) _bcclist.elementAt(i);
                        if (compareToIgnoreCase(bcc, addr) == 0) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        _bcclist.addElement(addr);
                    }
                }
            }
        } else {
            for (int i = 0; i < _bcclist.size(); i++) {
                String bcc = (String) _bcclist.elementAt(i);
                if (compareToIgnoreCase(bcc, text) == 0) {
                    return;
                }
            }
            _bcclist.addElement(text);
        }
    }

    /**
     * Works like replaceTo on the Bcc list: the first token overwrites index, the rest are
     * appended at the end.
     */
    public void replaceBcc(int index, String text) {
        if (text != null && !Text.isEmpty(text)) {
            if (index < _bcclist.size()) {
                StringTokenizer st = new StringTokenizer(text, " ,;　，；");
                boolean changed = false;
                while (st.hasMoreElements()) {
                    String address = st.nextToken().trim();
                    if (Text.isEmpty(address)) {
                        continue;
                    }
                    if (changed) {
                        _bcclist.addElement(address);
                    } else {
                        _bcclist.setElementAt(address, index);
                        changed = true;
                    }
                }
            }
        }
    }

    public void removeBcc(int index) {
        if (index >= _bcclist.size())
            return;
        _bcclist.removeElementAt(index);
    }

    public void eraseBcc() {
        _bcclist.removeAllElements();
    }

    /**
     * Marks the message as a reply as well, so isReplyMessage turns true even when isall is false.
     */
    public void setReplyAll(boolean isall) {
        _isReplyMessage = true;
        _isReplyAll = isall;
    }

    public void setReplySourceUID(MessageUid val) {
        _reply_uid = val;
    }

    public MessageUid getReplySourceUID() {
        return _reply_uid;
    }

    /**
     * Returns "" rather than null, so createHeader can test it with Text.isEmpty.
     */
    public String getSubject() {
        if (_subject == null || _subject.length() == 0) {
            return "";
        } else {
            return _subject;
        }
    }

    /**
     * A 25-char subject yields its first 20 chars plus "..."; an empty one yields the placeholder
     * from setDefaultString.
     */
    public String getCompactSubText() {
        if (_subject == null || _subject.length() == 0) {
            return _noSubjectMessage;
        } else {
            if (_subject.length() > MAX_LENGTH) {
                return new StringBuffer(_subject.substring(0, MAX_LENGTH)).append("...").toString();
            } else {
                return _subject;
            }
        }
    }

    public String getBodyText() {
        if (_bodyText == null || _bodyText.length() == 0) {
            return "";
        } else {
            return _bodyText;
        }
    }

    /**
     * Builds the body preview by the same 20-char rule as getCompactSubText, falling back to the
     * empty-body placeholder.
     */
    public String getCompactMailText() {
        if (_bodyText == null || _bodyText.length() == 0) {
            return _noBodyMessage;
        } else {
            if (_bodyText.length() > MAX_LENGTH) {
                return new StringBuffer(_bodyText.substring(0, MAX_LENGTH)).append("...").toString();
            } else {
                return _bodyText;
            }
        }
    }

    /**
     * Returns null, not "", when there is no forwarded text.
     */
    public String getForwardMessage() {
        if (_forward_message == null || _forward_message.length() == 0) {
            return null;
        } else {
            return _forward_message;
        }
    }

    private int getForwardMessageLength() {
        if (_forward_message == null || _forward_message.length() == 0) {
            return 0;
        } else {
            return _forward_message.length();
        }
    }

    public boolean hasForwardMessage() {
        if (_forward_message == null || _forward_message.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public String getReferrence() {
        return _referrence;
    }

    public String getReplyMessageID() {
        return _replyMessageID;
    }

    public int getToSize() {
        return _tolist.size();
    }

    /**
     * Returns the live Vector, so changes made through it bypass the duplicate checks of addTo.
     */
    public Vector getTo() {
        return _tolist;
    }

    public String getToString(int index) {
        if (index >= _tolist.size())
            return null;
        else
            return (String) _tolist.elementAt(index);
    }

    /**
     * Joins entries with a bare comma and no space; this string becomes the To header.
     */
    public String getToString() {
        if (_tolist.size() == 0) {
            return "";
        }
        StringBuffer stb = new StringBuffer();
        for (int i = 0; i < _tolist.size(); i++) {
            stb.append((String) _tolist.elementAt(i));
            if (i < _tolist.size() - 1)
                stb.append(",");
        }
        return stb.toString();
    }

    /**
     * In reply-all mode shows the placeholder instead of addresses; otherwise shows the first
     * address, and [a,b] becomes "a etc".
     */
    public String getCompactToText() {
        if (_isReplyAll) {
            return _replyAllMessage;
        } else {
            if (_tolist.size() == 0) {
                return "";
            }
            String buffer = (String) _tolist.elementAt(0);
            if (_tolist.size() > 1) {
                buffer += " etc";
            }
            return buffer;
        }
    }

    /**
     * Same as getCompactToText but ignores the reply-all flag.
     */
    public String getCompactToTextMobile() {

        if (_tolist.size() == 0) {
            return "";
        }
        String buffer = (String) _tolist.elementAt(0);
        if (_tolist.size() > 1) {
            buffer += " etc";
        }
        return buffer;

    }

    public int getCcSize() {
        return _cclist.size();
    }

    public Vector getCc() {
        return _cclist;
    }

    public String getCcString(int index) {
        if (index >= _cclist.size())
            return null;
        else
            return (String) _cclist.elementAt(index);
    }

    /**
     * Comma-joined Cc entries; an empty result makes createHeader leave out the Cc header.
     */
    public String getCcString() {
        if (_cclist.size() == 0) {
            return "";
        }
        StringBuffer stb = new StringBuffer();
        for (int i = 0; i < _cclist.size(); i++) {
            stb.append((String) _cclist.elementAt(i));
            if (i < _cclist.size() - 1)
                stb.append(",");
        }
        return stb.toString();
    }

    public String getCompactCcText() {
        if (_cclist.size() == 0) {
            return "";
        }
        String buffer = (String) _cclist.elementAt(0);
        if (_cclist.size() > 1) {
            buffer += " etc";
        }
        return buffer;
    }

    /**
     * Shows the first Bcc address, plus " etc" when more follow.
     */
    public String getCompactBccText() {
        if (_bcclist.size() == 0) {
            return "";
        }
        String buffer = (String) _bcclist.elementAt(0);
        if (_bcclist.size() > 1) {
            buffer += " etc";
        }
        return buffer;
    }

    public int getBccSize() {
        return _bcclist.size();
    }

    public Vector getBcc() {
        return _bcclist;
    }

    public String getBccString(int index) {
        if (index >= _bcclist.size())
            return null;
        else
            return (String) _bcclist.elementAt(index);
    }

    public String getBccString() {
        if (_bcclist.size() == 0) {
            return "";
        }
        StringBuffer stb = new StringBuffer();
        for (int i = 0; i < _bcclist.size(); i++) {
            stb.append((String) _bcclist.elementAt(i));
            if (i < _bcclist.size() - 1)
                stb.append(",");
        }
        return stb.toString();
    }

    /**
     * Upper-cases then lower-cases both strings before compareTo; 0 means the two match regardless
     * of letter case.
     */
    private int compareToIgnoreCase(String src, String str) {
        return src.toUpperCase().toLowerCase().compareTo(str.toUpperCase().toLowerCase());
    }

    public boolean isReplyMessage() {
        return _isReplyMessage;
    }

    public void setFrom(String name, String address) {
        _fromName = name;
        _fromAddress = address;
    }

    public void setReplyTo(String replyto) {
        if (replyto != null) {
            _replyTo = replyto;
        }
    }

    public String getReplyTo() {
        return _replyTo;
    }

    /**
     * A later call with a name already present in any letter case is ignored, so the first value
     * set wins.
     */
    public void setHeader(String name, String value) {
        for (int i = 0; i < _headers.size(); i++) {
            String[] data = (String[]) _headers.elementAt(i);
            if (data[0].equalsIgnoreCase(name)) {
                return;
            }
        }
        String[] data = new String[2];
        data[0] = name;
        data[1] = value;
        _headers.addElement(data);
    }

    /**
     * Each call adds one more Message/rfc822 part; nothing removes entries.
     */
    public void setAttachMessage(byte[] data) {
        _attachMessages.addElement(data);
    }

    public boolean hasAttachMessage() {
        if (_attachMessages.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-encodes text line by line in the given Java encoding and ends every line with CRLF.
     * BufferedReader treats LF, CR and CRLF alike, so "a\nb" becomes a CRLF b CRLF; an
     * unterminated last line also gets CRLF.
     */
    private byte[] formalizeText(String text, String encoding) throws java.io.IOException {
        byte[] CRLF = { 0x0d, '\n' };
        BufferedReader reader = new BufferedReader(new StringReader(text));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String l;
        while ((l = reader.readLine()) != null) {
            byte[] line = StringUtil.getBytes(l, encoding);
            bos.write(line, 0, line.length);
            bos.write(CRLF);
        }
        return bos.toByteArray();
    }

    /**
     * Declares us-ascii when Code.isAscii accepts the body, otherwise the message charset.
     */
    private String getBodyContentType(String body, Charset charset) {
        if (Code.isAscii(body)) {
            return "Content-Type: text/plain; charset=us-ascii";
        } else {
            return new StringBuffer("Content-Type: text/plain; charset=").append(charset.toString()).toString();
        }
    }

    /**
     * Builds the header block in this order: To, Cc, Subject, From, Reply-To, Date, In-Reply-To,
     * References, custom headers, Mime-Version, Content-Type, then a blank line. The body is read
     * only to pick its content type; the boundary is used only when attachments exist.
     */
    private String createHeader(String body, String boundary, Charset charset) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // To is always written, even as an empty "To: " line when the list is empty.
        pw.println(new StringBuffer("To: ").append(headerLine(getToString())).toString());
        String cc = getCcString();
        if (!Text.isEmpty(cc)) {
            pw.println(new StringBuffer("Cc: ").append(headerLine(cc)).toString());
        }
        String subject = getSubject();
        if (!Text.isEmpty(subject)) {
            // Unlike the other headers this uses print, so any line break after Subject comes from
            // the encoder's own output.
            pw.print(
                new HeaderTextEncoder().encode(new StringBuffer("Subject: ").append(subject).toString(), charset));
        }
        // Name and address are combined by MimeHeader.makeFrom with the message charset.
        String from = MimeHeader.makeFrom(_fromName, _fromAddress, charset);
        pw.println(new StringBuffer("From: ").append(from).toString());
        if (_replyTo != null && _replyTo.length() > 0) {
            pw.println(new StringBuffer("Reply-To: ").append(headerLine(_replyTo)).toString());
        }
        pw.println(new StringBuffer("Date: ").append(MimeHeader.getDate()).toString());
        if (getReplyMessageID() != null) {
            pw.println(new StringBuffer("In-Reply-To: ").append(headerLine(getReplyMessageID())).toString());
        }
        if (getReferrence() != null) {
            pw.println(new StringBuffer("References: ").append(headerLine(getReferrence())).toString());
        }
        // Both name and value go through headerLine, so a CR or LF in them cannot start an extra
        // header line.
        for (int i = 0; i < _headers.size(); i++) {
            String[] data = (String[]) _headers.elementAt(i);
            pw.println(new StringBuffer(headerLine(data[0])).append(": ").append(headerLine(data[1])).toString());
        }
        pw.println("Mime-Version: 1.0");
        // A message with no attachments is single-part text/plain; any attached message or file
        // switches to multipart/mixed with the generated boundary.
        if (_attachMessages.size() == 0 && _attachFiles.size() == 0) {
            pw.println(getBodyContentType(body, charset));
        } else {
            pw.println(
                new StringBuffer("Content-Type: MultiPart/Mixed;Boundary=\"").append(boundary).append("\"").toString());
        }
        // The empty line ends the header block; formalizeText later turns it into a bare CRLF.
        pw.println();
        pw.flush();
        return sw.toString();
    }

    /**
     * Replaces each CR and LF with a space; null passes through as null.
     */
    private static String headerLine(String value) {
        if (value == null) {
            return null;
        }
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Formats the current time with the dash-framed pattern, then appends a random number from 0
     * to 999 and six dashes, so two calls in the same millisecond can still differ.
     */
    String getBoundary() {
        String boundary = new SimpleDateFormat("---y-M-d-HMsS----").format(new Date());
        boundary = new StringBuffer(boundary).append((int) (Math.random() * 1000)).append("------").toString();
        return boundary;
    }

    /**
     * Builds the whole message in memory and returns it as a ByteArrayInputStream. The body is
     * reflowed first, the forwarded text appended, and the header written; then either one text
     * part or the multipart parts follow. File attachments are read from disk here, so their
     * IOException reaches the caller.
     */
    public InputStream build() throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        String body = getBodyText();
        if (!Text.isEmpty(body)) {
            try {
                BufferedReader br = new BufferedReader(new StringReader(body));
                StringBuffer stb = new StringBuffer();
                String l;
                while ((l = br.readLine()) != null) {
                    // A line beginning with "from" in any case gets ">" in front, so "From here"
                    // becomes ">From here".
                    if (Text.startsWithIgnoreCase(l, "from")) {
                        stb.append(">");
                    }
                    // A 1000-char line is written as pieces of 450, 450 and 100 chars, each ending
                    // in a newline.
                    while (l.length() > BODY_MAX_LINE) {
                        stb.append(new StringBuffer(l.substring(0, BODY_MAX_LINE)).append("\n").toString());
                        l = l.substring(BODY_MAX_LINE, l.length());
                    }
                    stb.append(new StringBuffer(l).append("\n").toString());
                }
                body = stb.toString();

            } catch (IOException e) {
                Logger.error(e);
            }
        }

        // The forwarded text is appended after the reflow, so it is neither split at 450 chars nor
        // ">"-escaped.
        if (getForwardMessageLength() > 0) {
            body = new StringBuffer(body).append("\r\n").append(getForwardMessage()).toString();
        }

        String boundary = getBoundary();
        // The header block is then encoded in ISO-8859-1 while the body and parts use this Java
        // encoding of the message charset.
        String encoding = _charset.getJavaEncoding();

        //ヘッダーの構築
        bos.write(formalizeText(createHeader(body, boundary, _charset), "8859_1"));

        // Multipart layout: a delimiter line, the body's own Content-Type, a blank line and the
        // body, then one part per attached message and per file.
        if (_attachMessages.size() != 0 || _attachFiles.size() != 0) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println(new StringBuffer("--").append(boundary).toString());
            pw.println(getBodyContentType(body, _charset));
            pw.println();
            pw.print(body);
            pw.println();
            pw.flush();
            bos.write(formalizeText(sw.toString(), encoding));

            boolean bAttach = false;
            for (int i = 0; i < _attachMessages.size(); i++) {
                // Each attached message gets a delimiter line, a Message/rfc822 Content-Type and a
                // blank line before its bytes.
                bos.write(formalizeText(
                    new StringBuffer("--")
                        .append(boundary)
                        .append("\r\n")
                        .append("Content-Type: Message/rfc822\r\n")
                        .append("\r\n")
                        .toString(),
                    encoding));
                // The message bytes are written as given, without formalizeText, so their own line
                // endings and encoding are kept.
                bos.write((byte[]) _attachMessages.elementAt(i));
                bAttach = true;
            }

            // Files are written in the Hashtable's key order, which is not the order they were
            // added.
            Enumeration e = _attachFiles.keys();
            String name;
            HeaderTextEncoder encoder = new HeaderTextEncoder();
            while (e.hasMoreElements()) {
                name = (String) e.nextElement();
                bos.write(formalizeText(
                    new StringBuffer("--")
                        .append(boundary)
                        .append("\r\n")
                        .append("Content-Type: APPLICATION/OCTET-STREAM; NAME=\"")
                        .append(encoder.simpleEncode(name, _charset))
                        .append("\"\r\n")
                        .append("Content-Transfer-Encoding: BASE64\r\n")
                        .append("Content-Disposition: ATTACHMENT; FILENAME=\"")
                        .append(encoder.simpleEncode(name, _charset))
                        .append("\"\r\n")
                        .append("\r\n")
                        .toString(),
                    encoding));
                Object data = _attachFiles.get(name);
                // Byte arrays and Files are both turned into Base64 lines of 54 input bytes each,
                // then given CRLF line ends by formalizeText.
                bos.write(formalizeText(data instanceof File ? encodeBase64((File) data) : encodeBase64((byte[]) data), encoding));
                bAttach = true;
            }
            // bAttach is set as soon as any part is written, and only then is the closing
            // "--boundary--" line added.
            if (bAttach) {
                bos.write(
                    formalizeText(new StringBuffer("\r\n--").append(boundary).append("--\r\n").toString(), encoding));
            }

        } else {
            // Without attachments the body follows the header directly, with one extra line end
            // after it.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.print(body);
            pw.println();
            pw.flush();
            bos.write(formalizeText(sw.toString(), encoding));
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        return bis;
    }

    /**
     * An existing entry with the same name is replaced; Hashtable refuses a null name or null
     * data.
     */
    public void setAttachFile(String name, byte[] data) {
        _attachFiles.put(name, data);
    }

    /**
     * Stores the File itself; its content is read only when build() runs, and reset or
     * removeAttachFile deletes it.
     */
    public void setAttachFile(String name, File data) {
        _attachFiles.put(name, data);
    }

    public boolean hasAttachFile() {
        if (_attachFiles.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live key enumeration of the attachment map.
     */
    public java.util.Enumeration getAttachFileNames() {
        return _attachFiles.keys();
    }

    /**
     * Unknown names are ignored; for a File entry the file is deleted from disk before the entry
     * is removed.
     */
    public void removeAttachFile(String filename) {
        if (!_attachFiles.containsKey(filename))
            return;
        File target = null;
        if (_attachFiles.get(filename) instanceof File)
            target = (File) _attachFiles.get(filename);
        if (target != null)
            target.delete();
        _attachFiles.remove(filename);
    }

    /**
     * Encodes data in 54-byte slices, each turned into one Base64 line of 72 chars ending in a
     * newline.
     */
    private String encodeBase64(byte[] data) {
        try {
            final int max_len = 54;
            StringBuffer stb = new StringBuffer();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            // The buffer shrinks to what is left: for 100 bytes it is 54, then 46, then 8, and the
            // read into that last buffer returns -1 because the stream is exhausted, which ends
            // the loop.
            byte[] line = new byte[Math.min(Math.abs(data.length), max_len)];
            int offset = 0;
            while (bis.read(line) > -1) {
                stb.append(new StringBuffer(Base64.encode(line)).append("\n").toString());
                offset += max_len;
                line = new byte[Math.min(Math.abs(data.length - offset), max_len)];
            }
            bis.close();
            return stb.toString();
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Reads the file one byte at a time into a reused 54-byte buffer and emits one Base64 line
     * each time it fills.
     */
    private String encodeBase64(File data) throws IOException {
        final int MAX_LEN = 54;
        StringBuffer encoded = new StringBuffer();
        InputStream in = new BufferedInputStream(new FileInputStream(data));
        byte[] line = new byte[54];
        int count = 0;
        int dat;
        while ((dat = in.read()) != -1) {
            line[count++] = (byte) dat;
            if (count >= MAX_LEN) {
                // Only the first count bytes of the buffer are passed, so stale bytes from an
                // earlier line are never encoded.
                encoded.append(new StringBuffer(Base64.encode(line, count)).append("\n").toString());
                count = 0;
            }
        }
        // Encodes the final partial slice; a 100-byte file gives one line from 54 bytes and one
        // from 46.
        if (count > 0) {
            encoded.append(new StringBuffer(Base64.encode(line, count)).append("\n").toString());
        }
        in.close();
        return encoded.toString();
    }

    public boolean isTextInclude() {
        return _isTextInclude;
    }

    public void setIsTextInclude(boolean val) {
        _isTextInclude = val;
    }

    public void setIsReplyMessage() {
        _isReplyMessage = true;
    }

    public void setIsTransMessage() {
        _isTransMessage = true;
    }

    public boolean isTransMessage() {
        return _isTransMessage;
    }

    /**
     * Returns the array length for byte[] data and File.length() for files.
     */
    public long getAttachFileSize(String key) {
        Object o = _attachFiles.get(key);
        if (o instanceof byte[]) {
            return ((byte[]) o).length;
        }
        File f = (File) o;
        return f.length();

    }

}
