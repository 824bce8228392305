package jp.co.pellarex.xgate.account;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.StringSplitter;
import jp.co.pellarex.xgate.OptionManager;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;

/**
 * アカウントデータ操作クラス
 */
public abstract class GateAccountManager {

    /**
     * Only the createInstance factories set this, after the subclass constructor has returned, so
     * it is still null inside any constructor.
     */
    private OptionManager _optionManager;

	/**
	 * ユーザ登録情報を新規追加します
	 * @param account GateAccount クラス
	 * @return boolean true=成功、false=失敗
	 * @throws IOException ファイルアクセス例外
	 */
	public abstract boolean createAccount(GateAccount account) throws IOException;
		public abstract void setTimeout(int limit);
    /**
     * インスタンスを生成
     * @return GateAccountManager クラスオブジェクト
     * @throws ServletException 要求が処理できない時
     */
    public static GateAccountManager createInstance(ServletContext ctx) throws ServletException {
        // Builds the collaborators from the servlet context, then follows the same path as the
        // three-argument factory.
        XGateResourceManager resourceManager = XGateResourceManager.getInstance(ctx);
        XGateConfig properties = XGateConfig.getInstanse(ctx);
        OptionManager option = OptionManager.createInstance(ctx);
        GateAccountManager manager = createInstanceImpl(option.isEnableLDAPOption(), resourceManager, properties);
        // The option object is assigned here rather than passed to the constructor, so every
        // manager from a factory carries the object whose LDAP flag chose its implementation.
        manager._optionManager = option;
        return manager;
    }
    /**
     * インスタンスを生成
     * @return GateAccountManager クラスオブジェクト
     * @throws ServletException 要求が処理できない時
     */
    public static GateAccountManager createInstance(XGateResourceManager resourceManager, XGateConfig properties, OptionManager option) throws ServletException {
		GateAccountManager manager = createInstanceImpl(option.isEnableLDAPOption(), resourceManager, properties);
        manager._optionManager = option;
        return manager;
    }


	/**
	 * Only a missing key fails; an empty value is returned as is. The error is logged before it is
	 * thrown.
	 */
	protected static String getPropertyString(XGateConfig properties, String name) throws ServletException {
		String value = properties.get(name);
		if (value == null) {
			Logger.error("no config paramater[" + name + "]");
			throw new ServletException("no config paramater[" + name + "]");
		}

		return value;
	}

	/**
	 * Instances built directly through this constructor have no option manager; only the factories
	 * assign it.
	 */
	protected GateAccountManager() {
	}

    protected OptionManager getOptionManager() {
        return _optionManager;
    }

    /**
     * The LDAP flag picks the implementation. False gives a file-based manager on the account file
     * path; true delegates to GateAccountManager_Ldap.getInstance.
     */
    private static GateAccountManager createInstanceImpl(boolean isUseLDAP, XGateResourceManager resourceManager, XGateConfig xgateConfig) throws ServletException {
		// This is called on the GateAccount class, not on the new manager. Each factory call
		// overwrites it, so the most recent call decides it for every account. It runs before
		// either implementation is created.
		GateAccount.setIsLocal(!isUseLDAP);

		if (!isUseLDAP) {
			String filename = resourceManager.getAccountFilePath();
			return new GateAccountManager_File2(filename);
		}else{
			return GateAccountManager_Ldap.getInstance(resourceManager, xgateConfig);
		}
	}

	public abstract boolean isLDAP();
	/**
	 * 登録ユーザ数を取得
	 * @return	int 登録ユーザ数
	 * @throws NamingException	ファイルアクセスエラー
	 */
	public abstract int getAccountCount() throws javax.naming.NamingException, IOException;

	/**
	 * 登録ユーザ数を取得
	 * @param group_no 所属グループの番号（1～n）
	 * @return	int
	 * @throws NamingException	ファイルアクセスエラー
	 */
	public abstract int getAccountCount(int group_no) throws javax.naming.NamingException, IOException;

	/**
	 * 電話番号からユーザアカウントを取得
	 * @param telno 検索対象の電話番号
	 * @return GateAccount クラス、失敗の場合、nullが返る
	 * @throws NamingException 指定した属性または属性値が見つからない場合
	 */
	public abstract GateAccount getAccountFromTelno(String telno) throws javax.naming.NamingException;

	/**
	 * ユーザ名から登録情報を取得
	 * @param login_name 検索対象のユーザ名
	 * @return GateAccount クラス、失敗の場合、nullが返る
	 * @throws NamingException 指定した属性または属性値が見つからない場合
	 */
	public abstract GateAccount getAccountFromName(String login_name) throws javax.naming.NamingException;

	/**
	 * 処理要求識別子からユーザアカウントを取得
	 * @param subid 処理要求識別子(暗号化文字列)
	 * @return GateAccount クラス、失敗の場合、nullが返る
	 * @throws NamingException 指定した属性または属性値が見つからない場合
	 */
	public abstract GateAccount getAccountFromSubID(String subid) throws javax.naming.NamingException, IOException;

	/**
	 * ユーザ登録情報を変更します
	 * 　指定したアカウントを削除し、新しいアカウントを新規追加します
	 * @param old_account 削除対象のアカウント、nullの場合、削除処理を行わない
	 * @param new_account 新規登録するアカウント
	 * @return boolean true=成功、false=失敗
	 * @throws IOException ファイルアクセス例外
	 */
	public abstract boolean modifyAccount(GateAccount old_account, GateAccount new_account) throws IOException;

	/**
	 * ユーザ登録情報を変更します
	 * 　指定したアカウントの処理要求識別子を新しい識別子に更新します
	 * @param account 変更対象のアカウント
	 *
	 * @param newid 新しい処理要求識別子
	 * @return boolean true=成功、false=失敗
	 * @throws IOException ファイルアクセス例外
	 */
	public abstract boolean modifyAccount(GateAccount account, String newid) throws IOException;

	/**
	 * ユーザ登録情報を削除します
	 * @param account 削除対象のGateAccount クラス
	 * @return boolean true=成功、false=失敗
	 * @throws IOException ファイルアクセス例外
	 */
	public abstract boolean deleteAccount(GateAccount account) throws IOException, NamingException;

	/**
	 * 指定のキーワードでユーザ登録情報を検索します
	 * スペース、カンマで空白分割したワードの何れかがメ
	 * ッチする項目からアカウントを検索します
	 * @param data 検索キーワード、スペース、カンマで空白分割が有効
	 * @return GateAccountクラスの配列、nullの場合、該当無し
	 */
	public abstract GateAccount[] searchAccount(String data) throws NamingException;

	/**
	 * 指定のキーワードとグループ番号でユーザ登録情報を
	 * 検索します
	 * @param data 検索キーワード、スペース、カンマで空白分割が有効
	 * @param groupno 所属グループの番号（1～n）
	 * @return GateAccountクラスの配列、nullの場合、該当無し
	 */
	public abstract GateAccount[] searchAccount(String data, int groupno) throws NamingException;

	/**
	 * 全ユーザの登録情報を取得します
	 * @return GateAccountクラスの配列、nullの場合、該当無し
	 */
	public abstract GateAccount[] getAccountAll() throws NamingException;

	/**
	 * 新着通知の対象となるアカウントを取得します
	 * @return GateAccountクラスの配列、nullの場合、該当無し
	 */
	public abstract GateAccount[] getRecentAccount() throws javax.naming.NamingException;

	/**
	 * アカウントリストの無効レコードを削除します
	 * @return boolean true=成功、false=失敗
	 * @throws IOException ファイルアクセス例外
	 */
	public abstract boolean adjust() throws IOException;

	/*------------------------------------------------------
		j a v a  p r o t e c t e d
	------------------------------------------------------*/

	/**
	 * 検索キーワードを区切り文字で分割した配列を取得します
	 * @param data 検索キーワード、スペース、カンマで空白分割が有効
	 * @return String[] キーワードの配列
	 */
	protected String[] getSearchTokens(String data) {
		// A null keyword gives an empty array, which the file implementation treats as "return
		// every account".
		if (data == null) {
			return new String[0];
		}
		// スペース、カンマで分割する
		return StringSplitter.split(data, " ,");
	}

}
