/*
 * JavaCAT (商用、入手不可) の代替: Office 文書 / PDF / テキスト -> テキスト変換を
 * Apache POI (doc/xls/ppt, docx/xlsx/xlsb/pptx ...) と PDFBox (pdf) に渡す。
 * Stand-in for the commercial JavaCAT library; the work is handed on to Apache POI / PDFBox.
 * Javacat.java が呼ぶメンバだけを持つ。
 */
package jp.co.dehenken.javacat.Dtf;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.text.Normalizer;
import java.util.Properties;

import jp.co.dehenken.Exceptions.JavaCatExceptions;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.FileMagic;

public class Dhktf {
	/** detect_type の値 */
	public static final int TYPE_OLE2 = 1, TYPE_OOXML = 2, TYPE_PDF = 3, TYPE_TEXT = 4;

	private long _max = 0;	// MAX_FILE_SIZE (byte)、0 は無制限
	private byte[] _bin;
	private int _len;
	private int _size;
	private int _zenkana;
	private char[] _data;

	public Dhktf() {
	}

	public Dhktf(byte[] bin, int len) {
		setFile(bin, len);
	}

	/**
	 * 設定ファイル (javacat.properties) の MAX_FILE_SIZE を読む
	 * @return 0 成功、-1 読めない
	 */
	public int init(String propertiesPath) throws JavaCatExceptions {
		try {
			Properties p = new Properties();
			InputStream in = new FileInputStream(propertiesPath);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			_max = Long.parseLong(p.getProperty("MAX_FILE_SIZE", "0").trim());
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public void setFile(byte[] bin, int len) {
		_bin = bin;
		_len = len;
	}

	/** @return サイズ、MAX_FILE_SIZE を超えるなら -1 */
	public int open() {
		_size = (_bin == null || (_max > 0 && _len > _max)) ? -1 : _len;
		return _size;
	}

	/**
	 * 形式を判別する
	 * @param zenkana_flag 8 なら半角カナを全角にする
	 * @return TYPE_*、判別できなければ 0
	 */
	public int detect_type(int n, int mcc_flag, int zenkana_flag) {
		_zenkana = zenkana_flag;
		if (_size <= 0) return 0;
		byte[] head = new byte[Math.min(_len, 8)];
		System.arraycopy(_bin, 0, head, 0, head.length);
		FileMagic fm = FileMagic.valueOf(head);
		if (fm == FileMagic.OLE2) return TYPE_OLE2;
		if (fm == FileMagic.OOXML) return TYPE_OOXML;
		if (fm == FileMagic.PDF) return TYPE_PDF;
		for (int i = 0; i < _len; i++) {
			if (_bin[i] == 0) return 0;
		}
		return TYPE_TEXT;
	}

	public int getSize() {
		return _size;
	}

	/** テキストを取り出す @return 0 成功 */
	public int read_text(int type) throws JavaCatExceptions {
		String text;
		try {
			InputStream in = new ByteArrayInputStream(_bin, 0, _len);
			if (type == TYPE_PDF) {
				PDDocument doc = PDDocument.load(in);
				try {
					text = new PDFTextStripper().getText(doc);
				} finally {
					doc.close();
				}
			} else if (type == TYPE_TEXT && new String(_bin, 0, _len, "ISO-8859-1").indexOf(0x1b) >= 0) {
				text = new String(_bin, 0, _len, "ISO-2022-JP");	// ESC を含む 7bit JIS (UTF-8 としても読めてしまう)
			} else if (type == TYPE_TEXT) {
				try {	// UTF-8 でなければ JIS/SJIS/EUC を判別
					text = java.nio.charset.Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(_bin, 0, _len)).toString();
				} catch (CharacterCodingException e) {
					text = new String(_bin, 0, _len, "JISAutoDetect");
				}
			} else if (type == TYPE_OLE2 || type == TYPE_OOXML) {
				POITextExtractor ex = ExtractorFactory.createExtractor(in);
				try {
					if (ex instanceof WordExtractor) {	// getText() は Transformer を使うので段落から組み立てる
						String[] para = ((WordExtractor) ex).getParagraphText();
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < para.length; i++) sb.append(para[i]);
						text = sb.toString();
					} else {
						text = ex.getText();
					}
				} finally {
					ex.close();
				}
			} else {
				return -1;
			}
		} catch (Exception e) {
			throw new JavaCatExceptions(e.toString());
		} catch (LinkageError e) {
			throw new JavaCatExceptions(e.toString());
		}
		if ((_zenkana & 8) != 0) text = zenkana(text);
		_data = text.toCharArray();
		return 0;
	}

	/** 半角カナ (U+FF61-FF9F) の並びを全角にする */
	private static String zenkana(String s) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			int j = i;
			while (j < s.length() && s.charAt(j) >= '\uff61' && s.charAt(j) <= '\uff9f') j++;
			if (j > i) {
				sb.append(Normalizer.normalize(s.substring(i, j), Normalizer.Form.NFKC));
				i = j;
			} else {
				sb.append(s.charAt(i++));
			}
		}
		return sb.toString();
	}

	public char[] getData() {
		return _data;
	}

	public void close() {
		_bin = null;
		_data = null;
	}
}
