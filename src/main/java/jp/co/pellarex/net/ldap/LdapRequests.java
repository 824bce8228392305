/*
 * Builds a list of LDAP ModificationItems by comparing each attribute's old and new value, and
 * adds items only when something changed; getRequests returns them in the order they were added.
 * Attributes whose "id=" appears in the entry RDN are skipped. For cn, sn and givenname, non-ASCII
 * values use the ";lang-ja" subtype. A new value with no old value gives ADD or REPLACE, an old
 * value with no new value gives REMOVE, and a changed value gives REPLACE, or ADD plus REMOVE when
 * the subtype changes or the attribute is multi-valued.
 */
package jp.co.pellarex.net.ldap;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/** 
 * 変更内容を保持します。<BR>
 * 変更がない属性値の変更はリクエストに加えません。
 */
public class LdapRequests {
	/** ModificationItemの配列 */
	private ArrayList _requests = null;
	// エントリのRDN(例: "uid=hoge,ou=users")。ここに含まれる属性は変更しない
	private String _entryRDN = null;
	
	/** 
	 * コンストラクタ
	 */
	public LdapRequests(final String entryRDN){
		_requests = new ArrayList();
		_entryRDN = entryRDN;
	}

	/** コンストラクタ(引数を取らない場合) */
	private LdapRequests() {
	}

	/** リセットします */
	public void reset() {
		_requests.clear();
		// Also clears the RDN, so later add calls run the RDN check against null.
		_entryRDN = null;
	}

	/** リクエスト内容を返します */
	public ModificationItem[] getRequests() {
		// Order is kept because a subtype switch relies on the new value being added before the
		// old one is removed.
		ModificationItem[] mods = new ModificationItem[_requests.size()];
		for(int n = 0; n < _requests.size(); n++) {
			mods[n] = (ModificationItem) _requests.get(n);
		}
		return mods;
	}

	public void add(final String attr_id, final String value, final Hashtable old_values) {
		Logger.debug("LdapRequests#add=" + attr_id + "," + value
				+ "," + old_values + "," + _entryRDN);
		add(attr_id, value, old_values, false);
	}

	/** 
	 * 複数値、エンコーディング対応
	 * 属性値の変更があった場合のみリクエストに加えます。
	 * @param attr_id 属性ID
	 * @param value 新しい属性値
	 * @param old_values 属性値 - 変更前のHashtable
	 */
	public void add(final String attr_id, final String value, final Hashtable old_values, boolean isMulti) {
		// RDNに含まれる属性(uid,mailなど)は変更しないようにする
		if( Text.indexOfIgnoreCase(_entryRDN, attr_id + "=") >= 0 ) return;
		
		String old_value;
		// 元の値と新しい値とが同じならリクエストに加える必要なし
		boolean is_ja_old = false; // 旧値が日本語属性値かflg
		boolean is_ja_new = false;
		// The old value is looked up under "id;lang-ja" first and then under the plain ID; both
		// lookups use attr_id with its case exactly as passed.
		if (attr_id.equalsIgnoreCase("cn")
			|| attr_id.equalsIgnoreCase("sn")
			|| attr_id.equalsIgnoreCase("givenname"))
		{
			// 日本語属性
			// 旧値(とりあえず日本語属性値優先)
			old_value = (String)old_values.get(attr_id+";lang-ja");
			if(old_value == null){
				old_value = (String)old_values.get(attr_id);
			} else {
				is_ja_old = true;
			}
			// 新値
			is_ja_new = (value==null)||(value.trim().length()==0)||Code.isAscii(value)?false:true;
		} else {
			// 通常属性
			old_value = (String)old_values.get(attr_id);
		}
		// Blank or whitespace-only values count as absent on both sides.
		if(old_value==null||old_value.trim().length()==0){
			// A multi-valued attribute gets ADD, which keeps existing values; a single-valued one
			// gets REPLACE.
			if(value!=null && value.trim().length()>0){
				// 旧値なし、新値あり
				_requests.add(new ModificationItem(
			 		isMulti?DirContext.ADD_ATTRIBUTE:DirContext.REPLACE_ATTRIBUTE,
			 		new BasicAttribute(is_ja_new?attr_id+";lang-ja":attr_id, value)));
				
			} else {
				// そのまま
			}
		} else {
			// The old value is removed under the subtype it was found in.
			if(value==null||value.trim().length()==0){
				// 旧値あり、新値なし
				_requests.add(new ModificationItem(
		 			DirContext.REMOVE_ATTRIBUTE,
		 			new BasicAttribute(is_ja_old?attr_id+";lang-ja":attr_id, old_value)));
			} else {
				// 変更
				if(old_value.equals(value)){
					// 新値と旧値同一、そのまま 
				} else {
					// Same subtype and single-valued means a single REPLACE is enough.
					if(is_ja_old == is_ja_new && !isMulti){
						// 言語属性は変更なし、複数値もなし
						_requests.add(new ModificationItem(
						 		DirContext.REPLACE_ATTRIBUTE,
						 		new BasicAttribute(is_ja_new?attr_id+";lang-ja":attr_id, value)));
					} else {
						// 言語属性変更、または複数値属性
						_requests.add(new ModificationItem(
						 		isMulti?DirContext.ADD_ATTRIBUTE:DirContext.REPLACE_ATTRIBUTE,
						 		new BasicAttribute(is_ja_new?attr_id+";lang-ja":attr_id, value)));
						// For example, an old non-ASCII cn;lang-ja and a new ASCII cn give REPLACE
						// on cn, then REMOVE of the old value from cn;lang-ja.
						if(is_ja_old != is_ja_new || isMulti){
							_requests.add(new ModificationItem(
							 		DirContext.REMOVE_ATTRIBUTE,
							 		new BasicAttribute(is_ja_old?attr_id+";lang-ja":attr_id, old_value)));
						}
					}
				}
			}
		}
	}

	/** 
	 * 単数値用add
	 * 属性値の変更があった場合のみリクエストに加えます。
	 * 単純にLDAPサーバの属性ID=値をアップデートするアルゴリズム
	 * 属性が無ければ追加して属性値を代入、変更があれば書換え、値が無ければ削除、など諸々対応
	 * @param attr_id 属性ID
	 * @param value 新しい属性値
	 * @param old_value 変更前の属性値
	 */
	public void add(
		final String attr_id, final String value, final String old_value) {
		add(attr_id, value, old_value, false);
	}

	/** 
	 * エンコーディング対応あり、多数の複数属性をアップデートできる
	 * 属性値の変更があった場合のみリクエストに加えます。
	 * 単純にLDAPサーバの属性ID=値をアップデートするアルゴリズム
	 * 属性が無ければ追加して属性値を代入、変更があれば書換え、値が無ければ削除、など諸々対応
	 * @param attr_id 属性ID
	 * @param value 新しい属性値
	 * @param old_value 変更前の属性値
	 * @param isMultiValue 複数値属性か
	 */
	public void add(
		final String attr_id, final String value, final String old_value, boolean isMultiValue) {
		
		// RDNに含まれる属性(uid,mailなど)は変更しないようにする
		if( Text.indexOfIgnoreCase(_entryRDN, attr_id + "=") >= 0 ) return;

		// 元の値と新しい値とが同じならリクエストに加える必要なし
		boolean is_ja_old = false; // 旧値が日本語属性値かflg
		boolean is_ja_new = false;
		
		Logger.trace("[id]: " + attr_id
				+ " [old value]: " + old_value + " [new_value]: " + value);
			
		// The subtype of each side is inferred from whether the value is ASCII, since no old
		// attribute name is given.
		if (attr_id.equalsIgnoreCase("cn")
			|| attr_id.equalsIgnoreCase("sn")
			|| attr_id.equalsIgnoreCase("givenname"))
		{
			// 日本語属性
			is_ja_old = (old_value==null)||(old_value.trim().length()==0)||Code.isAscii(old_value)?false:true;
			is_ja_new = (value==null)||(value.trim().length()==0)||Code.isAscii(value)?false:true;
		}

		//旧値なし-新値あり
		if(old_value==null||old_value.trim().length()==0){
			if(value!=null && value.trim().length()>0){
				// 新値のみあり、リクエストに加える
				_requests.add(new ModificationItem(
				 		isMultiValue?DirContext.ADD_ATTRIBUTE:DirContext.REPLACE_ATTRIBUTE,
				 		new BasicAttribute(is_ja_new?attr_id+";lang-ja":attr_id, value)));
				
			} else {
				// そのまま
			}
		} else {
			if(value==null||value.trim().length()==0){
				// 旧値あり、新値なし
				_requests.add(new ModificationItem(
		 			DirContext.REMOVE_ATTRIBUTE,
		 			new BasicAttribute(is_ja_old?attr_id+";lang-ja":attr_id, old_value)));
			} else {
				// 変更
				// 旧値と新値が異なれば変更データとして加える
				if(!old_value.equals(value)){
					// Here a subtype switch always uses ADD, not REPLACE, for the new value.
					if(is_ja_old == is_ja_new && !isMultiValue){
					// 言語属性の変更なし、単数値属性のとき→replaceとする
						_requests.add(new ModificationItem(
						 		DirContext.REPLACE_ATTRIBUTE,
						 		new BasicAttribute(is_ja_new?attr_id+";lang-ja":attr_id, value)));
					} else {
					// 言語属性変更、または複数値属性 => 新規値を追加して旧値を削除
							_requests.add(new ModificationItem(
							 		DirContext.ADD_ATTRIBUTE,
							 		new BasicAttribute(is_ja_new?attr_id+";lang-ja":attr_id, value)));
							
							// Removing the old value afterwards leaves only the new one, under its
							// new subtype.
							_requests.add(new ModificationItem(
							 		DirContext.REMOVE_ATTRIBUTE,
							 		new BasicAttribute(is_ja_old?attr_id+";lang-ja":attr_id, old_value)));
					}
				} else {
					// Identical values produce no item and are only logged.
					Logger.trace("[NOACTION] " + (is_ja_new?attr_id+";lang-ja":attr_id)
							+ " = " + value);
				}
			}
		}
		
	}

}
