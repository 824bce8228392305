/*
 * Keeps learned word counts: a map from lowercase word to WordProperty, plus the number of
 * messages learned. setFilePath must come before load or save. parseMessage and cancelMessage add
 * or remove one message's words and mark the table dirty. save writes only when dirty, and load
 * replaces the whole in-memory state from the file.
 */
package jp.co.pellarex.xgate.spam;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class WordTable {
	private HashMap map = new HashMap();
	private int messageCount = 0;
	private String filePath;
	/**
	 * Set only by parseMessage and cleared by a successful save; reset and updateWord leave it
	 * unchanged.
	 */
	private boolean isDirty = false;
	/**
	 * @param word
	 * @return the count of the word, or 0 if unknown
	 */
	public int gethash(String word) {
		if ( this.map.containsKey(word) )
			return ((WordProperty)this.map.get(word)).getCount();
		return 0;
	}
    /**
     * @param path
     */
    public void setFilePath(String path) {
        this.filePath = path;
    }
    /**
     * @return the word properties sorted by count, descending
     */
    public List getSortedList() {
    	Set keys = this.map.keySet();
        Iterator it = keys.iterator();
		List list = new ArrayList();
        while(it.hasNext()) {
            String word = (String)it.next();
            list.add(this.map.get(word));
        }
        Collections.sort(list, new WordPropertyComparator());
    	return list;
    }

    public void reset() {
    	this.map.clear();
    	this.messageCount=0;
    }
    /**
     * @throws IOException
     */
    public void load() throws IOException {
		
		this.map.clear();
		this.messageCount = 0;
		
		InputStreamReader input = null;
		BufferedReader phraseReader = null;
		try {
			// Read as MS932, the encoding save writes. A missing file returns with the table left
			// empty.
			input = new InputStreamReader(new FileInputStream(this.filePath),"MS932");
		} catch( FileNotFoundException e ) {
			return;
		}
		phraseReader = new BufferedReader(input);
		String line = null;
		while ( (line=phraseReader.readLine())!=null ) {
			try {
				// A line "!N" sets the message count, so "!42" gives 42. An unparsable count
				// empties the map and fails the load.
				if ( line.startsWith("!")) {
					this.messageCount=Integer.parseInt(line.substring(1));
					continue;
				}
			} catch( NumberFormatException e ) {
				this.map.clear();
				throw new IOException("File Broken");
			}
			WordProperty prop = WordProperty.getInstance(line); 
			map.put(prop.getWord(),prop);
		}
		phraseReader.close();
		input.close();
		
		// save writes the header before any words, so words with a zero message count are treated
		// as corruption.
		if ( this.messageCount==0 && this.map.size()>0 ) {
			throw new IOException("File Broken");
		}
    }
	private final int WORD_SIZE = 0;
    /**
     * @throws IOException
     */
    public void save() throws IOException {
    	// Nothing is written unless a message was added or cancelled since the last save.
    	if ( !this.isDirty ) return;

        // The old file is deleted only after the temporary copy is fully written and closed.
        File tmpFile = new File(this.filePath + ".tmp");

		OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(tmpFile),"MS932");
		BufferedWriter writer = new BufferedWriter(fileWriter);
		try {

    	writer.write(new StringBuffer("!").append(this.messageCount).append("\n").toString());

    	List result = this.getSortedList();

    	for( Iterator i=result.iterator(); i.hasNext(); ) {
	        WordProperty prop = (WordProperty)i.next();
	        // Entries failing isEffective are left out, so each save also prunes stale and
	        // over-long words.
	        if ( (result.size()>0 && prop.isEffective()) ) {
                writer.write(new StringBuffer(prop.toString()).append("\n").toString());
			}
        }
		} finally {
        writer.close();
		fileWriter.close();
		}

        (new File(filePath)).delete();
        // On failure isDirty stays true, so a later save tries again.
        if ( !tmpFile.renameTo(new File(filePath)) ) {
            throw new IOException("Rename Failed");
        }

		this.isDirty = false;
    }

	void parseMessage(Reader in) throws IOException {
	    this.parseMessage(in, true);
	}
	
	void cancelMessage(Reader in) throws IOException {
	    this.parseMessage(in, false);
	}
	
	   
	/**
	 * @param in
	 * @param isAppend true to add the words, false to remove them
	 */
	private void parseMessage(Reader in, boolean isAppend) throws IOException {
	    this.isDirty = true;
		BufferedReader reader = new BufferedReader(in);
		String line;
		while( (line=reader.readLine()) != null ) {
			String[] words = SpamHelper.splitTokens(line);
			
			for ( int i=0; i<words.length; i++ ) {
				// Lowercasing comes before checkWord and the lookup, so "Free", "FREE" and "free"
				// in one message all add to "free", giving a count of 3.
				String word = words[i].toLowerCase();
            	if ( !SpamHelper.checkWord(word) ) continue;
		    		
                if ( isAppend ) {
                    if( map.containsKey(word) ) {
                        WordProperty pair = (WordProperty)map.get(word);
                        pair.inc();
                    } else {
                        map.put(word,new WordProperty(word,1));
                    }
                } else {
                    if (map.containsKey(word)) {
                        WordProperty pair = (WordProperty)map.get(word);
                        pair.dec();
                        // Entries reaching zero are removed; words not in the map are ignored.
                        if ( pair.getCount()==0 ) map.remove(word);
                    }
                }
			}
		}
		this.messageCount++;
	}

    public int getMessageCount() {
        return this.messageCount;
    }

    public int getWordCount() {
		return this.map.size();
    }


	/**
	 * Returns the live map, so changes through it do not set isDirty.
	 */
	public HashMap getMap() {
		return this.map;
	}
    /**
     * @param word
     */
    public void updateWord(String word) {
        // Refreshes only the timestamp, keeping an existing word effective longer; unknown words
        // are ignored.
        if ( this.map.containsKey(word) ) {
            WordProperty wp = (WordProperty)this.map.get(word);
            wp.update();
        }
    }
}
