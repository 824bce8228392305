/*
 * Represents a closed set of languages as shared constants keyed by int codes 0 to 5, and maps
 * each to a Locale and an HTTP character set. The constructor is private, so the six static
 * instances are the only ones. getInstance resolves an int code or a locale language code to one
 * of them. SYSTEM_DEFAULT has no Locale or charset, and both conversions throw
 * UnknownLaguageException for it.
 */
package jp.co.pellarex.xgate.util;

import java.util.Locale;

import jp.co.pellarex.mime.Charset;

/**
 * Language.
 */
public class Language {
    /**
     * System default
     */
    public static final int SYSTEM_DEFAULT = 0;
    /**
     * System default
     */
    public static final Language System = new Language(SYSTEM_DEFAULT);
    
    /**
     * English
     */
    public static final int ENGLISH = 1;
    /**
     * English
     */
    public static final Language English = new Language(ENGLISH);
    
    /**
     * Japanese
     */
    public static final int JAPANESE = 2;
    /**
     * Japanese
     */
    public static final Language Japanese = new Language(JAPANESE);
    
    /**
     * Traditional Chinese
     */
    public static final int TRADITIONAL_CHINESE = 3;
    /**
     * Traditional Chinese
     */
    public static final Language TraditionalChinese = new Language(TRADITIONAL_CHINESE);
    
    /**
     * Simplified Chinese
     */
    public static final int SIMPLIFIED_CHINESE = 4;
    /**
     * Simplified Chinese
     */
    public static final Language SimplifiedChinese = new Language(SIMPLIFIED_CHINESE);

    /**
     * Korean
     */
    public static final int KOREAN = 5;
    /**
     * Korean
     */
    public static final Language Korean = new Language(KOREAN);
    
    /**
     * The int code this instance was built with. It never changes after construction.
     */
    private int language;
    
    /**
     * Returns the language as an int.
     */
    public final int intValue() {
        return language;
    }
    
    /**
     * Returns the Locale of the language.
     */
    public final Locale toLocale() 
        throws UnknownLaguageException 
    {
        // SYSTEM_DEFAULT (0) has no case here, so it falls through to default and throws.
        switch(language) {
        case ENGLISH :
            return Locale.ENGLISH;
        case JAPANESE :
            return Locale.JAPANESE;
        case TRADITIONAL_CHINESE :
            return Locale.TRADITIONAL_CHINESE;
        case SIMPLIFIED_CHINESE :
            return Locale.SIMPLIFIED_CHINESE;
        case KOREAN :
            return Locale.KOREAN;
        default:
            throw new UnknownLaguageException("unknown language value=" + language);
        }
    }

    /**
     * Returns the HTTP character set of the language.
     */
    public Charset toHttpCharset() 
        throws UnknownLaguageException 
    {
        // Each language maps to one fixed charset. For example, JAPANESE (2) gives SHIFT_JIS, and
        // SIMPLIFIED_CHINESE gives UTF8.
        switch(language) {
        case ENGLISH :
            return Charset.ISO_8859_1;
        case JAPANESE :
            return Charset.SHIFT_JIS;
        case TRADITIONAL_CHINESE :
            return Charset.BIG5;
        case SIMPLIFIED_CHINESE :
            return Charset.UTF8;
        case KOREAN :
            return Charset.KS_C_5601;
        default:
            throw new UnknownLaguageException("unknown language value=" + language);
        }
    }

    /**
     * Returns the language for an int value.
     * @return language
     * @throws UnknownLaguageException
     */
    public static Language getInstance(int lang) throws UnknownLaguageException {
        // Returns the shared instance, not a new object. Any code outside 0 to 5 throws.
        switch(lang) {
        case SYSTEM_DEFAULT:
            return System;
        case ENGLISH:
            return English;
        case JAPANESE:
            return Japanese;
        case TRADITIONAL_CHINESE:
            return TraditionalChinese;
        case SIMPLIFIED_CHINESE:
            return SimplifiedChinese;
        case KOREAN:
            return Korean;
        default:
            throw new UnknownLaguageException(
                "unknown language value=" + lang);
        }
    }

    /**
     * Returns the language for a language code of a Locale.
     */
    public static Language getInstance(String lang) throws UnknownLaguageException {
        // Without this check, calling equalsIgnoreCase on a null lang would throw
        // NullPointerException. Here null becomes an UnknownLaguageException instead.
        if ( lang == null ) {
            throw new UnknownLaguageException(
                "unknown language value=" + lang);
        }

        // Compares against Locale language codes, ignoring case. Both Chinese locales report "zh",
        // and the simplified branch is tested first, so "zh" yields SimplifiedChinese. No string
        // yields System.
        if ( lang.equalsIgnoreCase(Locale.ENGLISH.getLanguage()) ) {
            return English;
        } else if ( lang.equalsIgnoreCase(Locale.JAPANESE.getLanguage()) ) {
            return Japanese;
        } else if ( lang.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getLanguage()) ) {
            return SimplifiedChinese;
        } else if ( lang.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.getLanguage()) ) {
            return TraditionalChinese;
        } else if ( lang.equalsIgnoreCase(Locale.KOREAN.getLanguage()) ) {
            return Korean;
        } else {
            throw new UnknownLaguageException(
                "unknown language value=" + lang);
        }
    }

    /**
     * Two languages are equal when their codes match. Since only the shared constants exist, this
     * agrees with identity.
     */
    public boolean equals(Object obj) {
        if ( !(obj instanceof Language) ) { 
            return false; 
        }
        Language lang = (Language)obj; 
        if (lang.language == language ) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Consistent with equals, because it depends only on the code. For example, JAPANESE gives 37
     * * 17 + 2 = 631.
     */
    public int hashCode() {
        int result = 17;
        result = 37 * result + language;
        return result;
    }
     
    /**
     * Being private, this stops callers from creating languages outside the static constants.
     */
    private Language(int lang) {
        language = lang;
    }
}
