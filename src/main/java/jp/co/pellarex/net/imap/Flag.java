/*
 * Accepts one flag token whose first character is an atom character or a backslash and whose later
 * characters are atom characters or '*', such as "\Seen". The accepted text is kept for toString.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

public class Flag extends ImapItem {
	private String _value = "";
	public int parse(Vector p_vtKeyword,int p_nCurrentIndex)
	{
		String strWord = p_vtKeyword.elementAt(p_nCurrentIndex).toString();
		if(strWord.length() == 0){
			return -1;
		}
		for(int i = 0; i < strWord.length();i++){
			char c = strWord.charAt(i);
			if(i == 0){
				if((Atom.isAtomChar(c)) || (c == '\\')){
				}
				else{
					return -1;
				}
			}
			else{
				if((Atom.isAtomChar(c)) || (c == '*')){
				}
				else{
					return -1;
				}
			}
		}
		_value = strWord;
		return p_nCurrentIndex + 1;
	}
	public String toString(){
		return _value;
	}
}
