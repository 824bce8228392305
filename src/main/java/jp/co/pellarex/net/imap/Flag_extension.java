/*
 * Accepts an atom token made of a backslash followed only by atom characters, such as "\Answered",
 * and keeps its text for toString.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

public class Flag_extension extends ImapItem {
	public int parse(Vector p_vtKeyword,int p_nCurrentIndex)
	{
		ImapToken theWord = (ImapToken)p_vtKeyword.elementAt(p_nCurrentIndex);
		// 2: atom token
		if(theWord.getType() == 2){
			String strWord = theWord.toString();
			for(int i = 0; i < strWord.length();i++){
				char c = strWord.charAt(i);
				if(i == 0){
					// Unlike Flag, a leading atom character is refused here, so "Seen" without the
					// backslash returns -1.
					if(c != '\\'){
						return -1;
					}
				}
				else{
					if(Atom.isAtomChar(c)){
					}
					else{
						return -1;
					}
				}
			}
			_value = strWord;
			return p_nCurrentIndex + 1;
		}
		else{
			return -1;
		}
	}
	public String toString(){
		return _value;
	}
	private String _value = "";
}
