/*
 * Holds a person's names, kana readings, e-mail addresses, phone numbers and office details as
 * plain strings. The setters store both null and "" as "", and the getters return "" for a field
 * still null. Callers therefore never get null back, whether the field was never set or reset by
 * initialize. Private helpers log a short summary and re-decode text through a character set.
 */
package jp.co.pellarex.xgate.addressbook;

import jp.co.pellarex.util.Logger;

/**
 * <p>タイトル: Person</p>
 */
public class Person {
    /**
     * All fields start as null and go back to null in initialize. The getters hide that by
     * returning "".
     */
    private String _surname = null;
    private String _forename = null;
    private String _surname_kana = null;
    private String _forename_kana = null;
    private String _fullname = null;
    private String _fullname_kana = null;
    private String _email = null;
    private String _office_phone = null;
    private String _home_phone = null;
    private String _cellular_phone = null;
    private String _office_email = null;
    private String _office_name = null;
    private String _organization_unit = null;

    /** setOrganizationUnit()
     * 組織名設定
     * @param value 組織名
     */
    public final void setOrganizationUnit(String value) {
        // Both null and the empty string are stored as "". Any other value, including one made
        // only of spaces, is stored unchanged.
        if (value == null || value.compareTo("") == 0) {
            _organization_unit = "";
        }
        else {
            _organization_unit = value;
        }
    }
    /** getOrganizationUnit()
     * 組織名取得
     * @return 組織名
     */
    public final String getOrganizationUnit() {
        // A field that was never set, or was reset by initialize, reads as "", the same as one set
        // to "".
        if (_organization_unit != null) {
            return _organization_unit;
        }
        else {
            return "";
        }
    }
    /** initialize()
     * 属性をリセット。
     */
    public void initialize() {
        // Sets every field back to null rather than "". The getters still return "", but dump
        // prints the text "null" for these fields.
        _surname = null;
        _forename = null;
        _surname_kana = null;
        _forename_kana = null;
        _fullname = null;
        _fullname_kana = null;
        _email = null;
        _office_phone = null;
        _home_phone = null;
        _cellular_phone = null;
        _office_email = null;
        _office_name = null;
        _organization_unit = null;
    }
    /** setSurname()
     * 苗字設定
     * @param value 苗字
     */
    public final void setSurname(String value) {
        if (value == null || value.compareTo("") == 0) {
            _surname = "";
        }
        else {
            _surname = value;
        }
    }
    /** getSurname()
     * 苗字取得
     * @return 苗字
     */
    public final String getSurname() {
        if (_surname != null) {
            return _surname;
        }
        else {
            return "";
        }
    }
    /** setForename()
     * 名前設定
     * @param value 名前
     */
    public final void setForename(String value) {
        if (value == null || value.compareTo("") == 0) {
            _forename = "";
        }
        else {
            _forename = value;
        }
    }
    /** getForename()
     * 名前取得
     * @return 名前
     */
    public final String getForename() {
        if (_forename != null) {
            return _forename;
        }
        else {
            return "";
        }
    }
    /** setSurnameKana()
     * 苗字のフリガナを設定
     * @param value 苗字のフリガナ
     */
    public final void setSurnameKana(String value) {
        if (value == null || value.compareTo("") == 0) {
            _surname_kana = "";
        }
        else {
            _surname_kana = value;
        }
    }
    /** getSurnameKana()
     * 苗字のフリガナを取得
     * @return 苗字のフリガナ
     */
    public final String getSurnameKana() {
        if (_surname_kana != null) {
            return _surname_kana;
        }
        else {
            return "";
        }
    }

    /** setForenameKana()
     * 名前のフリガナを設定
     * @param value 名前のフリガナ
     */
    public final void setForenameKana(String value) {
        if (value == null || value.compareTo("") == 0) {
            _forename_kana = "";
        }
        else {
            _forename_kana = value;
        }
    }
    /** getForenameKana()
     * 名前のフリガナを取得
     * @return 名前のフリガナ
     */
    public final String getForenameKana() {
        if (_forename_kana != null) {
            return _forename_kana;
        }
        else {
            return "";
        }
    }
    /** setFullname()
     * フルネームを設定
     * @param value フルネーム
     */
    public final void setFullname(String value) {
        if (value == null || value.compareTo("") == 0) {
            _fullname = "";
        }
        else {
            _fullname = value;
        }
    }
    /** getFullname()
     * フルネームを取得
     * @return フルネーム
     */
    public final String getFullname() {
        if (_fullname != null) {
            return _fullname;
        }
        else {
            return "";
        }
    }
    /** setFullnameKana()
     * フルネームのフリガナを設定
     * @param value フルネームのフリガナ
     */
    public final void setFullnameKana(String value) {
        if (value == null || value.compareTo("") == 0) {
            _fullname_kana = "";
        }
        else {
            _fullname_kana = value;
        }
    }
    /** getFullnameKana()
     * フルネームのフリガナを取得
     * @return フルネームのフリガナ
     */
    public final String getFullnameKana() {
        if (_fullname_kana != null) {
            return _fullname_kana;
        }
        else {
            return "";
        }
    }
    /** setEmail()
     * メールアドレスを設定
     * @param value メールアドレス
     */
    public final void setEmail(String value) {
        // Stored without any format check; any non-empty string is kept as is.
        if (value == null || value.compareTo("") == 0) {
            _email = "";
        }
        else {
            _email = value;
        }
    }
    /** getEmail()
     * メールアドレスを取得
     * @return メールアドレス
     */
    public final String getEmail() {
        if (_email != null) {
            return _email;
        }
        else {
            return "";
        }
    }
    /**
     * 会社の電話番号を設定
     * @param value 会社の電話番号
     */
    public final void setOfficePhone(String value) {
        if (value == null || value.compareTo("") == 0) {
            _office_phone = "";
        }
        else {
            _office_phone = value;
        }
    }
    /**
     * 会社の電話番号を取得
     * @return  会社の電話番号
     */
    public final String getOfficePhone() {
        if (_office_phone != null) {
            return _office_phone;
        }
        else {
            return "";
        }
    }

    /** setHomePhone()
     * 自宅の電話番号を設定
     * @param value 自宅の電話番号
     */
    public final void setHomePhone(String value) {
        if (value == null || value.compareTo("") == 0) {
            _home_phone = "";
        }
        else {
            _home_phone = value;
        }
    }
    /** getHomePhone()
     * 自宅の電話番号を取得
     * @return 自宅の電話番号
     */
    public final String getHomePhone() {
        if (_home_phone != null) {
            return _home_phone;
        }
        else {
            return "";
        }
    }
    /** setCellularPhone()
     * 携帯電話の番号を設定
     * @param value 携帯電話の番号
     */
    public final void setCellularPhone(String value) {
        // Stored exactly as given; no digits or separators are removed.
        if (value == null || value.compareTo("") == 0) {
            _cellular_phone = "";
        }
        else {
            _cellular_phone = value;
        }
    }
    /** getCellularPhone()
     * 携帯電話の番号を取得
     * @return 携帯電話の番号を取得
     */
    public final String getCellularPhone() {
        if (_cellular_phone != null) {
            return _cellular_phone;
        }
        else {
            return "";
        }
    }

    /** setOfficeEmail()
     * 会社のメールアドレスを設定
     * @param value 会社のメールアドレス
     */
    public final void setOfficeEmail(String value) {
        if (value == null || value.compareTo("") == 0) {
            _office_email = "";
        }
        else {
            _office_email = value;
        }
    }
    /** getOfficeEmail()
     * 会社のメールアドレスを取得
     * @return 会社のメールアドレス
     */
    public final String getOfficeEmail() {
        if (_office_email != null) {
            return _office_email;
        }
        else {
            return "";
        }
    }
    /** setOfficeName()
     * 会社の名前を設定
     * @param value 会社の名前
     */
    public final void setOfficeName(String value) {
        if (value == null || value.compareTo("") == 0) {
            _office_name = "";
        }
        else {
            _office_name = value;
        }
    }
    /** getOfficeName()
     * 会社の名前を取得
     * @return 会社の名前
     */
    public final String getOfficeName() {
        if (_office_name != null) {
            return _office_name;
        }
        else {
            return "";
        }
    }

    private void trace(String message) {
        // Every trace message carries a fixed prefix, so messages from this class can be picked
        // out in the trace log.
        Logger.trace("pim.address.MiniPerson: " + message);
    }

    /** dump()
     * 属性を表示
     */
    public void dump() {
        // The raw fields are concatenated, so an unset field appears as "null". For example,
        // surname "Sato", forename null and e-mail "a@b" give "Satonull:a@b".
        trace(_surname + _forename + ":" + _email);
    }

    private static String toSQLUnicode(String text) {
        // Decodes the text first, then puts a backslash before each single quote. For example,
        // "it's" becomes "it\'s".
        String strWork = toUnicode(text);
        String strResult = "";

        for (int i = 0; i < strWork.length(); i++) {
            if (strWork.charAt(i) == '\'') {
                // SQLのエスケープ文字(\)付加
                strResult += "\\";
            }

            strResult += strWork.charAt(i);
        }

        return strResult;
    }
    private static String toUnicode(String text) {
        // An empty source charset selects JIS auto-detection in the overload below.
        return toUnicode(text, "");
    }

    private static String toUnicode(String text, String sourceCharCode) {
        // If decoding throws, the exception is logged and this initial value, the input unchanged,
        // is returned.
        String strResult = text;

        try {
            // check parameter
            if (text == null) {
                return text;
            }

            if (text.length() == 0) {
                return text;
            }

            // UTFに変換
            if (sourceCharCode == null) {
                // getBytes("8859_1") turns each char below 256 back into one byte, and those bytes
                // are then decoded with the charset. A null or empty charset both select
                // JISAutoDetect. Any other charset name is used directly, and an unknown name ends
                // in the catch below.
                strResult = new String(text.getBytes("8859_1"), "JISAutoDetect");
            }
            else {
                if (sourceCharCode.length() == 0) {
                    strResult = new String(text.getBytes("8859_1"), "JISAutoDetect");
                }
                else {
                    strResult = new String(text.getBytes("8859_1"), sourceCharCode);
                }
            }
        }
        catch (Exception e) {
            Logger.error(e);        //エラーログ出力
        }

        return strResult;
    }
}
