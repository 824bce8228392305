/*
 * Supplies built-in device-detection rules, which TerminalFactory uses when its rule file yields
 * no parser. Each DATA_TABLE row is a flat list of alternating keys and values, and createInstance
 * turns one row into a Hashtable passed to TerminalParser.
 */
package jp.co.pellarex.util.terminal;

import java.util.Hashtable;

public class DefaultTerminalParser {
	
	/**
	 * TerminalFactory adds and tries these rows in array order. The "number" value does not set
	 * that order, since row 8 comes before row 7.
	 */
	final static String[][] DATA_TABLE = {
		{"number","1","name","au TUKA","type","HDML","mail_type","1","charset_input","Shift_JIS","charset_output","Shift_JIS","match_data","user-agent/UP\\.Browser.*/user-agent/.*UP\\.Link.*"},
		{"number","2","name","DoCoMo","type","IMODE","mail_type","0","charset_input","Shift_JIS","charset_output","Shift_JIS","match_data","user-agent/DoCoMo.*"},
		{"number","3","name","J-Phone","type","JPHONE","mail_type","0","charset_input","Shift_JIS","charset_output","Shift_JIS","match_data","user-agent/J-PHONE.*"},
		{"number","4","name","ASTEL","type","ASTEL","mail_type","0","charset_input","Shift_JIS","charset_output","Shift_JIS","match_data","user-agent/ASTEL.*"},
		{"number","5","name","Palm","type","PALM","mail_type","0","charset_input","Shift_JIS","charset_output","Shift_JIS","match_data","user-agent/.*Palmscape.*"},
		{"number","6","name","WAP2.0","type","WML","mail_type","0","charset_input","Shift_JIS","charset_output","Shift_JIS","match_data","user-agent/.*UP\\.Browser.*"},
		{"number","8","name","WILLCOM","type","WILLCOM","mail_type","0","charset_input","Shift_JIS","charset_output","Shift_JIS","match_data","user-agent/.*(DDIPOCKET|WILLCOM).*"},
		{"number","7","name","etc","type","PC","mail_type","0","charset_input","Shift_JIS","charset_output","Shift_JIS","match_data","user-agent/*"}
	};
	
	public static int size() {
		return DATA_TABLE.length;
	}
	
	public static TerminalParser createInstance(final int index) {
		Hashtable hash = new Hashtable();
		// index must be 0 to size()-1. Keys sit at even positions with each value right after its
		// key; for example, row 0 maps "type" to "HDML".
		for (int cnt = 0; cnt < DATA_TABLE[index].length; cnt+=2) {
			hash.put(DATA_TABLE[index][cnt], DATA_TABLE[index][cnt + 1]);
		}
		return new TerminalParser(hash);
	}
}
