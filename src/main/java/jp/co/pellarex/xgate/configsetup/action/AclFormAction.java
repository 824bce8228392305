/*
 * Shows and saves the access control settings: one row for "config", one for "admin" and one per
 * terminal type. initForm loads the ACL file, or an empty list if the file is absent, into AclItem
 * rows for the form. okForm rebuilds the rows from request parameters by index, writes them back
 * to the ACL file in the same order, then reloads every servlet's configuration.
 */
package jp.co.pellarex.xgate.configsetup.action;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.AccessControlList;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.terminal.BaseTerminal;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.configsetup.ReloadConfig;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/** アクセス補制御フォームのアクションクラス.
 */
public class AclFormAction extends ConfigsetupAction
{
	/** 端末種別(BaseTerminalの種別値) */
	private final int[] types = {
		2, 4, 5, 7,
		8, 10
		};

	/** 画面の初期化*/
	protected ActionForward initForm(
		final ActionMapping mapping,
		final ActionForm actionform,
		final HttpServletRequest request,
		final HttpServletResponse response) throws Exception
	{
		// Missing file gives an empty list, so the screen still opens on a first run.
		DynaActionForm form = (DynaActionForm)actionform;
		XGateResourceManager mgr = XGateResourceManager.getInstance(getServlet().getServletContext());

		AccessControlList acl = null;
		File file = new File(mgr.getACLFilePath());
		if (file.exists())
			acl = new AccessControlList(mgr.getACLFilePath());
		else
			acl = new AccessControlList();

		// The first two rows are always config and admin; okForm relies on this index order.
		ArrayList acls = new ArrayList();
		acls.add( new AclItem(acl.isEnable("config"), "動作環境設定", acl.getControlData("config")) );
		acls.add( new AclItem(acl.isEnable("admin"), "アカウント管理", acl.getControlData("admin")) );

		// Display labels, parallel to the types array by position.
		String[] names = {"au(EzWeb,WML)", "iモード", "Jスカイ", "PDA", "PC", "WILLCOM"};

		for (int i = 0; i < names.length; i++) {
			// Types whose type string is empty get no row, and later labels move up by one.
			String term = BaseTerminal.getTypeString(types[i]);
			if (!Text.isEmpty(term)) {
				// An existing "device_jphone" entry is shown in place of the "jsky" key.
				if (term.equals("jsky") && acl.hasName("device_jphone"))
					term = "jphone";
				acls.add( new AclItem(acl.isEnable("device_" + term), names[i], acl.getControlData("device_" + term)) );
			}
		}
		form.set("acls", acls);
		return new ActionForward(mapping.getInput());
	}

	/** formの保存.*/
	protected ActionForward okForm(
		final ActionMapping mapping,
		final ActionForm actionform,
		final HttpServletRequest request,
		final HttpServletResponse response) throws Exception
	{
		// Eight rows for two fixed entries plus six types; parameters are named like
		// "acl[3].allow" and "acl[3].settings", and allow counts only when exactly "yes".
		AclItem[] acls = new AclItem[types.length + 2];
		for (int i = 0; i < types.length + 2; i++) {
			acls[i] = new AclItem(
				"yes".equals(request.getParameter((new StringBuffer("acl[")).append(i).append("].allow").toString())),
				"",
				request.getParameter((new StringBuffer("acl[")).append(i).append("].settings").toString()));
		}

		StringBuffer work = new StringBuffer();
		int index = 0;
		// index advances only for rows actually written, matching the order initForm produced;
		// trailing rows for skipped types are ignored.
		work.append(acls[index++].format("config"));
		work.append(acls[index++].format("admin"));

		for (int i = 0; i < types.length; i++) {
			String term = BaseTerminal.getTypeString(types[i]);
			if (!Text.isEmpty(term))
				work.append(acls[index++].format("device_" + term));
		}

		try {
			XGateResourceManager mgr = XGateResourceManager.getInstance(getServlet().getServletContext());
			// FileWriter truncates, so the file is fully replaced by the formatted text.
			BufferedWriter bw = new BufferedWriter(new FileWriter(mgr.getACLFilePath()));
			bw.write(work.toString());
			bw.close();
		} catch (Exception e) {
			Logger.error(e);
			return mapping.findForward("configsetup.system_error");
		}

		// Reload runs only after a successful write; a write failure returns the error page first.
		new ReloadConfig(getServlet()).doReload(request);
		request.setAttribute("MSG", "設定の保存に成功しました。");
		return mapping.findForward("configsetup.save_success");
	}
}
