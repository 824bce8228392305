/*
 * Holds the summary of one mail message (subject, addresses, ids, date, size, flag bits and a
 * multipart marker) parsed from its raw header text. Each constructor stores an optional uid and
 * passes the header to setHeaderData, which reads each field through MimeHeader and converts the
 * date with parseDate. Flag bits live in one int, are changed under the object lock by modifyFlags
 * or setFlags, and are tested bit by bit by the is... methods. Subject and From are converted to
 * Unicode on read when they contain control codes.
 */
package jp.co.pellarex.mail;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Text;

public class Envelope {

	/**
	 * Bit values for _flags, combinable with OR; for example SEEN|FLAGGED is 0x06.
	 */
	public static final int DELETED			= 0x01;
	public static final int SEEN			= 0x02;
	public static final int FLAGGED			= 0x04;
	public static final int RECENT			= 0x08;
	public static final int ANSWERD			= 0x10;
	public static final int DRAFT			= 0x20;

	protected	Date	_date;			// 送信日付
	protected	String	_subject;		// 題名
	protected	String	_strMessageID;  // メッセージID
	protected	String	_strReference;	// 返信参照先メッセージID
	protected	String	_from;			// 送信元
	protected	String	_to;			// 宛先
	protected	String	_cc;			// CC列
	protected	String	_bcc;			// BCC列
	protected	String	_reply;			// 返信宛先
	protected	int		_flags;			// 各種のFLAG
	protected	long	_size;			// サイズ
	protected	boolean	_isAttachAnyThing;
	protected	boolean	_isCrypted;
	
	protected	int		_nPartialNumber;	// 分割された場合
	protected	int		_nPartialTotal;		//    の総数
	protected	String	_strPartialID;		//    のID
	
	protected MimeHeader _header;
	
	/**
	 * Stays null when the object is built by a constructor that takes no uid.
	 */
	MessageUid	_uid;

	public Envelope() { }
	
	public Envelope(long uid,String strEnvelope) {
		_uid = new MessageUid(uid);
		setHeaderData(strEnvelope);
	}

	public Envelope(String uid,String strEnvelope) {
		_uid = new MessageUid(uid);
		setHeaderData(strEnvelope);
	}
	
	public Envelope(MessageUid uid,String strEnvelope) {
		_uid = uid;
		setHeaderData(strEnvelope);
	}

	public Envelope(String strEnvelope) {
		setHeaderData(strEnvelope);
	}
	
	/**
	 * Parses the text into a temporary MimeHeader and overwrites every summary field except flags,
	 * size and uid; it is synchronized together with the flag and uid setters.
	 */
	public synchronized void setHeaderData(String strHeader) {
		MimeHeader tmpHeader = new MimeHeader(strHeader);

		_subject = tmpHeader.extract("SUBJECT:");
		_from = tmpHeader.extract("FROM:");
		_reply = tmpHeader.extract("Reply-To:");
		// The date, Message-Id and reference headers are read with the extra false argument,
		// unlike the subject and address fields.
		_date = parseDate( tmpHeader.extract("date:",false));
		_strMessageID = tmpHeader.extract("Message-Id:",false);
		_strMessageID = _strMessageID.trim();
		
		// In-Reply-To takes precedence; References is read only when In-Reply-To is null or empty.
		String strReference = tmpHeader.extract("in-reply-to:",false);
		if( strReference==null || strReference.length()==0 )
			strReference = tmpHeader.extract("References:",false);
		_strReference = strReference;
		
		if( _strReference!=null || _strReference.length()>0 ) {
			// Keeps only the last <...> id: for "<a@x> <b@y>", lastIndexOf selects "<b@y>" and
			// anything after its closing > is cut off; a value without < is only trimmed.
			int pos = _strReference.lastIndexOf("<");
			if( pos!=-1 ) {
				_strReference = _strReference.substring( pos );
				pos = _strReference.indexOf(">");
				if( pos!=-1 )
					_strReference = _strReference.substring( 0, pos+1 );
			}
			_strReference = _strReference.trim();
		}
		
		_to = tmpHeader.extract("to:");
		_cc = tmpHeader.extract("cc:");
		_bcc = tmpHeader.extract("bcc:");
		_isAttachAnyThing = false;
		// Any multipart content type, whatever its subtype, marks the message as having
		// attachments.
		ContentType ctype = new ContentType(tmpHeader);
		if( ctype.isType("multipart")) {
			_isAttachAnyThing = true;
		}
	}
	
	public boolean isAttachAnyThing() {
		return _isAttachAnyThing;
	}
	
	public String getSubject() {
		return convertSubject(_subject);
	}
	
	/**
	 * Removes line breaks first when there are any, then decodes a value that still holds control
	 * codes with JIS auto-detection; plain text is returned unchanged.
	 */
	static public String convertSubject(String sub)
	{
		if( sub.indexOf("\r")>=0 || sub.indexOf("\n")>=0 ) {
			sub = Text.trimCRLF(sub);
		}
		if( Code.haveControlCode(sub)) {
			return Code.toUnicode(sub,"JISAutoDetect");
    	}
    	return sub;
	}

	public Date getDate() {
		return _date;
	}

	/**
	 * Gets the same control-code decoding as the subject, but line breaks are not removed.
	 */
	public String getFrom() {
		if( Code.haveControlCode(_from) ) {
			return Code.toUnicode(_from,"JISAutoDetect");
		}
		return _from;
	}

	public String getTo() {
		return _to;
	}

	public String getCc() {
		return _cc;
	}

	public String getBcc() {
		return _bcc;
	}

	public String getReplyTo() {
		return _reply;
	}

	public long getSize() {
		return _size;
	}

	public String getReference() {
		return _strReference;
	}

	public String getMessageID() {
		return _strMessageID;
	}

	public boolean isCrypt() {
		return _isCrypted;
	}

	public boolean isDeleted() {
		if( (_flags&DELETED)!= 0 ) return true;
		return false;
	}

	/**
	 * New means only that the SEEN bit is clear; RECENT is not consulted.
	 */
	public boolean isNewMessage() {
		if( (_flags&SEEN)== 0 ) return true;
		return false;
	}

	public boolean isSeenMessage() {
		if( (_flags&SEEN)!= 0 ) return true;
		return false;
	}
	public boolean isFlaggedMessage() {
		if( (_flags&FLAGGED)!= 0 ) return true;
		return false;
	}
	public boolean isAnsweredMessage() {
		if( (_flags&ANSWERD)!= 0 ) return true;
		return false;
	}

	public boolean isRecentMessage() {
		if( (_flags&RECENT)!= 0 ) return true;
		return false;
	}

	/**
	 * With bAdd true the bits are ORed in, otherwise they are cleared: for _flags 0x06, removing
	 * SEEN leaves 0x04. Several bits can be passed at once.
	 */
	public synchronized void modifyFlags(boolean bAdd, int flags)
	{
		if( bAdd ) {
			_flags |= flags;
		}
		else
			_flags &= (~flags);
	}

	public synchronized void setFlags( int flags ) {
		_flags = flags;
	}

	public int getFlags() {
		return _flags;
	}
	
	public void setSize( long size ) {
		_size = size;
	}

	public MessageUid getUid() {
		return _uid;
	}
	
	synchronized void setUid(long uid) {
		_uid = new MessageUid(uid);
	}
	
    /**
     * The index matches the Calendar month number (0 is January) that cal.set expects.
     */
    static final String[] monthTbl =
    { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    static final String[] weekTbl =
    { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	/**
	 * Parses a date in the form "Tue, 5 Mar 2002 10:15:30 +0900". Any value that cannot be parsed
	 * or fails a range check yields new Date(0), the epoch, never null.
	 */
	static Date parseDate(String field) {

		// Named zones with whole-hour offsets, so zonemin stays 0 when one of these names matches.
		class ZoneTBL {
			String name;
			int	   zone;
			public ZoneTBL( String n, int z ) {
				name = n;
				zone = z;
			}
		};
		ZoneTBL[] ZoneTbl = {
			new ZoneTBL( "UT",	0	),
			new ZoneTBL( "GMT",	0	),
			new ZoneTBL( "EST",	-5	),
			new ZoneTBL( "EDT",	-4	),
			new ZoneTBL( "CST",	-6	),
			new ZoneTBL( "CDT",	-5	),
			new ZoneTBL( "MST",	-7	),
			new ZoneTBL( "MDT",	-6	),
			new ZoneTBL( "PST",	-8	),
			new ZoneTBL( "PDT",	-7	),
			new ZoneTBL( "JST",	9	),
			new ZoneTBL( "Z",	0	),	
		};

		{	// 先頭の曜日の省略を認める
			// Drops everything up to the first comma, so the weekday is optional.
			int pos = field.indexOf(",");
			if( pos!=-1 )
				field = field.substring(pos+1);
		}

		try {
			Vector fields = new Vector();
			StringTokenizer st = new StringTokenizer(field, " ");
			while (st.hasMoreTokens()) {
				fields.addElement(st.nextToken());
			}
			// Day, month, year and time are required; the zone token is optional.
			if( fields.size()<4 ) return new Date(0);
			
			int tm_mday = Integer.parseInt( (String)fields.elementAt(0) );
			if( !(1<=tm_mday && tm_mday<=31) )
				return new Date(0);
			
			int tm_mon = -1;
			for( int n=0; n<12; n++ ) {
				if( monthTbl[n].equalsIgnoreCase( (String)fields.elementAt(1)) ) {
					tm_mon = n;
					break;
				}
			}
			if( tm_mon==-1 ) return new Date(0);

			// Values up to 30 get 2000 added and values from 31 to 1900 get 1900 added: 02 gives
			// 2002, 98 gives 1998, and a four-digit year above 1900 passes unchanged.
			int tm_year = -1;
			tm_year = Integer.parseInt( (String)fields.elementAt(2) );
			if( tm_year<=30 )
				tm_year+=2000;
			else if( tm_year<=1900 )
				tm_year+=1900;

			if( tm_year<=1900 )
				return new Date(0);

			int tm_hour=0,tm_min=0,tm_sec=0;
			// Splits hh:mm:ss, and any missing part stays 0, so "10:15" means 10:15:00.
			StringTokenizer st2 = new StringTokenizer( (String)fields.elementAt(3), ":");
			int	n = 0;
			while (st2.hasMoreTokens()) {
				switch( n++ ) {
					case 0:
						tm_hour = Integer.parseInt(st2.nextToken());
						break;
					case 1:
						tm_min = Integer.parseInt(st2.nextToken());
						break;
					case 2:
						tm_sec = Integer.parseInt(st2.nextToken());
						break;
				}
			}
			if( !(tm_hour>=0 && tm_hour<=23) )
				return new Date(0);
			if( !(tm_min>=0 && tm_min<=59) )
				return new Date(0);
			if( !(tm_sec>=0 && tm_sec<=59) )
				return new Date(0);

			String strTimeZone;
			if( fields.size()>=5 ) {
				strTimeZone = (String)fields.elementAt(4);
			}
			else
				strTimeZone = "";
			int zone = 0,zonemin=0;
			// For numeric offsets, "+0900" gives val 900, zone 9, zonemin 0, and "-0530" gives
			// -530, zone -5, zonemin -30, so both parts keep the sign. A name missing from the
			// table leaves the offset at 0.
			if( strTimeZone.length()>0 ) {
				char ch = strTimeZone.charAt(0);
				if( ch=='-' || ch=='+' || Character.isDigit(ch)) {
					int val = 0;
					if( strTimeZone.substring( 0,2 )=="--" || strTimeZone.substring( 0,2 )=="++" ) {
						strTimeZone = strTimeZone.substring(1);
					}
					if( strTimeZone.charAt(0)=='+' ) {
						val = Integer.parseInt(strTimeZone.substring(1));
					}
					else
						val = Integer.parseInt(strTimeZone);
					zone=val/100;
					zonemin=val%100;
				}
				else {
					for( int i=0; i<ZoneTbl.length; i++ ) {
						if( strTimeZone.equalsIgnoreCase( ZoneTbl[i].name ) ) {
							zone = ZoneTbl[i].zone;
							break;
						}
					}
				}
			}

			// The parsed offset becomes the raw offset of the calendar's zone, so getTime turns
			// the wall-clock fields into an absolute instant; 10:00 at +0900 is 01:00 UTC.
			TimeZone timezone = TimeZone.getDefault();
			timezone.setRawOffset( (zone*60+zonemin)*60*1000 );
			Calendar cal = Calendar.getInstance( timezone );
			cal.setTimeZone(timezone);
			cal.set( tm_year,tm_mon,tm_mday,tm_hour,tm_min,tm_sec);
			return cal.getTime();
		}
		catch( Exception e ) {
		}
		// Reached when any parse step throws, for example on a non-numeric day; like every failed
		// check, it gives the epoch.
		return new Date(0);
	}
	
}
