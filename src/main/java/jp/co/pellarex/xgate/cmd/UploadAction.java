/*
 * Registers an uploaded temporary file, read from the session attributes "upload_filename" and
 * "upload_file", as an attachment on the message being composed. The return value is the next
 * command: SHOW_ATTACH_PAGE, or SEND_MESSAGE_ENTRY for TBS when a multipart request is present.
 * Tokyo Gas non-PC terminals check per-file size, attachment count and total size against
 * per-terminal limits. Other terminals check only the single-file size. Each failure shows an
 * error page linked to the chosen command and returns null.
 */
package jp.co.pellarex.xgate.cmd;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.ComposeMessage;

/**
 * 添付ファイル送信処理
 * 
 *
 */

public class UploadAction extends AuthenticateStateCommandAction {

	/**
	 * 動作の実行
	 * 
	 * @#@$PC,PDA
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @param res
	 *            HttpServletResponse
	 * 
	 * @return 最後の画面遷移位置<br>
	 *         添付ファイルアップロードリクエスト時 : メッセージ作成画面へ遷移<br>
	 *         ファイルチェック時 : 添付ファイル確認画面へ遷移<br>
	 *         エラー時 : null
	 * 
	 * @throws IOException
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// リクエストのセッションから一時ファイルFileオブジェクトを取得
		String filename = (String) req.getSession().getAttribute("upload_filename");
		File file = (File) req.getSession().getAttribute("upload_file");
		String forward = "SHOW_ATTACH_PAGE";
		if (conf().isCustomerTBS()) {
			// The presence of the "mreq" request attribute alone switches the next screen to the
			// compose form.
			MultipartRequest mreq = (MultipartRequest) req.getAttribute("mreq");
			if (mreq != null) {
				// mailItemを取得
				ComposeMessage.getMailItem(xgate(), req);
				forward = "SEND_MESSAGE_ENTRY";
			}
		}
		// 汎用性のあるメッセージクラスとして添付ファイル名と一時ファイルを登録する
		XGateContext xgContext = XGateContext.getInstance(req.getSession());
		SimpleMessage mailItem = null;

		//Check the file size
		if(conf().isCustomerTokyoGas() && !xgContext.isPC()){
			if (file == null ) {
				xgContext.showError(res, getResourceString(xgContext, "UPLOAD_INVALID_FILE"), new XGateCommand(forward));
				return null;
			}
			
			// アップロードファイルmax size per one file
			int _size = conf().getMaxUploadFileSize(xgContext.getType()) * 1024;
			if(_size > 0 && file.length() > _size){
				xgContext.showError(res, getResourceString(xgContext,"ATTACHFILE_TOOLARGE"), new XGateCommand(forward));
				return null;
			}
			
			int _total = conf().getMaxUploadTotalSize(xgContext.getType()) * 1024;
			//アップロードファイル数+max size
			int _number = conf().getMaxUploadNumberOfFiles(xgContext.getType());
			mailItem = ComposeMessage.getMailItem(xgate(), req);
			Enumeration files = mailItem.getAttachFileNames();
			while ( files.hasMoreElements() ){
				// Each existing attachment uses up one slot. With a limit of 3, two existing files
				// pass, and a third existing file reaches zero and is rejected.
				if(_number > 0 && --_number == 0){
					xgContext.showError(res, getResourceString(xgContext,"ATTACHFILE_OVER"), new XGateCommand(forward));
					return null;
				}
				// Existing attachment sizes are subtracted from the total budget before the new
				// file is measured.
				_total -= mailItem.getAttachFileSize( (String)files.nextElement() );
			}
			
			// For a 1000 KB budget (1024000 bytes) with 900000 bytes attached, a 200000-byte file
			// leaves -76000 and is rejected.
			if(conf().getMaxUploadTotalSize(xgContext.getType()) > 0 && (_total - file.length()) < 0){
				xgContext.showError(res, getResourceString(xgContext,"ATTACHFILE_TOOLARGE_TOTOAL"), new XGateCommand(forward));
				return null;
			}
		}else{
			if (file == null ) {
				xgContext.showError(res, getResourceString(xgContext, "UPLOAD_INVALID_FILE"), new XGateCommand(forward));
				return null;
			}
			// This path has no zero exemption, so a configured size of 0 rejects every non-empty
			// file.
			if (file.length() > conf().getMaxUploadFileSize() * 1024) {
				// 送信可能サイズ以上のファイル
				xgContext.showError(res, getResourceString(xgContext,"ATTACHFILE_TOOLARGE_NOTSEND"), new XGateCommand(forward));
				return null;
			}
		}
		// mailItemを取得して添付ファイルを登録
		mailItem = ComposeMessage.getMailItem(xgate(), req);
		// The file is registered under the uploaded name on the session's compose message.
		mailItem.setAttachFile(filename, file);
		return forward;
	}
}
