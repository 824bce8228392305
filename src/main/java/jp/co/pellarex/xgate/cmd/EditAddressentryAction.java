/*
 * Moves on to the address entry editor by returning the command ID EDIT_ADDRESS_ENTRY; the request
 * and response are neither read nor written.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;

/**
 * アドレス帳の編集画面に遷移する.
 */
public class EditAddressentryAction extends PrivateAddressbookAction
{
	public EditAddressentryAction()
	{
		super();
	}

    /**
     * アドレス帳エントリ編集コマンドへ遷移する
     * 
     * @param req
     * @param res
     * @return 遷移先コマンド
     */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    {
		return "EDIT_ADDRESS_ENTRY";
	}
}
