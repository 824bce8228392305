/*
 * Renders a mail's text parts as compact HTML pages for mobile terminals, tailoring
 * MessageDisplayVisitor through its hooks for escaping, link formatting with CHtmlAnchorFormat,
 * media checking, and attachment and address anchors. Size limits and attachment options live in
 * static fields set through the static setters. Each constructor passes their current values to
 * the new instance, so later setter calls affect only visitors created afterwards.
 */
package jp.co.pellarex.xgate.imode;

import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.URLString;
import jp.co.pellarex.util.MyURLEncoder;
import jp.co.pellarex.xgate.MessageDisplayVisitor;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.media.MediaChecker;

/**
 * テキストデータコンバートビジタークラス
 *
 */
public class CHtmlTextConvertVisitor extends MessageDisplayVisitor {
    /**
     * Defaults: 500 for the page length and 300*1024 = 307200 bytes for attachment conversion.
     */
    static int _maxPageLength = 500;
    static long _maxConvertAttachmentFileSize = 300*1024L; 
    static boolean _isShowAttachment = false;
    static final int MAX_ATTACH_LENGTH = 1024;
    static boolean SETCR = false;
    /**
     * Stays 0 until setAttachmentMaxDownloadSizeMobile is called; unlike the two size limits, that
     * setter accepts any value, smaller ones included.
     */
    static long _maxAttachmentDownloadSizeMobile = 0;
    
    public static void setMaxSize( int max ) {
        // Grow-only: setMaxSize(300) keeps 500, while setMaxSize(800) raises the limit to 800.
        if( max>=_maxPageLength ) {
            _maxPageLength = max;
        }
    }

    public static void setMaxConvertSize( long max ) {
        // Grow-only as well: setMaxConvertSize(100*1024) leaves 307200 in place.
        if( max>=_maxConvertAttachmentFileSize ) {
            _maxConvertAttachmentFileSize = max;
        }
    }
    
    public static int getMaxSize(){
        return _maxPageLength;
    }

    public static void setAttachProc( boolean show ) {
        _isShowAttachment = show;
    }

    public static void setAttachmentMaxDownloadSizeMobile(long size){
        _maxAttachmentDownloadSizeMobile = size;
    }

    public static void setCR( boolean b ) {
        SETCR = b;
    }
    
    /**
     * インスタンス生成
     * @param page
     */
    public CHtmlTextConvertVisitor( int page ) {
        super( page, false );
        setMaxData(_maxPageLength,_maxConvertAttachmentFileSize);
        setAttachment(_isShowAttachment,MAX_ATTACH_LENGTH);
        setMaxDownloadSizeMobile(_maxAttachmentDownloadSizeMobile);
    }

    public CHtmlTextConvertVisitor( MessageUid uid, int page, XGateContext terminal ) {
        super( uid, page, terminal );
        setMaxData(_maxPageLength,_maxConvertAttachmentFileSize);
        setAttachment(_isShowAttachment,MAX_ATTACH_LENGTH);
        setMaxDownloadSizeMobile(_maxAttachmentDownloadSizeMobile);
    }
    
    public String escapeText( String str ) {
        return CHtmlHelper.escapeText(str);
    }

    /**
     * Each call builds a fresh CHtmlAnchorFormat, so the link switches set on that class apply
     * here.
     */
    public String format( String str ) {
        return new CHtmlAnchorFormat(str).format();
    }

    /**
     * Uses the CHtml media checker, the same one CHtmlMediaConvertVisitor creates.
     */
    public MediaChecker createMediaChecker( SimpleContent message ) {
        return MediaChecker.createCHtmlMediaChecker(message);
    }

    /**
     * Returns only the opening tag, so the link text and </a> must come from elsewhere. The target
     * is %%servlet%% with cmd=SHOW_ATTACHMENT, the part's section name, and the ##uid## and
     * ##subno## markers.
     */
    public String getAttachmentTag( SimpleContent message ) {
        return new StringBuffer()
            .append("<a href=\"")
                    .append(new URLString("%%servlet%%")
                            .add("cmd","SHOW_ATTACHMENT")
                             .add("uid","##uid##")
                                    .add("part",message.getBody().getSectionName())
                                    .add("subno","##subno##")
                            .toString())
                    .append("\">")
                    .toString();
        }

    protected String getAnchor(String text,String comment,MailAddress address){
            MyURLEncoder.encode(comment, getJavaEncoding());
            // Builds text followed by a link to the %%servlet%% command SAE with the ##uid## and
            // ##subno## markers, labelled with comment and ended by getBR().
            return new StringBuffer()
                    .append(text)
                    .append("<a href=\"")
                    .append(new URLString("%%servlet%%")
                    .add("cmd","SAE")
                    .add("uid","##uid##")
                    .add("subno","##subno##")
                    .toString())
                    .append("\">")
                    .append(comment)
                    .append("</a>")
                    .append(getBR())
                    .toString();
          }
}
