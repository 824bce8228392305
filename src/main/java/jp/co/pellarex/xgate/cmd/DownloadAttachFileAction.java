/*
 * Sends one MIME part of a stored message to the browser as a file attachment. executeImpl finds
 * the message by the request UID and fetches the part named by the "part" parameter. It runs that
 * part through the writer's MediaVisitor with conversion off. It then hands the content type, a
 * cleaned file name and the part's bytes to download. An XGateException from download becomes an
 * error page that links back to the message.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.util.Utils;

import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.perl.Perl5Util;

/**
 * 添付ファイルのダウンロード.
 *
 *
 */
public class DownloadAttachFileAction extends AuthenticateStateCommandAction {
	public DownloadAttachFileAction() {
		super();
	}

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        XGateContext xgContext = XGateContext.getInstance(req);
        MailerContext context =  xgContext.getMailerContext(); 
		MessageUid uid = Utils.getUID(req);

        GateWriter writer = xgContext.getWriter();

		try {
			// メールの存在を確認する
            MimeContent msg = context.getMessage(uid);
			if (msg == null) {
				// A missing message ends the request with an error page carrying code 100 and a
				// link to the "ST" destination for this UID.
				xgContext.showError(res, getResourceString(xgContext, "GETMESSAGE_ERROR"), writer.getMessageDest("ST", uid), 100);
				return null;
			}
			
			// 取得するパートをpartにセットして、MediaVisitorに渡す。
            String part = req.getParameter("part");
			SimpleContent content = context.getMessagePart(uid, part);
            MediaVisitor converter = writer.getMediaVisitor(uid, xgContext.getSubID());
            converter.setTemporaryFileManager(xgContext.getTemporaryFileManager());
            converter.setConvert(false);
            // The temporary file manager and setConvert(false) are applied before accept, so the
            // visitor walks the part with conversion turned off.
            content.accept(converter, 0);
            
            ContentType ct = content.getHeader().getContentType();
            String fileName = content.getFileName();

            if (fileName != null) {
                // A part without a file name is offered as "noname".
                download(req, res, ct, deleteExtensionSpace(fileName), content.getBytes());
            } else {
                download(req, res, ct, "noname", content.getBytes());
            }
		} catch (XGateException xe) {
			// ダウンロードに失敗しました。
			xgContext.showError(res, getResourceString(xgContext, "DOWNLOAD_FAILED"), writer.getMessageDest("ST", uid), xe.getCode());
		}
		return null;
	}
	
    /**
     * Lower-cases the extension and strips its spaces, leaving the rest of the name as it is. For
     * "report. P D F" the last dot is at index 6, so ". P D F" becomes ".pdf" and the result is
     * "report.pdf". A name with no dot, or one whose last dot is its final character such as
     * "abc.", is returned unchanged.
     */
    private String deleteExtensionSpace(String fileName) {
        String separator = ".";
        int pos = fileName.lastIndexOf(separator);
        
        if (pos != -1 && (fileName.length() - separator.length()) != pos) {
            String ext = fileName.substring(pos).toLowerCase();
            ext = StringUtils.replace(ext, " ", "");
            fileName = new StringBuffer().append(fileName.substring(0, pos)).append(ext).toString();
        } else {
            return fileName;
        }
        return fileName;
    }
	
	private void download(HttpServletRequest req, HttpServletResponse res, ContentType ct, String originalName, byte[] bytes) throws XGateException {
		Logger.debug(new StringBuffer().append("originalName=").append(originalName).toString());
		
        try {
            String type;
            
            // Both type and subtype must be non-empty; otherwise the generic octet-stream type is
            // sent.
            if (!Text.isEmpty(ct.getType()) && !Text.isEmpty(ct.getSubType())) {
                type = new StringBuffer().append(ct.getType()).append("/").append(ct.getSubType()).toString();
            } else {
                type = "APPLICATION/OCTET-STREAM";
            }
        
        	// Encodes the name in MS932 and reads each byte back as one ISO-8859-1 character, so
        	// the header carries the MS932 bytes unchanged when written as Latin-1.
        	String filename = new String(originalName.getBytes("MS932"), "8859_1");
        	// ヘッダを壊す改行・引用符を除去する
        	filename = StringUtils.replaceChars(filename, "\r\n\"", "");
        
        	res.setContentType(type);
            res.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(filename).append("\"").toString());
        	res.setContentLength(bytes.length);
        
        	DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        	DataOutputStream out = new DataOutputStream(res.getOutputStream());
        	try {
	        	int size = 0;
	        	byte[] b = new byte[2048];
	        	// read returns -1 at the end of the array, so the loop copies chunks of up to 2048
	        	// bytes until the data is used up.
	        	while((size=in.read(b))>0) {
	        		out.write(b , 0, size);
	        	}
        	} catch (SocketException se) {
        		Logger.error(se);
        		// SocketException is an IOException, so after this log it also reaches the outer
        		// catch and becomes XGateException code 13.
        		throw (se);
        	} finally{
	        	// Runs even when copying fails, and closes the response stream before the array
	        	// stream.
	        	out.flush();
	        	out.close();
        		in.close();
    		}
        } catch (IOException e) {
        	Logger.error(e);
        	throw new XGateException("", 13);
        }
    }
    
    /**
     * debug用
     * @param args
     */
    public static void main(String[] args) {
        // Prints whether the case-insensitive pattern matches the fixed sample text; "windows"
        // differs from the pattern only in case, so /i makes it print true.
        Perl5Util reg = new Perl5Util();
        String userAgent = "MSIE 5.5;windows NT 4.0";
        boolean b = reg.match("/MSIE[ ]*5\\.5;[ ]*Windows NT 4\\.0/i", userAgent);
        System.out.println(b);
    }
}
