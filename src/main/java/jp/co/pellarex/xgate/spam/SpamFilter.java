/*
 * A word-based spam filter that keeps one process-wide instance with two WordTables, loaded from
 * ham.dic and spam.dic in the given directory. Training parses a message into one table, then
 * update() rebuilds _probMap, the per-word spam probabilities. isSpam tokenizes a message, keeps
 * the 15 word probabilities furthest from 0.5, combines them and reports spam at 0.9 or above.
 * flush and finalize save both tables, and the training, scoring and flush methods synchronize on
 * the instance.
 */
package jp.co.pellarex.xgate.spam;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.pellarex.util.Logger;

public class SpamFilter {

	private SpamFilter() {
		_probMap = new HashMap();
		_badTable = new WordTable();
		_goodTable = new WordTable();
	}

	/**
	 * The single shared instance; the directory passed to getInstance is used only on the first
	 * successful call, and later calls return this instance whatever directory they pass.
	 */
	static SpamFilter filter = null;
	static Object lock = new Object();

	public static SpamFilter getInstance(String dir) throws IOException {
		synchronized(lock) {
			// The instance is published only after init succeeds, so a failed load leaves filter
			// null and the next call tries again.
			if(filter==null) {
				SpamFilter f = new SpamFilter();
				f.init(dir);
				filter = f;
			}
			return filter;
		}
	}

	private synchronized void init(String dir) throws IOException {
		String base = dir;
		// A file separator is added if missing, so "dir" and "dir/" give the same dictionary
		// paths.
		if(!base.endsWith(File.separator))
			base = new StringBuffer(base).append(File.separator).toString();

		_goodTable.setFilePath(new StringBuffer(base).append("ham.dic").toString());
		_badTable .setFilePath(new StringBuffer(base).append("spam.dic").toString());

		_goodTable.load();
		_badTable .load();
		update();
	}

	public synchronized void parseSpamMessage(Reader in) throws IOException {
		_badTable.parseMessage(in);
		update();
	}

	public synchronized void parseGoodMessage(Reader in) throws IOException {
		_goodTable.parseMessage(in);
		update();
	}

	/**
	 * Rebuilds the probability map from scratch over the union of the words in both tables.
	 */
	private void update() {

		HashSet words = new HashSet();
		Set keySet = _badTable .getMap().keySet();
		Iterator it = keySet.iterator();
		while(it.hasNext()) {
			words.add(it.next());
		}
		keySet = _goodTable.getMap().keySet();
		it = keySet.iterator();
		while(it.hasNext()) {
			words.add(it.next());
		}
		_probMap = new HashMap();
		it = words.iterator();
		while(it.hasNext()) {
			String word=(String)it.next();
			// Good occurrences count double. Only words seen more than 5 times in total (after
			// doubling) get a probability; all others are treated as unknown in isSpam.
			double g=_goodTable.gethash(word)*2;
			double b=_badTable .gethash (word);
			double nbad=_badTable.getMessageCount();
			double ngood=_goodTable.getMessageCount();
			if((g+b)>5) {
				// Example: 1 good hit (g=2) and 10 spam hits with 100 messages in each table gives
				// 0.1/(0.02+0.1) ≈ 0.83. Each ratio is capped at 1, and the result is clamped to
				// 0.01..0.99 so that no single word can decide alone.
				double result=Math.max(0.01, Math.min(0.99, Math.min(1.0, b/nbad)/(Math.min(1.0,g/ngood)+Math.min(1.0,b/nbad))));
				_probMap.put(word,new WordProbability(word, result));
			}

		}
	}

	class WordProbability {
		public WordProbability(String word, double probability) {
			this.word = word;
			this.probability = probability;
		}
		double probability = 0.0;
		String word = "";
	}

	class WordProbabilityComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			WordProbability w1 = (WordProbability)o1;
			WordProbability w2 = (WordProbability)o2;
			if(w1.probability > w2.probability)
				return 1;
			else if(w1.probability == w2.probability)
				return -1;
			else return 0;
		}
	}
	public synchronized boolean isSpam(Reader message) throws IOException {
		WordTable targetTable = new WordTable();
		targetTable.parseMessage(message);

		// Up to 15 of the most decisive word probabilities are kept for the final score.
		WordProbability probs[] = new WordProbability[15];
		for(int n = 0 ; n < probs.length ; n++)
			probs[n] = null;

		List list = targetTable.getSortedList();
		Iterator it = list.iterator();
		while(it.hasNext()) {
			String word = ((WordProperty)it.next()).getWord();
			WordProbability prob = null;
			// Known words take their stored probability and are passed to updateWord on both
			// tables; unknown words get a neutral-leaning 0.4.
			if(_probMap.containsKey(word)) {
				prob = (WordProbability)_probMap.get(word);
				_goodTable.updateWord(word);
				_badTable.updateWord(word);
			} else {
				prob = new WordProbability(word, 0.4);
			}
			// The slot to replace is the first empty one, or else the slot whose probability is
			// closest to 0.5. A new word replaces it only if the new word is further from 0.5.
			int weakest = 0;
			for(int n = 0 ; n < probs.length ; n++) {
				if(probs[n] == null) {
					weakest = n;
					break;
				} else if(Math.abs(probs[n].probability-0.5) < Math.abs(probs[weakest].probability-0.5)) {
					weakest = n;
				}
			}
			if(probs[weakest] == null || Math.abs(probs[weakest].probability-0.5) < Math.abs(prob.probability-0.5))
				probs[weakest] = prob;
		}
		//give results
		System.out.println();
		for(int n = 0 ; n < probs.length ; n++)
			if(probs[n] != null)
				Logger.debug(new StringBuffer(probs[n].word).append(":").append(probs[n].probability).toString());
		//task to calc final result
		double a=0.0, b=0.0;
		for(int n = 0 ; n < probs.length ; n++) {
			if(probs[n] != null) {
				double x = probs[n].probability;
				// The first value seeds each product instead of multiplying into the starting 0.0.
				if(a == 0.0)
					a = x;
				else
					a *= x;
				if(b == 0.0)
					b = 1-x;
				else
					b *= 1-x;
			}
		}
		// Example: kept values 0.99 and 0.4 give a=0.396 and b=0.01×0.6=0.006, so the result is
		// 0.396/0.402 ≈ 0.985, which is spam. With no words, a and b stay 0, the result is NaN,
		// and NaN >= 0.9 is false.
		double result = a/(a+b);//スパム確率;
		Logger.debug(
				new StringBuffer(">>result=").append(result)
					.append(",isSpam=").append(result>=0.9).toString()
			);
		if(result>=0.9) return true;

		return false;
	}
	/**
	 * Writes both dictionaries to their files; training is not persisted until this runs.
	 */
	public synchronized void flush() throws IOException {
			_goodTable.save();
			_badTable.save();
	}
	/**
	 * Saving here covers tables that were never flushed explicitly before the instance is
	 * collected.
	 */
	protected void finalize() throws Throwable {
		_goodTable.save();
		_badTable .save();
		super.finalize();
	}

	private HashMap _probMap = new HashMap();
	private WordTable _badTable;
	private WordTable _goodTable;


	/**
	 * All four counts must be strictly greater than the minimums: more than 100 messages and more
	 * than 3000 words in each table.
	 */
	public boolean isAvailableSpamFilter() {
		if(	(_goodTable.getMessageCount()>DictionaryStatus.MIN_MESSAGE_COUNT) 
				&& (_badTable.getMessageCount()>DictionaryStatus.MIN_MESSAGE_COUNT)
				&& (_goodTable.getWordCount()>DictionaryStatus.MIN_WORD_COUNT)
				&& (_badTable.getWordCount()>DictionaryStatus.MIN_WORD_COUNT) )
			return true;
		return false;
	}

	/**
	 * 辞書の状態を返す
	 * @return 辞書の状態
	 */
	public DictionaryStatus getDictionaryStatus(){
		DictionaryStatus status = new DictionaryStatus();
		status.setGoodMessageCount(_goodTable.getMessageCount());
		status.setBadMessageCount(_badTable.getMessageCount());
		status.setGoodWordCount(_goodTable.getWordCount());
		status.setBadWordCount(_badTable.getWordCount());
		return status;
	}

	public static void main(String[] args) {
		// Creates its own instance outside the singleton, loads the dictionaries from a fixed
		// local directory, prints the load time and scores one file.
		SpamFilter filter = new SpamFilter();
		try {
			long start = System.currentTimeMillis();
			filter.init("c:\\temp\\spam");
			System.out.println(new StringBuffer("init=").append(System.currentTimeMillis()-start).toString());
			start = System.currentTimeMillis();
			filter.isSpam(new FileReader("c:\\temp\\spam\\Folder1"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
