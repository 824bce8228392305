/*
 * Holds one access control row, with an allow flag kept as the string "yes" or "no", a display
 * name and a settings value. format turns the row into one ACL file line, under a key that the
 * caller supplies rather than the stored name.
 */
package jp.co.pellarex.xgate.configsetup.action;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/** アクセス補制御情報格納用クラス
 */
public class AclItem
{
	/** 許可/禁止. "yesは許可のみ" */
	private String isAllow;
	/** アクセス制御対象名 */
	private String name;
	/** 許可指定 */
	private String settings;

	/** コンストラクタ.*/
	public AclItem()
	{
		isAllow = "no";
		name = "";
		settings = "";
	}

	public AclItem(
		final boolean isAllow,
		final String name,
		final String settings)
	{
		// The boolean is stored as the text the form binds to.
		this.isAllow = isAllow?"yes":"no";
		this.name = name;
		this.settings = settings;

		// Building every row logs its formatted line at debug level.
		Logger.debug((new StringBuffer("*********format=")).append(format(name)).append(".").toString());
	}

	/** @return 許可/禁止	"yes"は許可 */
	public boolean getIsAllow(){
		// Any value other than exactly "yes", including null, counts as not allowed.
		return "yes".equals(isAllow);
	}

	/** @return 許可/禁止		"yes"は許可.getisAllow用ラッパ*/
	public String getAllow(){
		return isAllow;
	}

	/** @return アクセス制御対象名 */
	public String getName(){
		return name;
	}

	/** @return 許可指定 */
	public String getSettings(){
		return settings;
	}

	/** 許可/禁止を設定
	 * @param isAllow "yes"は許可.boolean値の代りに文字列を使用.
	 */
	public void setIsAllow(
		final String isAllow)
	{
		this.isAllow = isAllow;
	}

	/** アクセス制御対象名を設定 */
	public void setName(
		final String name)
	{
		this.name = name;
	}

	/*** 許可指定を設定 */
	public void setSettings(
		final String settings)
	{
		this.settings = settings;
	}

	/** ACL設定中のこのクラスが表現する位置にデータを出力.*/
	public String format(final String name)
	{
		StringBuffer work = new StringBuffer();

		// Three outcomes with key "admin": allowed with settings "x" gives "admin:x\n"; allowed
		// with empty settings gives "#admin:\n", a commented line; not allowed gives "admin:\n".
		if (getIsAllow()) {
			String value = getSettings();
			if (Text.isEmpty(value))
				work.append((new StringBuffer("#")).append(name).append(":").append(value).append("\n").toString());
			else
				work.append((new StringBuffer(String.valueOf(name))).append(":").append(value).append("\n").toString());
		}
		else {
			work.append((new StringBuffer(String.valueOf(name))).append(":\n").toString());
		}
		return work.toString();
	}
}
