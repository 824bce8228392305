/*
 * Static servlet helpers for reading request parameters, for extracting a message UID, for
 * building the application's absolute base URL, and for writing a plain-text SJIS response.
 */
package jp.co.pellarex.xgate.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.PrintWriterEx;
import jp.co.pellarex.util.Text;

/**
 * 汎用ユーティリティ
 */
public class Utils {
    
    /**
     * 指定したパラメタの値を大文字小文字を無視して取得する。
     * 
     * @param req request
     * @param name パラメタ名
     */
    public static String getParameterIgnoreCase( HttpServletRequest req, String name ) {
        String param;

        // An exact name match is tried first, and the case-insensitive scan runs only when it
        // fails.
        if( ( param = req.getParameter( name ) ) != null ) return param;

        for( Enumeration names = req.getParameterNames() ; names.hasMoreElements() ;  ) {
            String s = (String)names.nextElement();

            // Returns the first name in enumeration order that matches ignoring case.
            if( s.equalsIgnoreCase( name ) ) return req.getParameter( s );
        }

        // A missing parameter yields an empty string, not null.
        return "";
    }

    /**
     * MessageUidの取得
     *
     * @param req request
     * @return MessageUid
     */
    public static MessageUid getUID( HttpServletRequest req )
    {
        String uid_param = req.getParameter( "uid" );

        if (Text.isEmpty( uid_param ) )
        {
            // The "juid" parameter is the fallback whenever "uid" is empty according to
            // Text.isEmpty.
            uid_param = req.getParameter( "juid" );
        }

        // Null is returned only when the value in hand is null at this point, after any fallback
        // to "juid".
        if( uid_param == null ) return null;

        StringBuffer sb = new StringBuffer();
        // Every '<' and '>' is removed wherever it occurs, so "<12a>" becomes "12a".
        for( int n = 0 ; n < uid_param.length() ; n++ ) {
            if( ( uid_param.charAt( n ) != '<' ) &&
                ( uid_param.charAt( n ) != '>' ) ) sb.append( uid_param.charAt( n ) );
        }
        uid_param = sb.toString();
        return new MessageUid( uid_param, true );
    }

    /**
     * リンク時のベースとなる絶対URLを取得する。
     *
     * @param req request
     * @return String
     */
    public static String getApplicationRootURL( HttpServletRequest req )
    {
        return new StringBuffer()
            .append( req.getScheme() )
            .append( "://" )
            .append( req.getServerName() )
            .append( ":" )
            .append( req.getServerPort() )
            .append( req.getContextPath() )
            .append( "/" )
            .toString();
    }


    /**
     * 結果文字列をSJISのテキストとしてレスポンスに書き出す。
     *
     * @param res response
     * @param result 結果文字列
     */
    public static void sendResult( HttpServletResponse res, String result ) throws IOException
    {
        res.setContentType( "text/plain" );
        // The length is counted from the SJIS encoding of result, the same charset the writer
        // below is obtained with.
        res.setContentLength( result.getBytes( "SJIS" ).length );

        PrintWriter pw = PrintWriterEx.getWriter( res, "SJIS" );
        pw.println( result );
        pw.flush();
    }
}
