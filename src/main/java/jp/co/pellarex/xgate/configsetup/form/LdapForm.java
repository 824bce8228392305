/*
 * Struts form bean backing the LDAP settings screen. Struts fills it from request parameters
 * through the setters, and the page reads the values through the getters. Every field starts with
 * a default, so an unfilled form shows LDAP off ("no"), deleteentry "no", entryvalue "2" and empty
 * text elsewhere. attrs holds the search attribute list and is replaced as a whole by setAttrs.
 */
package jp.co.pellarex.xgate.configsetup.form;

import java.util.ArrayList;

import org.apache.struts.action.ActionForm;

/** LDAP設定画面のフォーム. */
public class LdapForm extends ActionForm
{
	private String useLdap = "no";
	private String url = "";
	private String dn = "";
	private String entryname = "";
	private String entryvalue = "2";
	private String deleteentry = "no";
	private String manager = "";
	private String password = "";
	/** 表示用: LDAP属性マップファイルのパス */
	private String attributetable = "";
	/** 表示用: LDAPエントリファイルのパス */
	private String entrytable = "";
	/** 検索属性(LdapSearchAttr)の一覧 */
	private ArrayList attrs = new ArrayList();

	public String getUseLdap() { return useLdap; }
	public void setUseLdap(String s) { useLdap = s; }
	public String getUrl() { return url; }
	public void setUrl(String s) { url = s; }
	public String getDn() { return dn; }
	public void setDn(String s) { dn = s; }
	public String getEntryname() { return entryname; }
	public void setEntryname(String s) { entryname = s; }
	public String getEntryvalue() { return entryvalue; }
	public void setEntryvalue(String s) { entryvalue = s; }
	public String getDeleteentry() { return deleteentry; }
	public void setDeleteentry(String s) { deleteentry = s; }
	public String getManager() { return manager; }
	public void setManager(String s) { manager = s; }
	public String getPassword() { return password; }
	public void setPassword(String s) { password = s; }
	public String getAttributetable() { return attributetable; }
	public void setAttributetable(String s) { attributetable = s; }
	public String getEntrytable() { return entrytable; }
	public void setEntrytable(String s) { entrytable = s; }
	/**
	 * Returns the form's own list, so callers that change it change the form.
	 */
	public ArrayList getAttrs() { return attrs; }
	/**
	 * Keeps the given reference as is, including null.
	 */
	public void setAttrs(ArrayList list) { attrs = list; }
}
