/*
 * Resolves an attachment's MIME type and the decoder class that should handle it. The constructor
 * reads type and subtype from the content, and for application/octet-stream replaces them with the
 * type mapped from the file name extension, first through the built-in exts table, then through
 * the caller-supplied extra table. getClassName then picks a decoder name: an extension whose exts
 * row names a converter yields that name; otherwise the MIME type itself is capitalised, its
 * punctuation is turned into underscores, and the package prefix is added.
 */
package jp.co.pellarex.xgate.util.media;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

public class Media {
    /**
     * Prefix prepended by getClassName, so every resolved decoder name points into this package.
     */
    public static final String BASE_CLASS = "jp.co.pellarex.xgate.util.media.";

    private String _fileName;

    /**
     * Optional caller table from extension to MIME type, consulted after exts; may be null.
     */
    private Hashtable _extraMimeTable;

    // クラス名に変換する際 '_' に置き換える文字
    public static final char[] tags = { '@', '?', '.', ',', '#', '-', '/' };

    /**
     * Rows of extension, MIME type and converter name; an empty third column means the class name
     * is derived from the MIME type instead.
     */
    public static final String[][] exts = {
            { "gif", "image/gif", "" }, { "bmp", "image/bmp", "" },
            { "jpg", "image/jpeg", "" }, { "jpeg", "image/jpeg", "" },
            { "png", "image/png", "" }, {"doc", "application/msword","javacat"},
            { "xls", "application/x-msexcel", "javacat" },
            { "ppt", "application/x-mspowerpoint", "javacat" },
            { "pdf", "application/pdf", "javacat" },
            { "txt", "text/plain", "javacat" },
            { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "javacat" },
            { "docm", "application/vnd.ms-word.document.macroEnabled.12", "javacat" },
            { "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "javacat" },
            { "xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12", "javacat" },
            { "xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12", "javacat" },
            { "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "javacat" },
            { "pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12", "javacat" },
            { "ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow", "javacat" },
            { "ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "javacat" } };

    public String _type;

    public String _subtype;

    /**
     * Mediaクラスの新しいインスタンスを構築する。
     * 
     * @param msg メールを指定できる。
     * @param table 追加のマイムタイプを設定します。key（拡張子）, value（マイムタイプ）
     */
    public Media(SimpleContent msg, Hashtable table) {
        _extraMimeTable = table;
        // The file name is the string form of the content, and every extension lookup below reads
        // it.
        _fileName = msg.toString();

        ContentType ct = msg.getContentType();

        _type = ct.getType();
        _type = _type.toLowerCase();

        _subtype = ct.getSubType();
        if (_subtype != null)
            _subtype = _subtype.toLowerCase();

        // ContentTypeがapplication/octet-streamの場合は，拡張子からMime Type取得
        if ((_type.equalsIgnoreCase("application")) && _subtype != null && (_subtype.equalsIgnoreCase("octet-stream"))) {
            int i = _fileName.lastIndexOf(".");
            // Without a dot no extension exists, so type and subtype both end up null and
            // getTypeName returns null.
            if (i < 0) {
                _subtype = null;
                _type = null;
                return;
            }
            String ext = new String(_fileName.substring(i + 1)).toLowerCase();
            String mtype = this.getMimeType(ext);
            // Both are cleared before parsing, so an unknown extension leaves them null rather
            // than octet-stream.
            _subtype = null;
            _type = null;
            if (mtype == null)
                return;

            StringTokenizer token = new StringTokenizer(mtype, "/");
            // A mapped value without a slash, such as "text", sets _type to "text" while the
            // second nextToken throws, leaving _subtype null.
            try {
                _type = token.nextToken();
                _subtype = token.nextToken();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses only the built-in table, not an instance's extra table; "Report.PDF" gives
     * application/pdf, and a name without a dot gives null.
     */
    public static ContentType getContentType(String filename) {
        int i = filename.lastIndexOf(".");
        if (i < 0)
            return null;

        String ext = filename.substring(i + 1).toLowerCase();

        for (int n = 0; n < exts.length; n++) {
            if (ext.equalsIgnoreCase(exts[n][0])) {
                ContentType ct = new ContentType(exts[n][1]);
                return ct;
            }
        }
        return null;
    }

    /**
     * The built-in table wins over the extra table, and both comparisons ignore case.
     */
    public String getMimeType(String ext) {
        // まずファイル拡張子mappingテーブルから探す
        for (int n = 0; n < exts.length; n++) {
            if (ext.equalsIgnoreCase(exts[n][0])) {
                return exts[n][1];
            }
        }

        // もし指定されていなければ追加のＭＩＭＥタイプでも確認する
        if (_extraMimeTable != null) {
            Enumeration enumeration = _extraMimeTable.keys();
            String key;
            while (enumeration.hasMoreElements()) {
                key = (String) enumeration.nextElement();
                if (ext.equalsIgnoreCase(key)) {
                    return (String) _extraMimeTable.get(key);
                }
            }
        }
        return null;
    }

    private String getConvertClassName() {
        String ext = null;
        int i = _fileName.lastIndexOf(".");
        // The dot must come after the first character, so a name like ".doc" counts as having no
        // extension here.
        if (i > 0) {
            ext = _fileName.substring(i + 1).toLowerCase();
        }

        // With no extension, the extra table is scanned for a value containing the current type
        // name; the loop does not stop, so the last match in Hashtable enumeration order wins.
        if (Text.isEmpty(ext) && _extraMimeTable != null) {
            Enumeration enumeration = _extraMimeTable.keys();
            String key;
            while (enumeration.hasMoreElements()) {
                key = (String) enumeration.nextElement();
                if (((String) _extraMimeTable.get(key)).indexOf(this.getTypeName().toLowerCase()) >= 0) {
                    ext = key;
                }
            }
        }

        if (ext == null)
            return this.getTypeName().toLowerCase();

        for (int n = 0; n < exts.length; n++) {
            if (ext.equalsIgnoreCase(exts[n][0])) {
                // For example "a.doc" maps to "javacat", while "a.jpg" has an empty column and
                // falls back to "image/jpeg".
                return Text.isEmpty(exts[n][2]) ? this.getTypeName().toLowerCase() : exts[n][2];
            }
        }

        // An extension missing from exts, such as "deck.pps" with application/x-mspowerpoint, uses
        // the type name.
        return this.getTypeName().toLowerCase();
    }

    public boolean isType(String type) {
        String mtype = this.getTypeName();
        if (mtype == null)
            return false;

        return mtype.equalsIgnoreCase(type);
    }

    public String getTypeName() {
        if (_type == null)
            return null;

        if (_subtype != null)
            return _type + "/" + _subtype;

        return _type;
    }

    public String getType() {
        return _type;
    }

    public String getSubType() {
        return _subtype;
    }

    public String getFileName() {
        return _fileName;
    }

    public String getClassName() {
        String  result = null;
        String  convert_type = getConvertClassName();

        if (convert_type != null) {
            // 先頭１文字を大文字に変更
            char c_name = convert_type.charAt(0);
            // For example "image/jpeg" becomes "Image/jpeg", then convert gives "Image_jpeg";
            // "application/vnd.ms-excel" ends as "Application_vnd_ms_excel".
            result = Character.toUpperCase(c_name) + convert_type.substring(1);

            result = convert(result);
        }

        Logger.trace("class : " + result);
        result = BASE_CLASS + result;

        return result;
    }

    private String convert(String name) {
        String result = name;

        for (int n = 0; n < tags.length; n++) {
            // Only the characters listed in tags are replaced; letters keep their case.
            result = result.replace(tags[n], '_');
        }

        return result;
    }
}
