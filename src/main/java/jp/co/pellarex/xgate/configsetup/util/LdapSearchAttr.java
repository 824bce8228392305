/*
 * Pair of a display name and an LDAP attribute name, with no setters; LdapForm keeps its search
 * attributes as a list of these.
 */
package jp.co.pellarex.xgate.configsetup.util;

/** LDAP検索属性(表示名と属性名の組). */
public class LdapSearchAttr
{
	private String name;
	private String attr;

	public LdapSearchAttr(String name, String attr)
	{
		this.name = name;
		this.attr = attr;
	}

	public String getName() { return name; }
	public String getAttr() { return attr; }
}
