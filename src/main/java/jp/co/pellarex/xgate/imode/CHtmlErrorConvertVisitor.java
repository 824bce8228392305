/*
 * Builds a short HTML summary of a bounced-mail report for a paged mobile view. As a visitor it is
 * called for each message part: the header visit writes fixed subject and sender lines, a
 * delivery-status part adds an error line only when its Action field is failed, and the original's
 * headers (an rfc822-headers part or an embedded message/rfc822) add subject and recipient lines.
 * Parts below level 1 are ignored, and any exception while reading a part is swallowed, leaving
 * that part with no output. The text holds %%...%% markers instead of final wording.
 */
package jp.co.pellarex.xgate.imode;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;

import jp.co.pellarex.mail.CapsuledContent;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.xgate.MessageDisplayVisitor;

/**
 * エラーメッセージ表示コンバートビジター
 *
 */
public class CHtmlErrorConvertVisitor extends MessageDisplayVisitor {
    /**
     * Shared page-size limit read when each instance is built; setMaxSize overwrites it with any
     * value, unlike the grow-only setter in CHtmlTextConvertVisitor.
     */
    static int _maxPageLength = 500;

    public static void setMaxSize( int max ) {
        _maxPageLength = max;
    }

    /**
     * インスタンス生成
     * @param page
     */
    public CHtmlErrorConvertVisitor( int page ) {
        super( page, false );
        // Takes the current class-wide limit; where CHtmlTextConvertVisitor passes its attachment
        // size limit, 0L is passed here.
        setMaxData(_maxPageLength,0L);
    }

    public String escapeText( String str ) {
        return CHtmlHelper.escapeText(str);
    }

    /**
     * メッセージコンテントをコンバートする。
     * @param message
     */
    public void visit( SimpleContent message, int level ) {
        if( level>1 || !message.isTextPart() ) {
            return;
        }

        ContentType ctype = message.getContentType();
        if( !ctype.isType("message") && !ctype.isType("text") ) {
            return;
        }

        try {
            if( ctype.isSubType("delivery-status") ) {
                BufferedReader reader = new BufferedReader(new StringReader(message.getText()));
                // Only a report whose Action reads failed, in any case, adds the error line; for
                // "Action: failed" the parsed value is failed, while a missing Action or any other
                // value adds nothing.
                Hashtable hash = parseStatus(reader);
                String code = (String)hash.get("Action");
                if( code==null || !code.equalsIgnoreCase("failed") ) {
                    return;
                }
                appendText("%%error_mail_text%%<BR>");
            }
            else if( ctype.isSubType("rfc822-headers") ) {
                MimeHeader header = new MimeHeader(message.getText());
                String subject = header.getSubject();
                String to      = getToAddress(header);
                String cc      = getCcAddress(header);
                appendText(CHtmlHelper.escapeText("%%subject%%: "+subject)+"<BR>");
                appendText(CHtmlHelper.escapeText("%%to%%: "+to)+"<BR>");
                // The CC line is written only for a non-empty CC string.
                if( cc.length()>0 ) {
                    appendText(CHtmlHelper.escapeText("CC: "+cc)+"<BR>");
                }
            }
        }
        catch( Exception e ) {
        }
    }

    /**
     * カプセルコンテントをコンバートする。
     * @param message
     */
    public void visit( CapsuledContent message, int level ) {

        if( level>1 ) {
            return;
        }
        ContentType ctype = message.getContentType();
        if( !ctype.isType("message") ) {
            return;
        }

        try {
            if( ctype.isSubType("rfc822") ) {
                MimeHeader header = message.getInnnerMessage().getHeader();
                String subject = header.getSubject();
                MailAddress[] tolist = header.extractMailAddresses("to");
                // Only the first To address is shown, with " etc" when there are more; an empty
                // list throws here, the catch swallows it, and neither subject nor To is written.
                String to = tolist[0].getAddress();
                if( tolist.length>1 ) {
                    to += " etc";
                }
                appendText(CHtmlHelper.escapeText("%%subject%%: "+subject)+"<BR>");
                appendText(CHtmlHelper.escapeText("%%to%%: "+to)+"<BR>");
            }
        }
        catch( Exception e ) {
        }
    }

    /**
     * Splits each line at its first colon into key and trimmed value, so "Action: failed" stores
     * Action -> failed. Lines without a colon are skipped, a repeated key keeps its last value,
     * and keys are not trimmed, so they must match exactly.
     */
    protected Hashtable parseStatus( BufferedReader reader ) {
        Hashtable hash = new Hashtable();
        try {
            String line;
            while( (line=reader.readLine())!=null ) {
                int pos = line.indexOf(":");
                if( pos>=0 ) {
                    String key  = line.substring(0,pos);
                    String code = line.substring(pos+1);
                    hash.put(key,code.trim());
                }
            }
        }
        catch( Exception e ) {
        }
        return hash;
    }

    /**
     * Writes fixed marker lines instead of the bounce's own subject and sender, followed by a
     * blank line.
     */
    public void visit( MessageHeader header, int level ) {
        if( level>1 ) {
            return;
        }
        appendText("%%subject%%: %%error_mail_subject%%<br>");
        appendText("%%from%%: %%error_mail_from%%<br>");
        appendText("<BR>");
    }
}
