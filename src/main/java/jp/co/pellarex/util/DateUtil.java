/*
 * Date helpers built on GregorianCalendar and SimpleDateFormat: checking that given fields form a
 * real date, adding days, parsing strings in fixed or given patterns, and formatting for display.
 * Each call builds its own SimpleDateFormat rather than sharing one. Parse and format failures are
 * logged and turned into null, or into "" for formatDate, rather than thrown; the String
 * isValidDate is the exception, where a non-numeric field throws NumberFormatException.
 */
package jp.co.pellarex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

//****************************************************************************
//**
//** DateUtil
//**
//**		日付のutilクラス
//****************************************************************************
public class DateUtil {

    //****************************************************************************
    //**		Validate
    //**			日付の有効性チェック
    //****************************************************************************
    public static boolean isValidDate(int yyyy, int MM, int dd, int HH, int mm) {
        // The calendar is lenient, so out-of-range fields roll over instead of failing; reading
        // the fields back and comparing them with the inputs detects that. Example: month index 1
        // with day 30 rolls into month index 2, so the MONTH check fails.
        GregorianCalendar cal = new GregorianCalendar();

        // MM is zero-based here (0 is January), matching Calendar.MONTH.
        cal.set(yyyy,  MM,  dd,  HH,  mm);

        if (  yyyy == cal.get(Calendar.YEAR )
              && MM == cal.get(Calendar.MONTH )
              && dd == cal.get(Calendar.DAY_OF_MONTH)
              && HH == cal.get(Calendar.HOUR_OF_DAY)
              && mm == cal.get(Calendar.MINUTE))
        {
            return true;
        }
        else {
            // Prints the month one-based for readability.
            System.out.println("date is invalid =" + yyyy + "/" + (MM + 1) + "/" + dd + " "   + HH + ":" + mm );
            return false;
        }

    }

    //****************************************************************************
    //**		Validate
    //**			日付の有効性チェック
    //****************************************************************************
    public static boolean isValidDate(String yyyy, String MM, String dd, String HH, String mm) {

        int i_yyyy = new Integer(yyyy).intValue();
        // Text months are one-based, so "1" becomes index 0.
        int i_MM   = new Integer(MM).intValue() - 1;
        int i_dd   = new Integer(dd).intValue();
        int i_HH   = new Integer(HH).intValue();
        int i_mm   = new Integer(mm).intValue();

        // Negative fields are refused before the calendar check; a month text of "0" arrives here
        // as -1.
        if( i_yyyy < 0 || i_MM < 0 || i_dd < 0 || i_HH < 0 || i_mm < 0 )
        {
            return false;			// can't continue
        }

        return isValidDate( i_yyyy, i_MM, i_dd, i_HH, i_mm);
    }


    //****************************************************************************
    //**		calcDate
    //**			日付に指定日数を加算する
    //****************************************************************************
    public static Date calcDate(Date date, int add) {
        GregorianCalendar cal =  new GregorianCalendar();
        cal.setTime(date);

        // A negative add moves backward; month and year boundaries are handled by the calendar.
        cal.add(Calendar.DATE, add);

        Date result = cal.getTime();

        return result;
    }

    //****************************************************************************
    //**		parseDate
    //**			文字列をパースして日付Dateに変換する
    //****************************************************************************
    public static Date parseDate(String strDate) {

		SimpleDateFormat df;
		Date date;

		// Patterns are tried in order and the first that parses wins; a non-empty second column
		// selects Locale.US so that English day, month and zone names parse.
		String formats[][] = {
                {"yyyy-MM-dd HH:mm:ss zzz",					""},
		        {"yyyy-MM-dd HH:mm:ss",						""},
		        {"EEE MMM dd HH:mm:ss yyyy z",               "US"},
		        {"MM/dd/yyyy HH:mm:ss.SS z",                 "US"}
        };

		for( int n = 0; n < formats.length; n++ ) {
			// An empty second column uses the default locale.
			if( formats[n][1].length() > 0 )
				df = new SimpleDateFormat( formats[n][0], Locale.US );
			else
				df = new SimpleDateFormat( formats[n][0] );

			try {
				// parse reads from the start and can succeed without consuming the whole string,
				// which is why the pattern with a zone comes before the same pattern without one:
				// reversed, text ending in a zone would parse with the zone ignored.
				date = df.parse( strDate );

                Logger.trace("parseDate hit! " + n + ":[" + strDate + "][" + formats[n][0]+ "]");

				return date;
			}
			catch( ParseException e ) {

				// 次のフォーマットを試す
			}
		}

        System.out.println("parseDate no hit! " + strDate);
		// null tells the caller that no pattern matched.
		return null;
    }


    //******************************************************************************
    //**		getBySimpleDateFormat
    //**			日付をSimpleDateFormatに渡して、“yyyy/MM/dd HH:mm:ss”の形で返す
    //******************************************************************************
    public static String getBySimpleDateFormat ( Date date ) {
        try {

            if(date == null){
                return null;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            return sdf.format(date);

        } catch(Exception ex){
            Logger.warn( ex );
        }
        return null;
    }

    //******************************************************************************
    //**		getBySimpleDateFormatForEndUser
    //**			日付をSimpleDateFormatに渡して、“yyyy/MM/dd HH:mm”の形で返す
    //**					もしくは、年が今年の場合は　“MM/dd HH:mm”形
    //**
    //******************************************************************************
    public static String getBySimpleDateFormatForEndUser ( Date date ) {
        try {

            if(date == null){
                return null;
            }

            SimpleDateFormat sdf = null;

            // Years are compared as four-digit strings to decide whether to drop the year.
            String target_yyyy = formatDate("yyyy", date);
            String now_yyyy    = formatDate("yyyy", new Date());

            if( target_yyyy.equals(now_yyyy) ){
                // (E) adds the short weekday name in the default locale.
                sdf = new SimpleDateFormat("MM/dd(E) HH:mm");
            }
            else {
                sdf = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm");
            }
            return sdf.format(date);

        } catch(Exception ex){
            Logger.warn( ex );
        }
        return null;
    }


    //******************************************************************************
    //**		getBySimpleDateFormatForEndUser2
    //**			日付をSimpleDateFormatに渡して、“yyyy-MM-dd HH:mm”の形で返す
    //**
    //******************************************************************************
    public static String getBySimpleDateFormatForEndUser2 ( Date date ) {
        try {

            if(date == null){
                return null;
            }

            SimpleDateFormat sdf = null;

                sdf = new SimpleDateFormat("yyyy-MM-dd(E) HH:mm");

            return sdf.format(date);

        } catch(Exception ex){
            Logger.warn( ex );
        }
        return null;
    }

    //******************************************************************************
    //**		toDate
    //**			文字列を日付型で返す
    //**
    //******************************************************************************
    public static Date toDate ( String str, String fmt ) {

        try{

            if(str == null){
                return null;
            }


            // Locale.US fixes the language for names in fmt; a null fmt, a bad pattern or an
            // unparsable str is logged and yields null.
            SimpleDateFormat sdfp = new SimpleDateFormat(fmt, Locale.US);

            Date d = sdfp.parse(str);

            return d;
        }
        catch( Exception e){
            Logger.warn( e );
        }
        return null;

    }

    //******************************************************************************
    //**		getDateFromSQLformat
    //**			文字列を日付型で返す
    //**
    //******************************************************************************
    public static Date getDateFromSQLformat ( String str ) {

        try{

            if(str == null){
                return null;
            }


            // Same pattern as the last one tried by parseDate.
            SimpleDateFormat sdfp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SS z", Locale.US);

            Date d = sdfp.parse(str);

            return d;
        }
        catch( Exception e){
            Logger.warn( e );
        }
        return null;

    }


    //******************************************************************************
    //**		formatDate
    //**			日付フォーマットで返す
    //**
    //******************************************************************************
    public static String formatDate( String format, Date date){
        String result = "";
        try{
            SimpleDateFormat sdfp = new SimpleDateFormat(format, Locale.US);
            // On failure, for example a null date or a bad pattern, the empty string is returned
            // instead of null.
            result =  sdfp.format(date);
        }
        catch( Exception e){
            Logger.warn( e );
        }
        return result;
    }


}
