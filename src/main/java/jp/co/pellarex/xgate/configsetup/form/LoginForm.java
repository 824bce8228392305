/*
 * Struts form bean holding the password typed on the configsetup login screen; it starts empty and
 * is stored as given.
 */
package jp.co.pellarex.xgate.configsetup.form;

import org.apache.struts.action.ActionForm;

/** configsetupログイン画面のフォーム. */
public class LoginForm extends ActionForm
{
	private String password = "";

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
