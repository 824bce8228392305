/*
 * Resolves the command named in a request into a CommandAction instance. Short codes such as "SM"
 * are expanded through a table to long names like "SHOW_MESSAGE". The long name becomes a class
 * name in the jp.co.pellarex.xgate.cmd package, and that class is loaded by reflection. getCommand
 * reads and expands the name; getAction expands it again, builds the action and gives it the
 * servlet and command. A null command, or a class that cannot be found, created or accessed,
 * yields a NullCommandAction instead.
 */
package jp.co.pellarex.xgate;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.cmd.CommandAction;
import jp.co.pellarex.xgate.cmd.NullCommandAction;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.Utils;

public class XGateCommandTable
{
	/**
	 * Pairs of short code and long name. Several codes can share one long name: SP and SHOW_POTAL
	 * both give HOME. A long name may itself be a code: EAE gives EDIT_ADDRESS_ENTRY, which is
	 * also a key mapping to SHOW_ADDRESSENTRY.
	 */
	private static String[][] _cmdTable =
	{
		{ "ENTRY", "ENTRY" },
		{ "SP", "HOME" },
		{ "SHOW_POTAL", "HOME" },
		{ "ST", "SHOW_TITLE" },
		{ "SM", "SHOW_MESSAGE" },
		{ "SAF", "SHOW_ATTACHMENT_FILE" },
		{ "DAF", "DOWNLOAD_ATTACH_FILE" },
		{ "SMH", "SHOW_MSGHEADER" },
		{ "DM", "DELETE_MESSAGE" },
		{ "DMC", "DELETE_MESSAGE_CONFIRM" },
		{ "DME", "DELETE_MESSAGE_ENTRY" },
		{ "DMA", "DELETE_MESSAGE_ALL" },
		{ "DTE", "DELETE_TRASH_ENTRY" },
		{ "DT", "DELETE_TRASH" },
		{ "SME", "SEND_MESSAGE_ENTRY" },
		{ "SRM", "SHOW_REPLY_MENU" },
		{ "RAE", "REPLY_MESSAGE_ALL_ENTRY" },
		{ "RME", "REPLY_MESSAGE_ENTRY" },
		{ "TME", "TRANS_MESSAGE_ENTRY" },
		{ "EME", "EDIT_MESSAGE_ENTRY" },
		{ "CMB", "CHANGE_MAILBOX_ENTRY" },
		{ "CME", "COPY_MESSAGE_ENTRY" },
		{ "MME", "MOVE_MESSAGE_ENTRY" },
		{ "SMM", "SHOW_MAIL_MENU" },
		{ "MAL", "MAIL_ADDRESS_LIST" },
		{ "MAM", "MAIL_ADDRESS_MENU" },
		{ "MAE", "MAIL_ADDRESS_ENTRY" },
		{ "MAT", "MAIL_ADDRESS_EDIT" },
		{ "MABL", "MAIL_ADDRESSBOOK_LIST" },
		{ "MAS", "MAIL_ADDRESS_SET" },
		{ "MADC", "MAIL_ADDRESS_DELETE_CONFIRM" },
		{ "MAD", "MAIL_ADDRESS_DELETE" },
		{ "MSE", "MAIL_SUBJECT_ENTRY" },
		{ "MSS", "MAIL_SUBJECT_SET" },
		{ "MTE", "MAIL_TEXT_ENTRY" },
		{ "MTS", "MAIL_TEXT_SET" },
		{ "RUR", "RESET_UNREAD" },
		{ "SO", "SELECT_OUTBOX" },
		{ "SI", "SELECT_INBOX" },
		{ "SHOW_MSGMENU", "SHOW_MSG_MENU" },
		{ "SPM", "SELECT_PURGE_MESSAGE" },
		{ "PMC", "PURGE_MESSAGE_CONFIRM" },
		{ "PM", "PURGE_MESSAGE" },
		{ "SPA", "SELECT_PURGE_ALLMESSAGE" },
		{ "PME", "PURGE_MESSAGE_ENTRY" },
		{ "PMA", "PURGE_MESSAGE_ALL" },
		{ "SCHL", "SCHEDULE_LIST" },
		{ "SCHS", "SCHEDULE_SHOW" },
		{ "SAM", "SHOW_ADDRESS_MENU" },
		{ "AIE", "ADDRESS_INSERT_ENTRY" },
		{ "AI", "ADDRESS_INSERT" },
		{ "AC", "ADDRESS_CANCEL" },
		{ "AAE", "ADDRESS_ADDRESS_ENTRY" },
		{ "AAS", "ADDRESS_ADDRESS_SET" },
		{ "ANE", "ADDRESS_NAME_ENTRY" },
		{ "ANS", "ADDRESS_NAME_SET" },
		{ "AKE", "ADDRESS_KANA_ENTRY" },
		{ "AKS", "ADDRESS_KANA_SET" },
		{ "AML", "ADDRESS_MODIFY_LIST" },
		{ "ADL", "ADDRESS_DELETE_LIST" },
		{ "AME", "ADDRESS_MODIFY_ENTRY" },
		{ "ADE", "ADDRESS_DELETE_ENTRY" },
		{ "AM", "ADDRESS_MODIFY" },
		{ "AD", "ADDRESS_DELETE" },
		{ "CUR", "SEARCH_UNREAD" },
		{ "CMG", "SEARCH_MESSAGE" },
		{ "CMM", "SEARCH_MAIL_MENU" },
		{ "CFS", "SEARCH_FROM_SET" },
		{ "CTS", "SEARCH_TO_SET" },
		{ "CSS", "SEARCH_SUBJECT_SET" },
		{ "CXS", "SEARCH_TEXT_SET" },
		{ "SMB", "SHOW_MAILBOX_LIST" },
		{ "SMBD", "SHOW_MAILBOXLIST_DIRECT" },
		{ "VML", "VIEW_MAILBOX_LIST" },
		{ "CNA", "CREATE_NEW_ADDRESS_ENTRY_MOBILE" },
		{ "SNM", "SET_NEWMAILADDRESS" },
		{ "SAE", "SHOW_ADDRESSENTRY" },
		{ "SAL", "SHOW_ADDRESSLIST" },
		{ "SAV", "SHOW_ADDRESSBOOK_VIEW" },
		{ "RAC", "REMOVE_ADDRESS_CONFIRM" },
		{ "RAB", "REMOVE_ADDRESSENTRY" },
		{ "EAE", "EDIT_ADDRESS_ENTRY" },
		{ "EDIT_ADDRESS_ENTRY", "SHOW_ADDRESSENTRY" },
		{ "EAI", "EDIT_ADDRESSBOOK_ITEM_MOBILE" },
		{ "SAS", "SHOW_ADDRESS_SELECT" },
		{ "SPHE", "SEARCH_PHONE_ENTRY" },
		{ "SPH", "SEARCH_PHONE" },
		{ "SPL", "SHOW_PHONELIST" },
		{ "SE", "SECURE_ENTRY" },
		{ "RAF", "REMOVE_ATTACH_FILE" },
		{ "SMA", "SEND_MESSAGE_ATTACH" }
	};

	/**
	 * A linear, case-insensitive scan of the table. An unknown cmd comes back unchanged, so full
	 * names pass through as they are. cmd must not be null.
	 */
	public static String toLongName(String cmd)
	{
		for (int n = 0; n < _cmdTable.length; n++)
		{
			if (cmd.equalsIgnoreCase(_cmdTable[n][0]))
				return _cmdTable[n][1];
		}
		return cmd;
	}
	
	public static String getCommand(HttpServletRequest req)
	{
		String command = Utils.getParameterIgnoreCase(req, "cmd");

		if (Text.isEmpty(command)) {
			// Falls back to a request attribute named cmd, so a value placed on the request with
			// setAttribute is used when the parameter is empty.
			command = (String)req.getAttribute("cmd");
		}
		command = HtmlTool.trimSpecialChar(command);

		// An empty name after trimming becomes null, which getAction turns into a
		// NullCommandAction.
		if (Text.isEmpty(command)) {
			return null;
		}

		command = XGateCommandTable.toLongName(command);
		return command;
	}

	public static CommandAction getAction(String command, HttpServlet servlet)
	{
		if (command == null)
		{
			CommandAction action = new NullCommandAction();
			action.setServlet(servlet);
			action.setCommand(command);
			return action;
		}

		// The second expansion also changes names that getCommand already expanded: EAE arrives as
		// EDIT_ADDRESS_ENTRY and leaves as SHOW_ADDRESSENTRY, giving ShowAddressentryAction.
		command = toLongName(command);

		// Convert e.g. SHOW_MESSAGE to ShowMessage for the action class name
		StringBuffer sb = new StringBuffer();
		boolean toUpperCase = true;

		for (int n = 0; n < command.length(); n++)
		{
			// Underscores are dropped and mark the next letter for upper case, while every other
			// letter is lowered. For example, "DOWNLOAD_ATTACH_FILE" gives
			// DownloadAttachFileAction.
			if (command.charAt(n) == '_')
				toUpperCase = true;
			else
			{
				if (toUpperCase)
					sb.append(Character.toUpperCase(command.charAt(n)));
				else
					sb.append(Character.toLowerCase(command.charAt(n)));
				toUpperCase = false;
			}
		}

		String name = "jp.co.pellarex.xgate.cmd." + sb.toString() + "Action";
System.out.println(( new StringBuffer("name=").append(name) ).toString());
		try
		{
			// newInstance needs an accessible no-argument constructor; without one, one of the
			// catch blocks below returns the fallback.
			CommandAction action = (CommandAction)Class.forName(name).newInstance();
			action.setServlet(servlet);
			action.setCommand(command);
			return action;
		}
		catch (ClassNotFoundException e)
		{
			// The command is still set on the fallback, so it carries the long name that failed to
			// load.
			CommandAction action = new NullCommandAction();
			action.setServlet(servlet);
			action.setCommand(command);
			return action;
		}
		catch (InstantiationException e)
		{
			CommandAction action = new NullCommandAction();
			action.setServlet(servlet);
			action.setCommand(command);
			return action;
		}
		catch (IllegalAccessException e)
		{
			CommandAction action = new NullCommandAction();
			action.setServlet(servlet);
			action.setCommand(command);
			return action;
		}
	}
}
