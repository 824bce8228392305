package jp.co.pellarex.xgate.account;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * GateAccount のキャッシュファイル
 * @see GateAccount
 * @see GateAccountManager
 */
class AccountCache {

    // アカウントを格納するハッシュテーブル
    private Hashtable _accounts;
    // アカウントファイルをを格納するハッシュテーブル
    private Hashtable _files;
    // 最終更新時刻（タイムスタンプ）
    private long      _lastAccess;

    // ディレクトリのパス
    private String    _dirName;
    /**
     * コンストラクタ
     */
    public AccountCache(String dir) {
        _dirName  = dir;
        _accounts = new Hashtable();
        _files    = new Hashtable();
        // The baseline starts at construction, so an access.chk written earlier counts as
        // unchanged until setModifyTime moves it.
        _lastAccess  = new GregorianCalendar().getTime().getTime();
    }

    /**
     * アカウント CSV ファイルのファイル名を取得します。
     * @return CSV ファイルのファイル名
     */
    public String getFileName(String key) {
        // Builds "<dir><separator><key>.ndt"; for example dir "/data" and key "u01" give
        // "/data/u01.ndt" where the separator is "/".
        return new StringBuffer(_dirName).append(File.separator).append(key).append(".").append("ndt").toString();
    }

    /**
     * アカウント情報をキャッシュへ登録します。
     * @param account アカウント情報
     */
    public void put(GateAccount account) {
        File accountFile = new File(getFileName(account.getSubID()));

        put(account, accountFile);
    }

    /**
     * アカウント情報をキャッシュへ登録します。
     * @param account アカウント情報
     */
    public void put(GateAccount account, File accountFile) {
        _accounts.put(account.getSubID(),account);
        // Records the file's modification time at registration; isModify(String, File) treats any
        // later time as changed. File.lastModified gives 0 for a missing file.
        _files.put(accountFile.getAbsolutePath(),new Long(accountFile.lastModified()));
    }

    /**
     * アカウント情報をキャッシュから取得します。
     * @param key サブ ID
     * @return アカウント情報
     */
    public GateAccount get(String key) {
        return (GateAccount) _accounts.get(key);
    }

    /**
     * アカウント情報をキャッシュから削除します。
     * @param key サブ ID
     * @return 削除したアカウント情報
     */
    public GateAccount remove(String key) {
        // Dropping the timestamp makes isModify(String, File) report this file as changed from now
        // on.
        _files.remove(getFileName(key));
        return (GateAccount) _accounts.remove(key);
    }
    /**
     * 現在キャッシュに登録されているアカウントの一覧を取得します。
     * @return アカウントの Enumerate
     */
    public Enumeration elements() {
        return _accounts.elements();
    }

    /**
     * 現在キャッシュに登録されているアカウントの一覧を取得します。
     * @return アカウントの Collection
     */
    public Collection values() {
        return _accounts.values();
    }

    /**
     * 現在キャッシュに登録されているアカウントの数を取得します。
     * @return アカウントの数
     */
    public int size() {
        return _accounts.size();
    }

    /**
     * 現在キャッシュに登録されているCSVファイルは、指定されたCSVファイルかをチェックします。
     * @return 存在している場合は true、存在していない場合は false
     */
    public boolean containsFile(String key) {
        return _files.containsKey(key);
    }

    /**
     * アカウント名の一覧を取得します。
     * @return アカウント名の Enumeration
     */
    public Enumeration accountNames() {
        return _accounts.keys();
    }

    /**
     * アクセスチェックファイルが最終アクセス以降に更新されているかチェックします。
     * @return 更新されている場合は true、更新されていないかファイルが存在しない場合は false
     */
    public boolean isModify() {
        File accessFile = new File(new StringBuffer(_dirName).append(File.separator).append("access.chk").toString());
        long modifyTime = 0L;
        if (!accessFile.exists()) {
            return false;
        }
        modifyTime = accessFile.lastModified();

        // Uses ">=", so a change in the same millisecond as the last access still counts as a
        // modification.
        if (modifyTime >= _lastAccess) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * アカウントファイルが更新されているかチェックします。
     * @param fileName アカウントファイルのファイル名
     * @return 有効期限内の場合は false、有効期限外の場合は true
     */
    public boolean isModify(String fileName, File file) {
        // True when the file is gone, was never registered under this name, or is newer than the
        // recorded time.
        if (!file.exists() || !_files.containsKey(fileName) || ((Long)_files.get(fileName)).longValue() < file.lastModified()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * アカウントファイルの最終更新時刻（タイムスタンプ）を設定します。
     * @param time タイムスタンプ
     */
    public void setModifyTime(long time) {
        // Resets the baseline that isModify() compares access.chk against.
        _lastAccess = time;
    }

}
