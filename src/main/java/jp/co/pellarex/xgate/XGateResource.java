/*
 * Loads five message resource files from one base path and answers localized string lookups by
 * language. getString maps a Language value to a resource slot and falls back to the default
 * locale for values of zero or below. Slot 1 reads message_ja.res and the other slots read
 * message_en.res.
 */
package jp.co.pellarex.xgate;

import java.io.IOException;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.MissingStringResourceException;
import jp.co.pellarex.xgate.util.StringResource;

public class XGateResource {

    private StringResource[] _resource = new StringResource[5];
    private Language _defaultLocale;

    /**
     * basePath is joined directly to the file name, so it must already end with a separator. A
     * failing file read aborts construction with IOException.
     */
    public XGateResource(String basePath) throws IOException {
        _resource[0] = new StringResource(new StringBuffer(String.valueOf(basePath)).append("message_en.res").toString());
        _resource[1] = new StringResource(new StringBuffer(String.valueOf(basePath)).append("message_ja.res").toString());
        _resource[2] = new StringResource(new StringBuffer(String.valueOf(basePath)).append("message_en.res").toString());
        _resource[3] = new StringResource(new StringBuffer(String.valueOf(basePath)).append("message_en.res").toString());
        _resource[4] = new StringResource(new StringBuffer(String.valueOf(basePath)).append("message_en.res").toString());
    }

    /**
     * Returns null for a language value outside 1..5, and an empty string after logging the
     * exception when the key is missing.
     */
    public String getString(Language lang, String key) {

        // setDefaultLocale must have been called before a non-positive language arrives, since
        // that language is replaced by _defaultLocale.
        if (lang.intValue() <= 0) {
            lang = _defaultLocale;
        }

        // language values 1..5 map to resource slots 0..4
        int index = 0;
        switch (lang.intValue()) {
        case 1:
            index = 0;
            break;
        case 2:
            index = 1;
            break;
        case 3:
            index = 2;
            break;
        case 4:
            index = 3;
            break;
        case 5:
            index = 4;
            break;
        default:
            return null;
        }

        try {
            return _resource[index].get(key);
        } catch (MissingStringResourceException e) {
            Logger.error(e);
            return "";
        }
    }

    public void setDefaultLocale(Language defaultLanguage) {
        _defaultLocale = defaultLanguage;

    }

    public Language getDefaultLocale() {
        return _defaultLocale;
    }
}
