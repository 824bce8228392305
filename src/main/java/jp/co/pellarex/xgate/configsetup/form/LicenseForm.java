/*
 * Form bean for the license screen, with the code typed in four fields that getLicenseCode joins
 * into one string.
 */
package jp.co.pellarex.xgate.configsetup.form;

import org.apache.struts.action.ActionForm;

/** ライセンス登録画面のフォーム(コードを4分割で入力). */
public class LicenseForm extends ActionForm
{
	private String code1 = "";
	private String code2 = "";
	private String code3 = "";
	private String code4 = "";

	public String getCode1() { return code1; }
	/**
	 * Each part is trimmed so spaces around it do not enter the key.
	 */
	public void setCode1(String s) { code1 = s.trim(); }
	public String getCode2() { return code2; }
	public void setCode2(String s) { code2 = s.trim(); }
	public String getCode3() { return code3; }
	public void setCode3(String s) { code3 = s.trim(); }
	public String getCode4() { return code4; }
	public void setCode4(String s) { code4 = s.trim(); }

	/** 入力されたコードを "-" で連結したプロダクトキー文字列 */
	public String getLicenseCode()
	{
		// For example, the parts "AB12", "CD34", "EF56" and "GH78" give "AB12-CD34-EF56-GH78";
		// empty parts still keep their dashes, giving "---" when nothing was entered.
		return new StringBuffer(code1).append('-').append(code2).append('-')
			.append(code3).append('-').append(code4).toString();
	}
}
