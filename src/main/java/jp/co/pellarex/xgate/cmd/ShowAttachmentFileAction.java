/*
 * Serves an attachment of the message named by the request's uid. A non-empty file parameter is
 * joined to the resource manager's work directory: an image type is streamed raw by showImageFile,
 * and any other type has its converted text rendered as a page. With no file parameter, the path
 * stored in the session under xgate.attachFilename is rendered instead. showConvertedFile renders
 * the msg_part page for most terminals and hands PC terminals to showConvertedFilePC, which wraps
 * the text in the full message page. Paths built from the file parameter pass isInWorkDirectory
 * before any file is read.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.UrlParser;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.page.helper.AttachFileHelper;
import jp.co.pellarex.xgate.page.helper.MessagePageHelper;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.util.media.Media;

/**
 * 添付ファイルを表示する
 */
public class ShowAttachmentFileAction extends AuthenticateStateCommandAction {

	/**
	 * Every branch returns null, because the helper methods below write the response to res
	 * directly.
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws CommandProcessException, MessageNotFoundException, IOException {
		
		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);
		MessageUid uid = Utils.getUID(req);
		this.checkUid(uid);
		
		String fileName = req.getParameter("file");

		// A null or empty file parameter falls through to the session-stored attachment path in
		// the else branch.
		if ((null != fileName) && (0 < fileName.length())) {
			ContentType ct = Media.getContentType(fileName);
			// A name with no known content type is handled like any non-image and goes through
			// text conversion.
			if (null == ct || !ct.isType("image")) {
				// 指定ファイルのconverted_txtファイルを表示
				int page = Text.parseInt(req.getParameter("page"), 0);
				XGateResourceManager resourceManager
					= XGateResourceManager.getInstance(getServlet());
				String imagePath = resourceManager.getWorkDirectory();
				// This is plain concatenation, so the separator must come from the work directory
				// value: "/work/" plus "a.doc" gives "/work/a.doc".
				String path = new StringBuffer(String.valueOf(imagePath)).append(fileName).toString();
				// Names such as "../x" whose canonical form leaves the work directory are
				// rejected, and the FileNotFoundException propagates out of executeImpl.
				if (!isInWorkDirectory(imagePath, path)) {
					throw new FileNotFoundException(fileName);
				}
				this.showConvertedFile(req,res,path,page,uid,terminal);
				return null;
			}else{
				this.showImageFile(res, ct, fileName);
				return null;
			}
		}else{
			// セッションに保存された添付ファイルを表示
			String filePath = (String)session.getAttribute("xgate.attachFilename");
			// The page number is zero-based, with 0 passed as the fallback value.
			int page = Text.parseInt(req.getParameter("page"), 0); //base0
			this.showConvertedFile(req,res,filePath,page,uid,terminal);
		}

		return null;
	}


	public String executeImpl_old(HttpServletRequest req, HttpServletResponse res)
			throws CommandProcessException, MessageNotFoundException, IOException {

				HttpSession session = req.getSession();
				XGateContext terminal = XGateContext.getInstance(session);
				MessageUid uid = Utils.getUID(req);
				this.checkUid(uid);
				String fileName = req.getParameter("file");

				ContentType ct = Media.getContentType(fileName);
				if (null == ct || !ct.isType("image")) {
					// 指定ファイルのconverted_txtファイルを表示
					int page = Text.parseInt(req.getParameter("page"), 0);
					this.showConvertedFile(req,res,fileName,page,uid,terminal);
				}else{
					this.showImageFile(res, ct, fileName);
					return null;
				}
		
		return null;
	}
	
	/**
	 * 画像以外のファイルもしくは画像のconvert_txtファイル一時置き場を表示
	 * @param req
	 * @param res
	 * @param path
	 * @param page
	 * @param uid
	 * @param terminal
	 * @throws ImapParseException
	 * @throws CommandProcessException
	 * @throws MessageNotFoundException
	 * @throws IOException
	 */
	private final void showConvertedFile(HttpServletRequest req
										,HttpServletResponse res
										,String path
										,int page
										,MessageUid uid
										,XGateContext terminal)
										throws ImapParseException, CommandProcessException, MessageNotFoundException, IOException {
		
		// PC terminals get the full message page; the rest of this method renders the simpler
		// msg_part page for other terminals.
		if ( terminal.isPC() ){
			showConvertedFilePC(req, res, path, page, uid, terminal);
			return;
		}
		GateWriter writer = terminal.getWriter();
		String msg = null;

		MessageUid targetUid = uid;
		XGateContext targetTerminal = terminal;
		msg = new AttachFileHelper(this.xgate()).getConvertedText(path, page, targetUid, targetTerminal);
			
		String filename = "";
		
		// An empty conversion result is replaced by the MAIL_NODISP resource text, and the file
		// name tag stays empty in both cases.
		if (Text.isEmpty(msg)) {
			msg = this.getResourceString(terminal, "MAIL_NODISP");
			filename = "";
		}

		String[][] tags = {
				{"%%file_name%%", filename },
				{"%%show_file%%", msg},
				{"%%menu_msg%%", writer.getMessageDest("SHOW_MESSAGE", uid)},
				{"%%uid%%", uid.toEncodeString()}
			};
		
		terminal.printPage(res, "msg_part", tags);
	}
	
	
	
	
	/**
	 * Renders the converted text inside the message page for PC terminals, but only after
	 * confirming that the mailer context still returns the message for uid.
	 */
	private void showConvertedFilePC(HttpServletRequest req, HttpServletResponse res,
			String filePath, int page, MessageUid uid, XGateContext terminal)
			throws ImapParseException, CommandProcessException,
			MessageNotFoundException, IOException {
		// PC only processing
		MailerContext context = terminal.getMailerContext();
		GateWriter writer = terminal.getWriter();

		MimeContent message = context.getMessage(uid);
		// A missing message shows an error page that links back through the ST command, and the
		// method stops before any conversion work.
		if (message == null) {
			terminal.showError(res, this.getResourceString(terminal,
					"GETMESSAGE_ERROR"), writer.getMessageDest("ST", uid), 100);
			return;
		}
		
		// show message_part contents.

		String msg = new AttachFileHelper(this.xgate()).getConvertedText(filePath, page, uid, terminal);
		String filename = "";
		if (msg.trim().length() == 0) {
			msg = this.getResourceString(terminal, "MAIL_NODISP");
			filename = "";
		}
		String[][] tags = {
				{"%%file_name%%", filename },
				{"%%show_file%%", msg},
				{"%%menu_msg%%", writer.getMessageDest("SHOW_MESSAGE", uid)},
				{"%%uid%%", uid.toEncodeString()}
			};
		String name = req.getParameter("file");
		// Qualifies a bare file name with the URL-encoded sub ID, the uid's string form and
		// underscores, so "a.pdf" becomes subID_uid_a.pdf; a name that already contains that
		// prefix is kept as is.
		if ( name != null && name.indexOf((UrlParser.encode(terminal.getSubID())) + "_" + uid + "_") < 0 ){
			name = ( UrlParser.encode(terminal.getSubID()) + "_" + uid + "_" + name);
		}
		String part = req.getParameter("part");
		// A missing part parameter becomes the empty string, which is passed to getMessagePart to
		// choose the part whose header is shown.
		if (Text.isEmpty(part)) {
			part = "";
		}
		new MessagePageHelper(this.xgate()).show(req, res, uid, page, context
				.getMessagePart(uid, part).getHeader(), terminal
				.replaceStringFromTemplate("msg_part", tags), name, part);

	}
	
	
	
	
	
	

	/**
	 * 画像ファイル表示処理
	 * @param res HttpServletResponse
	 * @param ct 画像ファイル種別
	 * @param fileName 画像ファイル名称
	 */
	protected final void showImageFile(HttpServletResponse res, ContentType ct, String fileName){
		// The content type is set before the path check, and any IOException, including the
		// FileNotFoundException from a rejected path, is only logged, so the caller still returns
		// normally.
		XGateResourceManager resourceManager = XGateResourceManager.getInstance(this.getServlet());
		String imagePath = resourceManager.getWorkDirectory();
		Logger.trace(new StringBuffer("context-Type : ").append(ct.toString()).toString());
		res.setContentType(ct.toString());

		try {
			String imgPath = new StringBuffer(String.valueOf(imagePath)).append(fileName).toString();
			if (!isInWorkDirectory(imagePath, imgPath)) {
				throw new FileNotFoundException(fileName);
			}
			File imgfile = new File(imgPath);
			// 出力ファイルサイズ設定
			res.setContentLength(new Long(imgfile.length()).intValue());
			DataInputStream in = new DataInputStream(new FileInputStream(imgfile));
			DataOutputStream out = new DataOutputStream(res.getOutputStream());
			int size=0;
			int totalsize=0;
			byte[] b = new byte[2048];
			// Copies in 2048-byte chunks until read returns -1, logging the running total after
			// each chunk.
			while ((size=in.read(b))>0){
				out.write(b, 0, size);
				totalsize+=size;
				Logger.trace(new StringBuffer("put size = ").append(totalsize).toString());
			}
			out.flush();
			out.close();
			in.close();
			
		} catch(IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * 指定パスが作業ディレクトリ配下にあるかどうか
	 * @param base 作業ディレクトリ
	 * @param path 判定するパス
	 * @return 作業ディレクトリ配下であれば true
	 * @throws IOException
	 */
	private static boolean isInWorkDirectory(String base, String path) throws IOException {
		// A null base becomes the text "null" through String.valueOf, and an empty base stands for
		// the current directory.
		String dir = String.valueOf(base);
		String rootPath = new File(dir.length() == 0 ? "." : dir).getCanonicalPath();
		// getCanonicalPath drops a trailing separator, so one is put back when the base had it;
		// then base "/work/" does not accept "/workold/x" as a prefix match.
		if ((dir.length() == 0 || dir.endsWith("/") || dir.endsWith(File.separator))
				&& !rootPath.endsWith(File.separator)) {
			rootPath = rootPath + File.separator;
		}
		// Compares canonical forms so that ".." segments are resolved first: base "/work/" with
		// path "/work/../etc/x" gives "/etc/x", which is rejected.
		return new File(path).getCanonicalPath().startsWith(rootPath);
	}

}
