/*
 * Loads the domain group file into GroupEntry objects and finds one by domain name. load turns
 * each non-comment line into group number, domain, flag, cell flag, mail and SMTP server settings
 * plus any admin addresses; getGropuEntry scans that list, so before any load it throws
 * NO_GROUPINFO.
 */
package jp.co.pellarex.app.nissho;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  ドメイングループ設定ファイルを読み込んだ情報クラス
 *
 */
public class GroupConfig {
	/* 読み込んだ設定ファイルを保存する配列変数 */
	private Vector _entrys = null; //エントリー(GroupEntry)

	/**
	 * 設定ファイルを読込む
	 * @param path  設定ファイルのパス
	 * @return ファイルの読み込みの結果
	 */
	public boolean load(String path) {
	    _entrys = new Vector();
	    // A new Vector on each call means a repeated load never keeps entries from an earlier
	    // call.
	    _entrys.removeAllElements();
	    File f = new File(path);
	    if (!f.canRead())
	    	return false;

    	try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.startsWith("#")) continue;	//comment line

				GroupEntry ge = new GroupEntry();

				StringTokenizer st = new StringTokenizer(line, ",\" "); //separator -> ',', '"', ' '
				if (st.countTokens() < 5){
					continue;    //invalid line -> skip
				}

				int gnum = new Integer(st.nextToken()).intValue();
				// A group number of 0 or less leaves the entry's default of 0.
				if(gnum > 0)
					ge.setGroupNumber(gnum);
				ge.setDomain(st.nextToken());
				try {
				  ge.setFlag(Integer.parseInt(st.nextToken()));
				  ge.setCellFlag(Integer.parseInt(st.nextToken()));
				} catch (NumberFormatException nfe) {
					// A non-numeric flag or cell flag drops the whole line.
					continue;
				}
				ge.setMailServerUrl(st.nextToken());
				ge.setSmtpServerUrl(st.nextToken());
				while (st.hasMoreElements()) {
					ge.addAdminAddresses(st.nextToken());
				}

				_entrys.add(ge);
			}
			reader.close();
		} catch (FileNotFoundException fnfe) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * ドメイン名の設定を取得
	 * @param domain  ドメイン名
	 * @return ドメイングループの設定
	 */
	public GroupEntry getGropuEntry(String domain)
			throws AccountManagerException {

		if (_entrys == null || _entrys.size() == 0)
			throw new AccountManagerException(AccountManagerException.NO_GROUPINFO);

		// Matching ignores case and the first entry wins when a domain appears twice; no match
		// returns null, while an empty list throws.
		for (int i=0; i < _entrys.size(); i++) {
			// ドメイン名の一致を判定(大文字小文字の区別なし)
			if (domain.equalsIgnoreCase(((GroupEntry)_entrys.get(i)).getDomain())) {
			  return (GroupEntry)_entrys.get(i);
			}
		}
		return null;
	}
}
