package jp.co.pellarex.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.mime.Charset;

/**
 * Fills text templates by replacing tag strings and, in writePage, drops lines according to
 * ifdef/ifndef/else/endif directives before writing them to a servlet response in a chosen
 * charset.
 */
public class TemplateWriter {

	private Vector _params;
	private Vector _defaultParams;
	private String _contentType = "text/html";
	private Charset _inputCharset;

	public TemplateWriter() {
		this(Charset.SHIFT_JIS);
	}

	public TemplateWriter(Charset charset) {
		// A null charset falls back to the same Shift_JIS default that the no-argument constructor
		// uses.
		if (charset != null)
			_inputCharset = charset;
		else
			_inputCharset = Charset.SHIFT_JIS;
		_params = new Vector();
		_defaultParams = new Vector();
	}

	/**
	 * 置換文字列パラメータを追加する
	 * @param tag
	 * @param value
	 */
	public void addParameter(String tag, String value) {
		TemplateTag item = new TemplateTag(tag, value);
		// Duplicate tags are kept, and replaceString applies them in the order they were added.
		_params.addElement(item);
	}

	/**
	 * すべての置換文字列パラメータを削除する
	 */
	public void removeAllParameters() {
		_params.removeAllElements();
	}

	/**
	 * 全行に適用する置換パラメータを追加する。同じタグ（大文字・小文字を区別しない）があれば置き換える。
	 */
	public void addDefaultParameter(String tag, String value) {
		TemplateTag item = new TemplateTag(tag, value);
		for (int n = 0; n < _defaultParams.size(); n++) {
			TemplateTag tagitem = (TemplateTag) _defaultParams.elementAt(n);
			// This match ignores case, but replaceString finds tags with a case-sensitive indexOf.
			// Replacing "TITLE" here therefore also removes an entry stored as "title".
			if (tagitem.getTag().equalsIgnoreCase(tag)) {
				// The replacement keeps the entry's position, which controls the order in which
				// replaceString applies it.
				_defaultParams.set(n, item);
				return;
			}
		}
		_defaultParams.addElement(item);
	}

	public void setContentType(String type) {
		_contentType = type;
	}

	private static String getJavaEncoding(Charset charset) {
		String result = charset.getJavaEncoding();
		return result;
	}

	/**
	 * テンプレート書き込みメソッド
	 * tag[tagのサイズ][2] tag[i][0]は文字列置換タグ tag[i][1] は置換文字列
	 * @param res Servletレスポンス
	 * @param template 移しとるテンプレート
	 * @param tags 置換タグ
	 * @param charset 出力文字セット
	 */
	public void writePage(HttpServletResponse res, String[] template,
														String[][] tags, Charset charset)
																throws IOException {
		// An empty symbol set means every ifdef block is skipped and every ifndef block is
		// written.
		writePage(res, template, tags, new String[0], charset);
	}

	/**
	 * テンプレート書き込みメソッド
	 * tag[tagのサイズ][2] tag[i][0]は文字列置換タグ tag[i][1] は置換文字列
	 * @param res Servletレスポンス
	 * @param template 移しとるテンプレート
	 * @param tags 置換タグ
	 * @param symbols テンプレート中の条件符号
	 * @param charset 出力文字セット
	 */
	public void writePage(HttpServletResponse res, String[] template,
														String[][] tags, String[] symbols, Charset charset)
																throws IOException, BadFormatTemplateException {
		Set symbolSet = new HashSet();
		if (symbols != null) {
			for (int n = 0; n < symbols.length; n++)
				symbolSet.add(symbols[n]);
		}
		// Each entry records whether one open conditional block is currently active. The innermost
		// block is on top.
		Stack symbolStack = new Stack();
		// The content type and charset are set before the writer is obtained and before any output
		// is written.
		res.setContentType(new StringBuffer().append(_contentType)
																.append("; charset=").append(charset.toString()).toString());
		String writer_encoding = getJavaEncoding(charset);
		PrintWriter pw = PrintWriterEx.getWriter(res, writer_encoding);
		for (int n = 0; template != null && n < template.length; n++) {
			String line = new String(template[n]);
			// Comment lines are dropped even inside active blocks. They are tested before the "<#"
			// directive check, because "<#--" also starts with "<#".
			if (line.trim().startsWith("%%--")
											|| line.trim().startsWith("<#--")) {
				continue;
			} else if (line.trim().startsWith("%%#")
											|| line.trim().startsWith("<#")) {
				String line2 = line.trim();
				if (line2.startsWith("%%#ifdef")
																|| line2.startsWith("<#ifdef")) {
					// The first token is the directive word and the second is the symbol, so
					// "<#ifdefPC" with no space has one token and is rejected.
					StringTokenizer st = new StringTokenizer(line2);
					if (st.countTokens() < 2) {
						// The line number reported in the message is the zero-based array index.
						throw new BadFormatTemplateException(
							new StringBuffer().append("Bad format line=").append(n).append(":")
															.append(line).append("no symbol").toString());
					} else {
						st.nextElement();
						String symbol = (String) st.nextElement();
						symbolStack.push(new Boolean(
							symbolSet.contains(symbol)));
						continue;
					}
				} else if (line2.startsWith("%%#ifndef")
																|| line2.startsWith("<#ifndef")) {
					StringTokenizer st = new StringTokenizer(line2);
					if (st.countTokens() < 2) {
						throw new BadFormatTemplateException(
							new StringBuffer().append("Bad format line=").append(n).append(":")
															.append(line).append(",no symbol").toString());
					} else {
						st.nextElement();
						String symbol = (String) st.nextElement();
						symbolStack.push(new Boolean(
							!symbolSet.contains(symbol)));
						continue;
					}
				} else if (line2.startsWith("%%#endif")
																|| line2.startsWith("<#endif")) {
					// An else or endif with no open block is rejected. A block left open at the
					// end of the template is not reported.
					if (symbolStack.empty()) {
						throw new BadFormatTemplateException(
							new StringBuffer().append("Bad format line=").append(n).append(":")
															.append(line).append(",mismatch if-endif pair").toString());
					} else {
						symbolStack.pop();
						continue;
					}
				} else if (line2.startsWith("%%#else")
																|| line2.startsWith("<#else")) {
					if (symbolStack.empty()) {
						throw new BadFormatTemplateException(
							new StringBuffer().append("Bad format line=").append(n).append(":")
															.append(line).append(",mismatch if-endif pair").toString());
					} else {
						// The top flag is flipped. With symbols {"PC"}, "<#ifdef PC" pushes true,
						// "<#else" turns it into false so the following lines are skipped, and
						// "<#endif" pops it.
						Boolean b = (Boolean) symbolStack.pop();
						symbolStack.push(new Boolean(!b.booleanValue()));
						continue;
					}
				} else {
					// Any other line starting with "%%#" or "<#" is an error, even inside an
					// inactive block.
					throw new BadFormatTemplateException(
						new StringBuffer().append("Bad format line=").append(n).append(":")
														.append(line).append(",unknown line").toString());
				}
			} else {
				boolean printflag = true;
				// A line is written only if every open block is active, so one false outer block
				// hides everything nested inside it.
				for (int cnt = 0; cnt < symbolStack.size(); cnt++) {
					if (!((Boolean) symbolStack.elementAt(cnt))
																.booleanValue()) {
						printflag = false;
						break;
					}
				}
				if (!printflag)
					continue;
			}
			if (tags != null) {
				for (int cnt = 0; cnt < tags.length; cnt++) {
					while (true) {
						// Each search restarts from the beginning of the already-replaced line, so
						// every occurrence is replaced. A value that contains its own tag would be
						// found again.
						int pos = line.indexOf(tags[cnt][0]);
						if (pos == -1) {
							break;
						} else {
							String left = line.substring(0, pos);
							String right = line.substring(pos
										+ tags[cnt][0].length());
							// A null value deletes the tag instead of inserting text.
							if (tags[cnt][1] != null)
								line = new StringBuffer().append(left).append(tags[cnt][1])
																						.append(right).toString();
							else
								line = new StringBuffer().append(left).append(right)
																						.toString();
						}
					}
				}
			}
			// Per-call tags are applied first and the instance parameters second, so a per-call
			// value may itself contain a parameter tag that then gets replaced.
			pw.println(replaceString(line));
		}
		pw.flush();
	}

	/**
	 * Performs the same tag replacement as writePage but processes no directives or comment lines.
	 * Every line is sent, terminated with CRLF.
	 */
	public void writeCellularPage(HttpServletResponse res, String[] template,
																	String[][] tags, Charset charset)
																		throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int n = 0; n < template.length; n++) {
			String line = template[n];
			if (tags != null) {
				for (int cnt = 0; cnt < tags.length; cnt++) {
					while (true) {
						int pos = line.indexOf(tags[cnt][0]);
						if (pos == -1) {
							break;
						} else {
							String left = line.substring(0, pos);
							String right = line.substring(pos
										+ tags[cnt][0].length());
							if (tags[cnt][1] != null)
								line = new StringBuffer().append(left).append(tags[cnt][1])
																						.append(right).toString();
							else
								line = new StringBuffer().append(left).append(right)
																						.toString();
						}
					}
				}
			}
			sb.append(
				new StringBuffer().append(replaceString(line)).append("\r\n").toString());
		}
		String writer_encoding = getJavaEncoding(charset);
		res.setContentType(new StringBuffer().append(_contentType)
																.append("; charset=").append(charset.toString()).toString());
		// The length is measured in bytes of the output encoding, not in characters. For example,
		// one Shift_JIS kanji followed by CRLF is 4 bytes. The whole page is buffered first so
		// that this length is known before anything is written.
		res.setContentLength(sb.toString().getBytes(writer_encoding).length);
		PrintWriter pw = PrintWriterEx.getWriter(res, writer_encoding);
		pw.print(sb.toString());
		pw.flush();
	}

	/**
	 * 置換パラメータとデフォルトパラメータのタグを値で置換する（値がnullの場合はタグを削除する）
	 */
	private String replaceString(String line) {
		// The index n runs over both vectors as one list. With 2 parameters and 3 defaults, n=3
		// picks default element 1.
		int size = _params.size() + _defaultParams.size();
		if (size == 0)
			return line;
		String result = new String(line);
		for (int n = 0; n < size; n++) {
			TemplateTag item = (TemplateTag) (n < _params.size() ? _params.elementAt(n)
											: _defaultParams.elementAt(n - _params.size()));
			String tag = item.getTag();
			while (true) {
				int pos = result.indexOf(tag);
				if (pos == -1)
					break;
				String value = item.getValue();
				String left = result.substring(0, pos);
				String right = result.substring(pos + tag.length());
				result = new StringBuffer().append(left).append(value).append(
					right).toString();
				// A null value removes the tag and its surrounding text is joined.
				if (value != null) {
					result = new StringBuffer().append(left).append(value)
											.append(right).toString();
				}
				else
					result = new StringBuffer().append(left).append(right)
																			.toString();
			}
		}
		return result;
	}
}
