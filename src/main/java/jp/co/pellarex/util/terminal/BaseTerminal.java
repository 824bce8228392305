/*
 * Describes the client device behind an HTTP request: a type code, version, colour support, device
 * ID, FOMA flag, locale, authentication flag and input and output charsets. The type code is set
 * first, by a constructor or setType. parseMore then reads headers, parameters or attributes in a
 * way chosen by that type, and fills in version, colour and device ID. The type checks and the
 * content-type and image-extension helpers answer from these fields, so they give final answers
 * only after parseMore has run.
 */
package jp.co.pellarex.util.terminal;

import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.util.Text;

/**
 * 端末クラス
 * 
 */
public class BaseTerminal implements Cloneable {

    /**
     * Indexed by type code minus one, so the order must match the constants 1 to 10; for example,
     * PC = 8 maps to "pc".
     */
    private final static String[] TYPE_NAMES = {
        "hdml", "wml", "wml_nokia", "imode", "jsky", "astel",
        "palm", "pc", "xhtmlbasic", "willcom"
    };
    public final static int DEVICE_COUNT = TYPE_NAMES.length;

    public final static int HDML = 1;
    public final static int WML = 2;
    public final static int WML_NOKIA = 3;
    public final static int IMODE = 4;
    public final static int JPHONE = 5;
    public final static int ASTEL = 6;
    public final static int PDA = 7;
    public final static int PC = 8;
    public final static int XHTMLBASIC = 9;
    public final static int WILLCOM = 10;

    /**
     * 0 means no type has been set; getTypeString returns null for it.
     */
    private int _type = 0;
    private int _version = 0;
    private boolean _isColor = false;
    /**
     * Filled only by parseMore, and only for some types; otherwise it stays null.
     */
    private String deviceID = null;
    /**
     * Set only by parseMore, for IMODE requests whose user agent contains "DoCoMo/2.0".
     */
    private boolean _foma = false;

    private Locale _locale;
    private boolean _isAuth = false;

    private Charset _inputCharset;
    private Charset _outputCharset;

    // 携帯電話の初期設定
    public BaseTerminal() {
        _locale = Locale.JAPANESE;

        _inputCharset = Charset.SHIFT_JIS;
        _outputCharset = Charset.SHIFT_JIS;
    }

    // コンストラクタ
    public BaseTerminal(BaseTerminal term) {
        _locale = term._locale;

        _inputCharset = term._inputCharset;
        _outputCharset = term._outputCharset;
        _type = term._type;
        _version = term._version;
        _isColor = term._isColor;
        deviceID = term.deviceID;
        _foma = term._foma;
        _isAuth = term._isAuth;
    }

    /**
     * The result is always a plain BaseTerminal built by the copy constructor, never a subclass
     * instance.
     */
    public Object clone() {
        BaseTerminal term = new BaseTerminal(this);
        return term;
    }

    // コンストラクタ
    public BaseTerminal(int type, Charset ic, Charset oc) {
        // The defaults from the no-argument constructor are applied first and then overridden;
        // setType does no range check.
        this();
        setType(type);
        _locale = Locale.JAPANESE;
        _inputCharset = ic;
        _outputCharset = oc;
    }

    // 端末種別の設定
    public void setType(int type) {
        _type = type;
    }

    // 端末種別の取得
    public int getType() {
        return _type;
    }

    // 現在のタイプを判断する。
    public boolean isType(int type) {
        if (_type == type)
            return true;
        return false;
    }

    public String getTypename() {
        return getTypeString(getType());
    }

    public static String getTypeString(int type) {
        // Names exist only for codes 1 to 10; 0 and codes above 10 give null.
        if (type != 0 && type <= TYPE_NAMES.length)
            return TYPE_NAMES[type-1];
        return null;
    }

    public boolean isPCorPDA() {
        if (_type == BaseTerminal.PC
                || _type == BaseTerminal.PDA) {
            return true;
        }
        return false;
    }

    /**
     * True for IMODE, WML, JPHONE and WILLCOM, but not for WML_NOKIA or HDML.
     */
    public boolean isIMODEorAUorSOFTBANK() {
        if (_type == BaseTerminal.IMODE
                || _type == BaseTerminal.WML
                || _type == BaseTerminal.JPHONE
                || _type == BaseTerminal.WILLCOM) {
            return true;
        }
        return false;
    }

    public boolean isWILLCOM() {
        if (_type == BaseTerminal.WILLCOM) {
            return true;
        }
        return false;
    }

    public boolean isPC() {
        if (_type == BaseTerminal.PC) {
            return true;
        }
        return false;
    }

    public boolean isPDA() {
        if (_type == BaseTerminal.PDA) {
            return true;
        }
        return false;
    }

    public boolean isHDML() {
        if (_type == BaseTerminal.HDML) {
            return true;
        }
        return false;
    }

    public boolean isWML() {
        // Both WML and WML_NOKIA count as WML here, unlike isWML_Nokia.
        if (_type == BaseTerminal.WML
                || _type == BaseTerminal.WML_NOKIA) {
            return true;
        }
        return false;
    }

    public boolean isWML_Nokia() {
        if (_type == BaseTerminal.WML_NOKIA) {
            return true;
        }
        return false;
    }

    public boolean isImode() {
        if (_type == BaseTerminal.IMODE) {
            return true;
        }
        return false;
    }

    public boolean isFoma() {
        // Requires both the IMODE type and the flag set by parseMore, so a FOMA flag on any other
        // type is ignored.
        if (_type == BaseTerminal.IMODE) {
            if (_foma == true) {
                return true;
            }
        }
        return false;
    }

    public boolean isJphone() {
        if (_type == BaseTerminal.JPHONE) {
            return true;
        }
        return false;
    }

    public boolean isAstel() {
        if (_type == BaseTerminal.ASTEL) {
            return true;
        }
        return false;
    }

    public void setColor(boolean color) {
        _isColor = color;
    }

    public boolean isColor() {
        return _isColor;
    }

    // バージョン番号の取得/設定
    public void setVersion(int ver) {
        _version = ver;
    }

    public int getVersion() {
        return _version;
    }

    // 入出力文字セットの取得/設定
    protected void setInputCharset(Charset charset) {
        _inputCharset = charset;
    }

    public Charset getInputCharset() {
        return _inputCharset;
    }

    protected void setOutputCharset(Charset charset) {
        _outputCharset = charset;
    }

    public Charset getOutputCharset() {
        return _outputCharset;
    }

    // 追加情報の取得
    public void parseMore(HttpServletRequest req) {

        String user_agent = req.getHeader("user-agent");

        // Must be called after the type is set, because the branch depends on it; for JPHONE and
        // IMODE, the user-agent header has to be present.
        switch (getType()) {
            case BaseTerminal.HDML:
            case BaseTerminal.WML:
                // Colour is switched on only when the header parses to a positive number;
                // otherwise the flag keeps its earlier value.
                if (Text.parseInt(req
                        .getHeader("x-up-devcap-iscolor"), 0) > 0)
                    setColor(true);
                this.deviceID = req.getHeader("x-up-subno");
                break;
            case BaseTerminal.PC:
            case BaseTerminal.PDA:
                // PC and PDA are always treated as colour; a "palm" or "pda" parameter turns a PC
                // into a PDA.
                setColor(true);
                if (req.getParameter("palm") != null) {
                    setType(BaseTerminal.PDA);
                }
                if (req.getParameter("pda") != null) {
                    setType(BaseTerminal.PDA);
                }
                break;
            case BaseTerminal.JPHONE:
                // J-PHONE: J-PHONE/2.0/J-T04/3.0.3.6.8/SN01234
                StringTokenizer st = new StringTokenizer(user_agent, "/");
                int count = st.countTokens();
                if (count >= 5) {
                    String[] items;
                    items = new String[5];
                    for (int cnt = 0; cnt < 5; cnt++) {
                        items[cnt] = st.nextToken();
                    }
                    // The version is parsed as a decimal with a fallback of 2.0 and then
                    // truncated, so "3.0" becomes 3 and turns colour on.
                    Double version = new Double(Text.parseDouble(items[1],
                            2.0));
                    setVersion(version.intValue());
                    setColor(getVersion() >= 3);
                    // シリアル番号(SN)の取得
                    if (items[4].startsWith("SN")) {
                        StringTokenizer st2 = new StringTokenizer(
                                items[4], " ");
                        if (st2.countTokens() > 0) {
                            String s = st2.nextToken();
                            this.deviceID = s.substring(2);
                        }
                    } else if (items[3].startsWith("SN")) {
                        StringTokenizer st2 = new StringTokenizer(
                                items[3], " ");
                        if (st2.countTokens() > 0) {
                            String s = st2.nextToken();
                            this.deviceID = s.substring(2);
                        }
                    }
                }
                break;
            case BaseTerminal.IMODE:
                StringTokenizer st3;
                boolean isDocomo = false;
                // With "DoCoMo/2.0 P503i(c100;TB;W24H12)", splitting on "/ ();" gives DoCoMo, 2.0,
                // P503i, c100, TB and W24H12. After three tokens are skipped, c100 sets colour,
                // and a token starting with "ser" would give the device ID.
                if (user_agent.indexOf("DoCoMo/2.0") != -1) {
                    st3 = new StringTokenizer(user_agent, "/ ();");
                    // DoCoMo/2.0 P503i(c100;TB;W24H12)
                    _foma = true;
                    isDocomo = true;
                } else if (user_agent.indexOf("DoCoMo") != -1) {
                    st3 = new StringTokenizer(user_agent, "/");
                    isDocomo = true;
                } else {
                    st3 = new StringTokenizer(user_agent, "/");
                    isDocomo = false;
                }

                // Non-DoCoMo agents, and agents with fewer than three tokens, leave version,
                // colour and device ID untouched.
                if (isDocomo == false) {
                    return;
                }
                if (st3.countTokens() < 3)
                    return;

                st3.nextToken();
                st3.nextToken();
                st3.nextToken();
                while (st3.hasMoreTokens()) {
                    String s = st3.nextToken();
                    if (s.startsWith("c"))
                        setColor(true);
                    if (s.startsWith("ser"))
                        this.deviceID = s.substring(3);
                }
                break;
            case BaseTerminal.WILLCOM:
                // The telephone number comes from the request parameter, or from a request
                // attribute when the parameter is empty.
                String tel = req.getParameter("willcom_telno");
                if (Text.isEmpty(tel)) {
                    tel = (String)req.getAttribute("willcom_telno");
                }

                // DDIPOCKET/4.0/DD500/50000000;*4929_S/3.0.3.3/1.0/
                this.deviceID = tel;
                break;
            default:
        }
    }

    // Localeの取得/設定
    public void setLocale(Locale locale) {
    	_locale = locale;
    }

    public Locale getLocale() {
        return _locale;
    }

    // 画像の拡張子を取得
    public String getImageExt() {
        // HDML and WML get ".png" in colour and ".bmp" otherwise, JPHONE always gets ".png", and
        // every other type, including WML_NOKIA, gets ".gif".
        switch (_type) {
            case BaseTerminal.HDML:
            case BaseTerminal.WML:
                return _isColor ? ".png" : ".bmp";
            case BaseTerminal.JPHONE:
                return ".png";
            default:
                break;
        }
        return ".gif";
    }

    // HTTPメソッドを返す
    public String getHttpFormMethod() {
        return "POST";
    }

    public String getDeviceID() {
        return this.deviceID;
    }

    public String getContentType() {
        // HDML, then WML or WML_NOKIA, get their own MIME types; every other type is served as
        // HTML.
        if (_type == BaseTerminal.HDML) {
            return "text/x-hdml";
        } else if (_type == BaseTerminal.WML
                || _type == BaseTerminal.WML_NOKIA) {
            return "text/vnd.wap.wml";
        }
        return "text/html";
    }

    // 認証端末か否かの設定
    public void setAuthTerminal(boolean auth) {
        _isAuth = auth;
    }

    // 認証端末か否か
    public boolean isAuthTerminal() {
        return _isAuth;
    }

}
