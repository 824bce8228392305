/*
 * Holds one word's count and last-update time, written by toString as "word,count,millis" and
 * parsed back by getInstance in the same field order. inc and update refresh the time but dec does
 * not, and isEffective weighs that age against the count to decide whether to keep the entry.
 */
package jp.co.pellarex.xgate.spam;

import java.util.Date;
import java.util.StringTokenizer;

import jp.co.pellarex.util.Logger;

class WordProperty {
	private int count = 0;
	private String word = "";
	private Date updateDate = new Date();

	public WordProperty(String word, int count) {
		super();
		this.word = word;
		this.count = count;
		this.updateDate = new Date();
	}

	/**
	 * Splits on comma and space. Fewer than two fields, or a non-numeric count or time, gives
	 * null. A line such as "free,3" without a time is dated now.
	 */
	public static WordProperty getInstance(String line) {
		StringTokenizer st = new StringTokenizer(line, ", ");
		int tokenCount = st.countTokens();
		if ( tokenCount < 2 ) return null;
		try {
			String word = st.nextToken();
			int count = Integer.parseInt(st.nextToken());
			WordProperty wc = new WordProperty(word,count);
			if ( tokenCount>=3 ) {
			    wc.updateDate = new Date(Long.parseLong(st.nextToken()));
			} else {
			    wc.updateDate = new Date();
			}
			return wc;
		} catch(NumberFormatException e) {
			Logger.error(e);
		}
		return null;
	}

	public void inc() {
		count++;
	    updateDate=new Date();
	}

	public void update() {
		updateDate=new Date();
	}

	public void dec() {
		if ( count>0 )  count--;
	}

	public String toString() {
		return new StringBuffer(String.valueOf(word)).append(",").append(count).append(",").append(updateDate.getTime()).toString();
	}

	/**
	 * @return Returns the count.
	 */
	public int getCount() {
		return count;
	}
	/**
	 * @param count The count to set.
	 */
	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * @return Returns the word.
	 */
	public String getWord() {
		return word;
	}
	/**
	 * @param word The word to set.
	 */
	public void setWord(String word) {
		this.word = word;
	}
	private final  long DAY_MSEC = 24*60*60*1000;
	/**
	 * The 24L keeps the product in long arithmetic, since 28 days is 2,419,200,000 ms, above the
	 * int maximum.
	 */
	private final  long EFFECTIVE_MSEC_1 = (24L*28)*60*60*1000;
	private final  long EFFECTIVE_MSEC_2 = (24L*14)*60*60*1000;
	// older than 4 weeks: not effective
	// older than 2 weeks: effective only if count>1
    public boolean isEffective() {
        long now = (new Date()).getTime();
        if ( word.length()==0 || word.length()>20) {
            return false;
        }
        // For example, at 15 days old a count of 1 is dropped but a count of 2 is kept, and past
        // 28 days every entry is dropped.
        if (now-updateDate.getTime()>EFFECTIVE_MSEC_1) {
            return false;
        } else if ( (now-updateDate.getTime()>EFFECTIVE_MSEC_2) && count<=1 ) {
            return false;
        }
        return true;
    }


}
