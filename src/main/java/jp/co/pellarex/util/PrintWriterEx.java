/*
 * Wraps a servlet response's byte stream in a PrintWriter that encodes characters with the
 * response's own encoding or one the caller names.
 */
package jp.co.pellarex.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class PrintWriterEx{

    /**
     *
     * resの文字エンコーディングでPrintWriterを作成するメソッド
     * この関数は、resの出力ストリームをresの文字エンコーディングで
     * 修飾し、それをPrintWriterのインスタンスに設定する。
     */
    public static PrintWriter getWriter(HttpServletResponse res)
        throws IOException{
        String encoding = res.getCharacterEncoding();
        // The writer does not flush on its own, so callers must flush or close it; per the servlet
        // API, getOutputStream fails once getWriter was used on the same response.
        OutputStreamWriter osw = new OutputStreamWriter(res.getOutputStream(), encoding);
        PrintWriter pw = new PrintWriter(osw);
        return pw;
    }


    /**
     *
     * 文字エンコーディングを指定するメソッド
     *
     * この関数は、resの出力ストリームを指定された文字エンコーディングで
     * 修飾し、それをPrintWriterのインスタンスに設定する。
     */
    public static PrintWriter getWriter(HttpServletResponse res,
                                        String encoding)
        throws IOException{
        // An unknown encoding name makes this constructor throw UnsupportedEncodingException,
        // which is an IOException.
        OutputStreamWriter osw = new OutputStreamWriter(res.getOutputStream(), encoding);
        PrintWriter pw = new PrintWriter(osw);
        return pw;
    }
}
