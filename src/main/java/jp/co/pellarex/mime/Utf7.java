package jp.co.pellarex.mime;

import java.io.ByteArrayOutputStream;

import jp.co.pellarex.util.Logger;

/**
 * UTF7.<br>
 */
public class Utf7 {
	// base64の文字セット
	private static final String m_strBase64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	// Utf7 ダイレクト文字セット
	private static final String m_strUtf7_DirectSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789'(),-./:?";
	// UTF7 スペース文字セット
	private static final String m_strUtf7_SpaceSet = " \t\r\n";
	// UTF7 任意文字セット
	private static final String m_strUtf7_OptionalSet = "!\"#$%&*;<=>@[]^_`{|}";
	// UTF7-IMAP ダイレクト文字セット
	private static final String m_strUtf7Imap4_DirectSet = "!\"#$%'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	// UTF7-IMAP スペース文字セット
	private static final String m_strUtf7Imap4_SpaceSet = " \t\r\n";

	// SHIFTUP文字を保持
	private static byte m_cShiftUp;
	// SHIFTDOWN文字を保持
	private static byte m_cShiftDown;

	/**
	 * utf7のstatic変数を初期化するフラグ。<br>
	 */
	private static boolean m_bUtf7_NeedTables = true;

	/**
	 * utf7-imap4のstatic変数を初期化するフラグ。<br>
	 */
	private static boolean m_bUtf7Imap4_NeedTables = true;

	/**
	 * UTF7でシフトが必要な文字を判定するテーブル<br>
	 */
	private static boolean[] m_AbUtf7_Table = new boolean[128];

	/**
	 * UTF7でシフトが必要な文字を判定するテーブル（任意文字をシフトしない）<br>
	 */
	private static boolean[] m_AbUtf7_TableOptional = new boolean[128];

	/**
	 * UTF7IMAP4でシフトが必要な文字を判定するテーブル<br>
	 */
	private static boolean[] m_AbUtf7Imap4_Table = new boolean[128];

	/**
	 * UTF7 テーブル初期化<br>
	 */
	private static final void Utf7Init() {
		// Both init methods write these shared statics, so whichever ran last decides the value.
		// Shift-down is '-' in both.
		m_cShiftUp = (byte) '+';
		m_cShiftDown = (byte) '-';

		int i, nCount;
		// Set Ascii flags
		for (i = 0; i < 128; i++) {
			m_AbUtf7_Table[i] = true;
			m_AbUtf7_TableOptional[i] = true;
		}

		// ダイレクト文字
		for (i = 0, nCount = m_strUtf7_DirectSet.length(); i < nCount; i++) {
			m_AbUtf7_Table[m_strUtf7_DirectSet.charAt(i)] = false;
			m_AbUtf7_TableOptional[m_strUtf7_DirectSet.charAt(i)] = false;
		}
		// スペース文字
		for (i = 0, nCount = m_strUtf7_SpaceSet.length(); i < nCount; i++) {
			m_AbUtf7_Table[m_strUtf7_SpaceSet.charAt(i)] = false;
			m_AbUtf7_TableOptional[m_strUtf7_SpaceSet.charAt(i)] = false;
		}

		// 任意文字
		for (i = 0, nCount = m_strUtf7_OptionalSet.length(); i < nCount; i++) {
			m_AbUtf7_TableOptional[m_strUtf7_OptionalSet.charAt(i)] = false;
		}

		m_bUtf7_NeedTables = false;
	}

	/**
	 * UTF7IMAP4 テーブル初期化<br>
	 */
	private static final void Utf7Imap4_Init() {
		m_cShiftUp = (byte) '&';
		m_cShiftDown = (byte) '-';

		int i, nCount;
		// Set Ascii flags
		for (i = 0; i < 128; i++) {
			m_AbUtf7Imap4_Table[i] = true;
		}
		// ダイレクト文字
		for (i = 0, nCount = m_strUtf7Imap4_DirectSet.length(); i < nCount; i++) {
			m_AbUtf7Imap4_Table[m_strUtf7Imap4_DirectSet.charAt(i)] = false;
		}
		// スペース文字
		for (i = 0, nCount = m_strUtf7Imap4_SpaceSet.length(); i < nCount; i++) {
			m_AbUtf7Imap4_Table[m_strUtf7Imap4_SpaceSet.charAt(i)] = false;
		}

		m_bUtf7Imap4_NeedTables = false;
	}

	/**
	 * ASCII文字からBase64の値を引くテーブル。<br>
	 * Base64文字以外は-1。<br>
	 */
	private static final byte m_AbIndex64[] = { -1, // 0x00
			-1, // 0x01
			-1, // 0x02
			-1, // 0x03
			-1, // 0x04
			-1, // 0x05
			-1, // 0x06
			-1, // 0x07
			-1, // 0x08
			-1, // 0x09
			-1, // 0x0a
			-1, // 0x0b
			-1, // 0x0c
			-1, // 0x0d
			-1, // 0x0e
			-1, // 0x0f
			-1, // 0x10
			-1, // 0x11
			-1, // 0x12
			-1, // 0x13
			-1, // 0x14
			-1, // 0x15
			-1, // 0x16
			-1, // 0x17
			-1, // 0x18
			-1, // 0x19
			-1, // 0x1a
			-1, // 0x1b
			-1, // 0x1c
			-1, // 0x1d
			-1, // 0x1e
			-1, // 0x1f

			-1, // 0x20
			-1, // 0x21
			-1, // 0x22
			-1, // 0x23
			-1, // 0x24
			-1, // 0x25
			-1, // 0x26
			-1, // 0x27
			-1, // 0x28
			-1, // 0x29
			-1, // 0x2a
			62, // 0x2b ( + )
			-1, // 0x2c
			-1, // 0x2d
			-1, // 0x2e
			63, // 0x2f ( / )

			52, // 0x30 ( 0 )
			53, // 0x31 ( 1 )
			54, // 0x32 ( 2 )
			55, // 0x33 ( 3 )
			56, // 0x34 ( 4 )
			57, // 0x35 ( 5 )
			58, // 0x36 ( 6 )
			59, // 0x37 ( 7 )
			60, // 0x38 ( 8 )
			61, // 0x39 ( 9 )
			-1, // 0x3a
			-1, // 0x3b
			-1, // 0x3c
			-1, // 0x3d
			-1, // 0x3e
			-1, // 0x3f

			-1, // 0x40
			0, // 0x41 ( A )
			1, // 0x42 ( B )
			2, // 0x43 ( C )
			3, // 0x44 ( D )
			4, // 0x45 ( E )
			5, // 0x46 ( F )
			6, // 0x47 ( G )
			7, // 0x48 ( H )
			8, // 0x49 ( I )
			9, // 0x4a ( J )
			10, // 0x4b ( K )
			11, // 0x4c ( L )
			12, // 0x4d ( M )
			13, // 0x4e ( N )
			14, // 0x4f ( O )
			15, // 0x50 ( P )
			16, // 0x51 ( Q )
			17, // 0x52 ( R )
			18, // 0x53 ( S )
			19, // 0x54 ( T )
			20, // 0x55 ( U )
			21, // 0x56 ( V )
			22, // 0x57 ( W )
			23, // 0x58 ( X )
			24, // 0x59 ( Y )
			25, // 0x5a ( Z )
			-1, // 0x5b
			-1, // 0x5c
			-1, // 0x5d
			-1, // 0x5e
			-1, // 0x5f

			-1, // 0x60
			26, // 0x61 ( a )
			27, // 0x62 ( b )
			28, // 0x63 ( c )
			29, // 0x64 ( d )
			30, // 0x65 ( e )
			31, // 0x66 ( f )
			32, // 0x67 ( g )
			33, // 0x68 ( h )
			34, // 0x69 ( i )
			35, // 0x6a ( j )
			36, // 0x6b ( k )
			37, // 0x6c ( l )
			38, // 0x6d ( m )
			39, // 0x6e ( n )
			40, // 0x6f ( o )
			41, // 0x70 ( p )
			42, // 0x71 ( q )
			43, // 0x72 ( r )
			44, // 0x73 ( s )
			45, // 0x74 ( t )
			46, // 0x75 ( u )
			47, // 0x76 ( v )
			48, // 0x77 ( w )
			49, // 0x78 ( x )
			50, // 0x79 ( y )
			51, // 0x7a ( z )
			-1, // 0x7b
			-1, // 0x7c
			-1, // 0x7d
			-1, // 0x7e
			-1 // 0x7f
	};

	/**
	 * Base64 パディング文字。<br>
	 */
	private static final char m_cPadding = '=';

	/**
	 * 文字がBase64文字セットに含まれるかチェック。<br>
	 * @param c 文字
	 * @return 判定結果
	 */
	private static final boolean IsBase64Char(byte c) {
		if (c < 0)
			return false;
		// Negative bytes are rejected first because they would index m_AbIndex64 below zero.
		if (-1 != m_AbIndex64[c])
			return true;
		else
			return false;
	}

	/**
	 * Base64をBase64Utf7に変換。<br>
	 * @param ib 変換対象
	 * @return 変換結果
	 */
	private static final String Base64ToBase64Utf7(String ib) {
		StringBuffer ob = new StringBuffer();
		int fix = 0;
		byte c = 0x00;

		// 長さチェック
		if (ib.length() == 0)
			return ob.toString();
		// A length that is not a multiple of 4 yields an empty string, as an empty input does.
		if (ib.length() % 4 != 0)
			return ob.toString();

		int i;
		// パディングのチェック。
		if (ib.charAt(ib.length() - 2) == m_cPadding)
			fix = -2;
		else if (ib.charAt(ib.length() - 1) == m_cPadding)
			fix = -1;

		int nOutSize = ib.length() + fix;
		for (i = 0; i < nOutSize; i++) {
			ob.append(ib.charAt(i));
		}
		// パディング文字列の変換
		if (-2 == fix) {
			c = (byte) ob.charAt(nOutSize - 1);
			// With "==" padding, the last data character holds only 2 real bits. Masking with 0x30
			// keeps those 2 bits and zeroes the rest. Example: one byte 0x41 encodes as "QQ==",
			// and Q is 16, and 16 & 0x30 = 16.
			ob.setCharAt(nOutSize - 1, m_strBase64.charAt(m_AbIndex64[c]
					& 0x30));
		} else if (-1 == fix) {
			c = (byte) ob.charAt(nOutSize - 1);
			// With one '=', the last data character holds 4 real bits, which mask 0x3c keeps.
			ob.setCharAt(nOutSize - 1, m_strBase64.charAt(m_AbIndex64[c]
					& 0x3c));
		}

		return ob.toString();
	}

	/**
	 * Base64UTF7をBase64に変換。<br>
	 * @param ib 変換対象
	 * @return 変換結果
	 */
	private static final String Base64Utf7ToBase64(String ib) {
		StringBuffer ob = new StringBuffer();
		int i;
		for (i = 0; i < ib.length(); i++) {
			ob.append(ib.charAt(i));
		}

		// 省かれているパディングを付加する
		switch (ib.length() % 4) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			ob.append(m_cPadding);
			ob.append(m_cPadding);
			break;
		case 3:
			ob.append(m_cPadding);
			break;
		}
		return ob.toString();
	}

	/**
	 * Base64UTF7をBase64UTF7IMAP4に変換。<br>
	 * @param ib 変換対象
	 * @return 変換結果
	 */
	private static final String Base64Utf7ToBase64Utf7Imap4(String ib) {
		StringBuffer ob = new StringBuffer();
		char c;
		int i;
		for (i = 0; i < ib.length(); i++) {
			c = ib.charAt(i);
			if ((char) '/' == c)
				ob.append((char) ',');
			else
				ob.append(c);
		}
		return ob.toString();
	}

	/**
	 * Base64UTF7IMAP4をBase64UTF7に変換。<br>
	 * @param ib 変換対象
	 * @return 変換結果
	 */
	private static final String Base64Utf7Imap4ToBase64Utf7(String ib) {
		StringBuffer ob = new StringBuffer();
		char c;
		int i;
		for (i = 0; i < ib.length(); i++) {
			c = ib.charAt(i);
			if ((char) ',' == c)
				ob.append((char) '/');
			else
				ob.append(c);
		}
		return ob.toString();
	}

	/**
	 * バイト配列のnStartIndexからnCountバイト分取り出します。<br>
	 * @param ib バイト配列
	 * @param nStartIndex 開始位置（バイト）
	 * @param nCount 取り出しバイト数
	 * @return 結果
	 */
	private static final byte[] getByteMid(byte[] ib, int nStartIndex,
			int nCount) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream(nCount);
		bs.write(ib, nStartIndex, nCount);
		return bs.toByteArray();
	}

	/**
	 * バイト配列のnStartIndexからnCountバイト分取り出し、文字列にします。<br>
	 * @param ib バイト配列
	 * @param nStartIndex 開始位置（バイト）
	 * @param nCount 取り出しバイト数
	 * @return 結果
	 */
	private static final String getByteMidStr(byte[] ib, int nStartIndex,
			int nCount) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream(nCount);
		bs.write(ib, nStartIndex, nCount);
		return bs.toString();
	}

	/**
	 * 文字列をUnicode直順の配列に変換。<br>
	 * @param is 入力文字列
	 * @return 結果
	 */
	private static final byte[] string2rawUnicode(String is) {
		char[] ca = is.toCharArray();
		byte[] ba = new byte[ca.length * 2];
		int i, j;
		j = 0;
		for (i = 0; i < (ca.length * 2); i += 2, j++) {
			// Writes big-endian UTF-16 code units, two bytes per char. A surrogate pair stays as
			// two separate units.
			ba[i] = (byte) ((ca[j] >> 8) & 0xFF);
			ba[i + 1] = (byte) (ca[j] & 0xFF);
		}
		return ba;
	}

	/**
	 * Unicode直順の配列を文字列に変換。<br>
	 * @param ib 入力配列
	 * @return 文字列
	 */
	private static final String rawUnicode2string(byte[] ib) {
		char[] ca = new char[ib.length / 2];
		int i, j;
		j = 0;
		for (i = 0; i < ib.length; i += 2, j++) {
			// Expects an even length. An odd length makes ib[i + 1] throw
			// ArrayIndexOutOfBoundsException.
			ca[j] = (char) ((ib[i] << 8 & 0xFF00) | (ib[i + 1] & 0xFF));
		}
		return new String(ca);
	}

	/**
	 * Unicode文字列をUTF7に変換します。<br>
	 * @param is 変換対象
	 * @param bOptional 任意文字をシフトせずに出力するか否か
	 * @param bVerbose シフト終了時に常にShiftDownを出力するか否か
	 * @return 変換結果
	 */
	public static byte[] unicodeToUtf7(String is, boolean bOptional,
			boolean bVerbose) {

		// Initialization
		boolean bMode1Firsttime = false;
		int i, nMode;
		byte[] ib = string2rawUnicode(is);
		StringBuffer ob = new StringBuffer();
		if (m_bUtf7_NeedTables)
			Utf7Init();
		// This local always holds '+', because the static m_cShiftUp is shared and becomes '&'
		// whenever Utf7Imap4_Init has run last.
		byte m_cShiftUp = (byte) '+';

		boolean[] IsMustShift;
		if (bOptional) // 任意文字はシフトしない
			IsMustShift = m_AbUtf7_TableOptional;
		else
			IsMustShift = m_AbUtf7_Table;

		int nStartIndex = 0;

		nMode = 0;

		for (i = 0; i < ib.length; ) {
			byte cTmpHi, cTmpLo;
			cTmpHi = ib[i];
			// ib always has an even length here because string2rawUnicode emits two bytes per
			// char.
			cTmpLo = ib[i + 1];
			if (nMode == 1) {
				// UTF7のモードの最初
				if (bMode1Firsttime) {
					nStartIndex = i;
					bMode1Firsttime = false;
				}
				// In shifted mode, a UTF-16 unit below U+0080 that needs no shift ends the run.
				// Everything from nStartIndex up to here is Base64-encoded without padding.
				if (0 == cTmpHi && cTmpLo >= 0 && !IsMustShift[cTmpLo]) {
					// ここまでをbase64へエンコードし、shiftdownで終了
					int _nInSize = i - nStartIndex;
					// ShiftUp文字一文字(2bytes)だけの場合はエンコードしない
					if (!(2 == _nInSize && m_cShiftUp == ib[i - 1] && 0 == ib[i - 2]))
						ob.append(Base64ToBase64Utf7(Base64.encode(getByteMid(
								ib, nStartIndex, _nInSize))));
					// Shift-down is written only when the next character could be read as Base64
					// or is '-' itself, unless bVerbose forces it. The unit at i is not consumed
					// here; direct mode writes it on the next pass.
					if (IsBase64Char(cTmpLo) || cTmpLo == m_cShiftDown || bVerbose)
						ob.append((char) m_cShiftDown);
					nMode = 0;
				} else if (i == ib.length - 2) {
					int _nInSize = i - nStartIndex + 2;
					if (!(2 == _nInSize && m_cShiftUp == ib[i + 1] && 0 == ib[i]))
						ob.append(Base64ToBase64Utf7(Base64.encode(getByteMid(
								ib, nStartIndex, _nInSize))));

					if (bVerbose) {
						ob.append((char) m_cShiftDown);
					}
					i = i + 2; // 最後は2つプラスする。
				} else
					i = i + 2;
			} else { // Not in shifted ModeIn
				// cTmpLo < 0 means a byte of 0x80 to 0xFF, which cannot index the 128-entry table
				// and is always shifted.
				if (0 == cTmpHi && (cTmpLo < 0 || IsMustShift[cTmpLo])) { // IsMustShiftがtrue
					// XX => +
					nMode = 1;
					bMode1Firsttime = true;
					ob.append((char) m_cShiftUp);
				} else if (0 != cTmpHi) { // U+0100以上
					nMode = 1;
					bMode1Firsttime = true;
					ob.append((char) m_cShiftUp);
				} else {
					ob.append((char) cTmpLo);
					i = i + 2;
				}
			}
		}
		return ob.toString().getBytes();
	}

	/**
	 * UTF7バイト配列をUnicode文字列に変換します。<br>
	 * @param ib 変換対象
	 * @return 変換結果
	 */
	public static String utf7ToUnicode(byte[] ib) {
		// Initialization
		boolean bMode1Firsttime = false;
		int i, nMode;
		byte cTmp;
		StringBuffer ob = new StringBuffer();
		if (m_bUtf7_NeedTables)
			Utf7Init();
		byte m_cShiftUp = (byte) '+';

		int nStartIndex = 0;
		nMode = 0;
		for (i = 0; i < ib.length; ) {
			cTmp = ib[i];
			if (nMode == 1) { // UTF7モード
				// UTF7のモードの最初
				if (bMode1Firsttime) {
					nStartIndex = i;
					bMode1Firsttime = false;
				}
				// ShiftDown、Base64以外の文字、または末尾に達したらデコードする
				if ((cTmp == m_cShiftDown) || !IsBase64Char(cTmp)
						|| (i == ib.length - 1)) {
					// The run spans nStartIndex up to i and excludes the terminating byte.
					int _nInSize = i - nStartIndex;
					// 末尾がBase64文字ならその文字も含める
					if (cTmp != m_cShiftDown && IsBase64Char(cTmp)
							&& i == ib.length - 1) {
						// At end of input with no '-', the final Base64 byte belongs to the run.
						_nInSize++;
					}
					// An empty run means the input was "+-", which stands for a literal '+'.
					if (_nInSize == 0) {
						// "+-" は "+" を表す
						ob.append((char) m_cShiftUp);
					} else {
						ob.append(rawUnicode2string(Base64
								.decodeLine(Base64Utf7ToBase64(getByteMidStr(
										ib, nStartIndex, _nInSize)))));
					}
					nMode = 0;
					// Base64文字でもShiftDownでもない文字は通常モードで処理し直す
					if (!IsBase64Char(cTmp) && cTmp != m_cShiftDown) {
						// i is not advanced, so this non-Base64 byte is processed again in direct
						// mode. A '-' falls through to i + 1 and is consumed.
						continue;
					}
				}
				i = i + 1;
			} else { // Not in shifted ModeIn
				if (m_cShiftUp == cTmp) {
					// + => XX
					nMode = 1;
					bMode1Firsttime = true;
				} else {
					ob.append((char) cTmp);
				}
				i = i + 1;
			}
		}
		return ob.toString();
	}

	static byte[] unicodeToByteArray(String src) {
		ByteArrayOutputStream dest = new ByteArrayOutputStream();

		for (int n = 0; n < src.length(); n++) {
			char ch = src.charAt(n);
			// Both branches emit the same two big-endian bytes. For example, 'A' gives 00 41 and
			// U+3042 gives 30 42.
			if (ch > 0xFF) {
				dest.write((ch & 0xff00) >> 8);
				dest.write(ch & 0x00ff);
			} else {
				dest.write(0x00);
				dest.write(ch);
			}
		}

		return dest.toByteArray();
	}

	static String byteArrayToUnicode(byte[] bytes) {
		StringBuffer result = new StringBuffer();

		for (int n = 0; n < bytes.length; n += 2) {
			if (bytes[n] == 0) {
				result.append((char) (bytes[n + 1] & 0xff));
			} else {
				// A high byte of 0x80 or more is negative here, yet the char cast keeps only the
				// low 16 bits. For example, 0xE3 gives -29 * 256, and with low byte 0x42 the
				// result is U+E342.
				result.append((char) (bytes[n] * 256 + (bytes[n + 1] & 0xff)));
			}
		}
		return result.toString();
	}

	static void printByteArray(byte[] data) {
		System.out.println();
		System.out.print("[" + data.length + ":");
		for (int n = 0; n < data.length; n++) {
			System.out.print(Integer.toHexString(data[n]) + ",");
		}
		System.out.println("]");
	}

	static String encodeModifiedUtf7(String src) {
		String base = Base64.encode(unicodeToByteArray(src));

		StringBuffer sb = new StringBuffer();
		for (int n = 0; n < base.length(); n++) {
			// IMAP modified Base64 uses ',' in place of '/'.
			if (base.charAt(n) == '/') {
				sb.append(",");
			} else {
				sb.append(base.charAt(n));
			}
		}
		// Trailing '=' is dropped because modified UTF-7 carries no padding.
		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '=') {
			sb.setLength(sb.length() - 1);
		}

		return "&" + sb.toString() + "-";
	}

	/**
	 * Unicode文字列を変換する。<br>
	 * @param is 変換対象
	 * @return 変換結果
	 */
	public static byte[] unicodeToUtf7Imap4(String is) {
		StringBuffer result = new StringBuffer();

		StringBuffer encodeString = new StringBuffer();

		for (int n = 0; n < is.length(); n++) {
			char ch = is.charAt(n);

			// Only printable ASCII from 0x20 to 0x7E goes out directly. Every other char is
			// gathered into a Base64 run.
			if (' ' <= ch && ch <= '~') {
				// The pending run is flushed first, so each run becomes one "&...-" block in input
				// order.
				if (encodeString.length() > 0) {
					result.append(encodeModifiedUtf7(encodeString.toString()));
					encodeString.setLength(0);
				}

				// A literal '&' is written as "&-" so that it is not read as a shift.
				if (ch == '&') {
					result.append("&-");
				} else {
					result.append(ch);
				}
			} else {
				encodeString.append(ch);
			}
		}

		// A run that is still open at the end of input must be flushed too.
		if (encodeString.length() > 0) {
			result.append(encodeModifiedUtf7(encodeString.toString()));
			encodeString.setLength(0);
		}

		return result.toString().getBytes();
	}

	/**
	 * UTF7IMAP4文字列をUnicodeに変換する。<br>
	 * @param src 変換対象
	 * @return 変換後
	 */
	public static String utf7Imap4ToUnicode(byte[] src) {
		StringBuffer result = new StringBuffer();

		for (int n = 0; n < src.length; n++) {
			if ((char) src[n] == '&') {
				StringBuffer part = new StringBuffer();

				++n;
				// The run ends at '-' or at the end of input. The '-' is skipped by the outer
				// loop's n++.
				while (n < src.length && src[n] != '-') {
					if (src[n] == ',') {
						part.append('/');
					} else {
						part.append((char) src[n]);
					}
					n++;
				}

				// An empty run means "&-", which stands for a literal '&'.
				if (part.length() == 0) { // "&-" found
					result.append('&');
				} else {
					// Pads to a multiple of 4 before decoding. For example, a 6-character run gets
					// "==".
					if ((part.length() % 4) == 1) {
						part.append("===");
					} else if ((part.length() % 4) == 2) {
						part.append("==");
					} else if ((part.length() % 4) == 3) {
						part.append("=");
					}
					byte[] bytes = Base64.decode(part.toString());
					result.append(byteArrayToUnicode(bytes));
				}
			} else {
				result.append((char) src[n]);
			}
		}

		return result.toString();
	}

	// UTF7IMAPへ変換
	// 日本語などはShiftされる。
	public static byte[] unicodeToUtf7Imap4_old(String is) {
		// Initialization
		boolean bMode1Firsttime = false;
		int i, nMode;
		byte[] ib = string2rawUnicode(is);
		StringBuffer ob = new StringBuffer();
		if (m_bUtf7Imap4_NeedTables)
			Utf7Imap4_Init();
		// Same local pin as in unicodeToUtf7, but set to '&'.
		byte m_cShiftUp = (byte) '&';

		boolean[] IsMustShift = m_AbUtf7Imap4_Table;
		int nStartIndex = 0;

		nMode = 0;

		for (i = 0; i < ib.length; ) {
			byte cTmpHi, cTmpLo;
			cTmpHi = ib[i];
			cTmpLo = ib[i + 1];
			if (nMode == 1) {
				// UTF7のモードの最初
				if (bMode1Firsttime) {
					nStartIndex = i;
					bMode1Firsttime = false;
				}
				// Same end-of-run rule as unicodeToUtf7, except that shift-down is always written
				// here.
				if (0 == cTmpHi && cTmpLo >= 0 && !IsMustShift[cTmpLo]) {
					// ここまでをbase64へエンコードし、ShiftDownを加える
					int _nInSize = i - nStartIndex;
					// ShiftUp文字一文字(2bytes)だけの場合はエンコードしない
					if (!(2 == _nInSize && m_cShiftUp == ib[i - 1] && 0 == ib[i - 2]))
						ob
								.append(Base64Utf7ToBase64Utf7Imap4(Base64ToBase64Utf7(Base64
										.encode(getByteMid(ib, nStartIndex,
												_nInSize)))));
					ob.append((char) m_cShiftDown);
					nMode = 0;
				} else if (i == ib.length - 2) {
					int _nInSize = i - nStartIndex + 2;
					if (!(2 == _nInSize && m_cShiftUp == ib[i + 1] && 0 == ib[i]))
						ob
								.append(Base64Utf7ToBase64Utf7Imap4(Base64ToBase64Utf7(Base64
										.encode(getByteMid(ib, nStartIndex,
												_nInSize)))));
					// The final run is always closed with '-'.
					ob.append((char) m_cShiftDown);
					i = i + 2; // 最後は2つプラスする。
				} else
					i = i + 2;
			} else { // Not in shifted ModeIn
				if (0 == cTmpHi && (cTmpLo < 0 || IsMustShift[cTmpLo])) { // IsMustShiftがtrue
					// XX => &
					nMode = 1;
					bMode1Firsttime = true;
					ob.append((char) m_cShiftUp);
				} else if (0 != cTmpHi) { // U+0100以上
					nMode = 1;
					bMode1Firsttime = true;
					ob.append((char) m_cShiftUp);
				} else {
					ob.append((char) cTmpLo);
					i = i + 2;
				}
			}
		}
		return ob.toString().getBytes();
	}

	// raw bytes to unicode string
	public static String utf7Imap4ToUnicode_old(byte[] ib) {
		// Initialization
		boolean bMode1Firsttime = false;
		int i, nMode;
		byte cTmp;
		StringBuffer ob = new StringBuffer();
		if (m_bUtf7Imap4_NeedTables)
			Utf7Imap4_Init();
		byte m_cShiftUp = (byte) '&';

		int nStartIndex = 0;
		nMode = 0;
		for (i = 0; i < ib.length; ) {
			cTmp = ib[i];
			if (nMode == 1) { // UTF7モード
				// UTF7のモードの最初
				if (bMode1Firsttime) {
					nStartIndex = i;
					bMode1Firsttime = false;
				}
				// This path ends a run only at '-' or at the end of input, without checking for
				// Base64 characters.
				if (m_cShiftDown == cTmp || i == ib.length - 1) {
					int _nInSize = i - nStartIndex;
					// 末尾がShiftDownでなければその文字も含める
					if (cTmp != m_cShiftDown && i == ib.length - 1) {
						_nInSize++;
					}
					// An empty run means "&-", which decodes to '&'.
					if (_nInSize == 0) {
						ob.append((char) m_cShiftUp);
					} else {
						ob.append(rawUnicode2string(Base64
								.decodeLine(Base64Utf7ToBase64(Base64Utf7Imap4ToBase64Utf7(getByteMidStr(
										ib, nStartIndex, _nInSize))))));
					}
					nMode = 0;
				}
				i = i + 1;
			} else { // Not in shifted ModeIn
				if (m_cShiftUp == cTmp) {
					// & => XX
					nMode = 1;
					bMode1Firsttime = true;
				} else {
					ob.append((char) cTmp);
				}
				i = i + 1;
			}
		}
		return ob.toString();
	}

	public static void main(String[] argv) {
		try {
			String param = null;

			if (argv.length == 0) {
				param = "テスト/\"";
			} else {
				param = argv[0];
			}
			System.out.println("param=" + param);
			byte[] bytes;

			bytes = param.getBytes();

			System.out.println("-----");

			String r1 = Utf7.utf7Imap4ToUnicode(bytes);
			System.out.println("r1=" + r1);

		} catch (Exception e) {
			Logger.warn(e);
		}
	}
}
