/*
 * Reads characters one at a time and drives a three-state machine. Text outside tags goes to
 * SimpleHdmlParserEvent.getChar, and each complete tag goes to foundTag with its name and the text
 * after the first space or tab. Quote characters seen inside a tag toggle a quoted mode in which
 * '>' does not end the tag and a backslash makes the next character literal.
 */
package jp.co.pellarex.text;

import java.io.BufferedReader;

public class SimpleHdmlParser
{
	static final int TEXT			= 0;
	static final int IN_TAG_NAME	= 1;
	static final int IN_TAG_CONTENT	= 2;

	public void parse(BufferedReader reader, SimpleHdmlParserEvent event)
		throws java.io.IOException
	{
		String tagname = null;
		StringBuffer tagContent = new StringBuffer();
		boolean fQuoted = false;
		int state = TEXT;
		int ret;

		while((ret = reader.read()) != -1){
			char ch = (char)ret;

			// In TEXT a quote is only passed on; inside a tag name or tag content it also flips
			// fQuoted.
			if(ch == '\"' || ch == '\''){
				if(state != TEXT) fQuoted = !fQuoted;
				if(state == IN_TAG_CONTENT){
					tagContent.append(ch);
				}else{
					event.getChar(ch);
				}
				continue;
			}

			if(fQuoted == false){
				switch(state){
				case TEXT:
					if(ch == '<'){
						state = IN_TAG_NAME;
						tagContent.setLength(0);
						tagname = new String();
					}else{
						event.getChar(ch);
					}
					break;
				case IN_TAG_NAME:
					if(ch == '>'){
						state = TEXT;
						if(event.foundTag(tagname, "") == false) break;
					}
					if(ch == '\t' || ch == ' '){
						state = IN_TAG_CONTENT;
					}else{
						tagname += ch;
					}
					break;
				case IN_TAG_CONTENT:
					if(ch == '>'){
						state = TEXT;
						if(event.foundTag(tagname, tagContent.toString()) == false) break;
					}
					tagContent.append(ch);
					break;
				}
			}else{
					if(state == IN_TAG_CONTENT){
					tagContent.append(ch);
				}else{
					event.getChar(ch);
				}
				// The character after a backslash is copied without being checked for quotes or
				// state changes.
				if(ch == '\\'){
					ret = reader.read();
					if(ret == -1) break;
					char c = (char)ret;
					if(state == IN_TAG_CONTENT){
						tagContent.append(c);
					}else{
						event.getChar(c);
					}
				}
			}
		}

	}

}
