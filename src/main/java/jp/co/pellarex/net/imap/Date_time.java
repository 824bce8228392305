package jp.co.pellarex.net.imap;

/**
 * date_time ::= &lt;"&gt; date_day_fixed "-" date_month "-" date_year SPACE time SPACE zone &lt;"&gt;
 */
public class Date_time extends ImapString {
}
