/*
 * Performer used when a settings screen is shown. initialize picks the XgateValues class
 * configured for the form and lets it load the current settings into the form. execute does
 * nothing and getMessage returns null. getXgateValues is shared with UpdatePerformer.
 */
package jp.co.pellarex.xgate.configsetup.util;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.configsetup.resource.XgateValues;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/** 画面表示時: フォームに現在の設定値を読み込む. */
public class InitializePerformer implements Performer
{
	public void execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response, HttpServlet servlet) throws Exception
	{
	}

	public void initialize(ActionMapping mapping, ActionForm form, HttpServlet servlet) throws Exception
	{
		getXgateValues(mapping).loadXgateValues(form, servlet);
	}

	public String getMessage()
	{
		return null;
	}

	/** フォーム名に対応するXgateValuesを生成する */
	static XgateValues getXgateValues(ActionMapping mapping) throws Exception
	{
		// The short class name comes from the "<form name>.default-class" entry in the
		// NameResolver table.
		String name = NameResolver.getInstance().getPairElement(mapping.getName(), "default-class");
		// A new instance is created on each call; an unknown or missing name makes Class.forName
		// throw.
		return (XgateValues)Class.forName(
			"jp.co.pellarex.xgate.configsetup.resource." + name).newInstance();
	}
}
