/*
 * Accepts one fetch attribute from a single atom token by checking its text directly instead of
 * through a table, returning the next index on success and -1 otherwise.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

public class Fetch_att extends ImapItem {
	public int parse(Vector p_vtKeyword,int p_nCurrentIndex)
	{
		ImapToken theWord = (ImapToken)p_vtKeyword.elementAt(p_nCurrentIndex);
		// 2: atom token
		if(theWord.getType() == 2){
			String strValue = theWord.toString();
			// Names are compared ignoring case, so "flags" and "FLAGS" both consume one token.
			if((strValue.equalsIgnoreCase("ENVELOPE")) ||
				(strValue.equalsIgnoreCase("FLAGS")) ||
				(strValue.equalsIgnoreCase("INTERNALDATE")) ||
				(strValue.equalsIgnoreCase("RFC822")) ||
				(strValue.equalsIgnoreCase("RFC822.HEADER")) ||
				(strValue.equalsIgnoreCase("RFC822.SIZE")) ||
				(strValue.equalsIgnoreCase("RFC822.TEXT")) ||
				(strValue.equalsIgnoreCase("BODY")) ||
				(strValue.equalsIgnoreCase("BODYSTRUCTURE")) ||
				(strValue.equalsIgnoreCase("UID"))) {
				return p_nCurrentIndex + 1;
			}
			else{
				int nSectionIndex = -1;
				strValue = strValue.toUpperCase();
				// BODY.PEEK must be tested before BODY, because every BODY.PEEK atom also starts
				// with BODY. For "BODY.PEEK[TEXT]" the index is 9, and charAt(9) is '['.
				if(strValue.startsWith("BODY.PEEK")){
					nSectionIndex = "BODY.PEEK".length();
				}
				else if(strValue.startsWith("BODY")){
					nSectionIndex = "BODY".length();
				}
				else{
					return -1;
				}
				if(strValue.charAt(nSectionIndex) != '[')
					return -1;
				int nEndOfSection = strValue.indexOf(']',nSectionIndex + 1);
				if(nEndOfSection == -1)
					for(int i = p_nCurrentIndex + 1; i < p_vtKeyword.size(); i++){
					
					}
			}
			return -1;
		}
		else{
			return -1;
		}
	}
}
