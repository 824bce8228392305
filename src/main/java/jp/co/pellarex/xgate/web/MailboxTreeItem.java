/*
 * Holds one node of the mailbox tree. The node keeps the server's MailboxAttribute, or only a name
 * and delimiter for placeholder parents, plus the name split into path segments and open/selected
 * display flags. Parent name, full path, leaf name and display name are all derived from those
 * segments. Children are sorted with a comparator that puts placeholders, inbox, trash and outbox
 * ahead of other names. Static methods convert mailbox names to and from Base64, with +, = and
 * space swapped for escape tokens. The trash and outbox names and the display labels are static,
 * so one setting applies to every node.
 */
package jp.co.pellarex.xgate.web;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.net.imap.MailboxAttribute;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/**
 * フォルダ情報を格納するクラス
 */
public class MailboxTreeItem extends TreeItem implements Comparable
{

	/**
	 * Null for placeholder nodes built with the no-argument constructor. The comparator relies on
	 * this to sort them first.
	 */
	private MailboxAttribute _ma;
	private String _name;
	private String _delim;
	/**
	 * Path segments. For a placeholder this stays null until setBox or setSplitPath runs.
	 */
	private String[] _spath;
	private boolean _isSelect;
	private boolean _isOpen;
		
	private static String _inboxDisplayName;
	private static String _trashDisplayName;
	private static String _outboxDisplayName;
	
	/**
	 * Compared exactly, case-sensitively, with full names in the comparator and in getDisplayName.
	 * While unset they match no node.
	 */
	private static String _trashName;
	private static String _outboxName;

	public MailboxTreeItem()
	{
		_ma = null;
		_name = null;
		_delim = null;
		_isSelect = false;
		_isOpen = false;
	}
	
	public MailboxTreeItem(MailboxAttribute ma)
	{
		_ma = ma;
		_name = _ma.getName();
		_delim = _ma.getDelimitter();
		_spath = _ma.splitPath();
		_isSelect = false;
		_isOpen = false;
	}

	public void setBox(String name, String delim){
		_name = name;
		_delim = delim;
		setSplitPath(_name, _delim);
	}

	public String getName()
	{
		return _name;
	}
	
	public void setName(String name){_name = name;}
	
	public String getDelimitter()
	{
		return _delim;
	}
	
	public void setDelimitter(String strDelim)
	{
		_delim = strDelim;
	}

	public String[] splitPath()
	{
		return _spath;
	}
	
	public void setSplitPath(String name, String delim){
		
		Vector items = new Vector();
		
		// StringTokenizer drops empty segments, so "a..b" with "." gives a, b.
		for(StringTokenizer st = new StringTokenizer(name, delim); st.hasMoreTokens();){
			items.addElement(st.nextToken());}
		String[] result = new String[items.size()];
		items.copyInto(result);
		
		_spath = result;
	}
	
	public MailboxAttribute getValue()
	{
		return _ma; 
	}
		
	/** 親フォルダ名を返す */
	public String getParent()
	{
		// Joins every segment except the last with the delimiter. Example: a, b, c with "." gives
		// "a.b"; a single segment gives "".
		if((_spath != null) && (_spath.length != 0))
		{
			StringBuffer sb = new StringBuffer( (_spath.length>1) ? _spath[0] : "");
			for(int n=1; n<_spath.length-1; n++)
			{
				sb.append( new StringBuffer(""+_delim).append(_spath[n]).toString() );
			}
		
			return sb.toString();
		}
		
		return "";
	}
	
	/** 現在のフォルダのフルパス名を返す */
	public String getFullPathName()
	{
		if((_spath != null) && (_spath.length != 0))
		{
			String result = new String();
			for(int n=0; n<_spath.length; n++)
			{
				result = new StringBuffer(result).append(_spath[n]).toString();
				if(n != _spath.length-1)
				{
					result = new StringBuffer(result).append(_delim).toString();
				}
			}
			return result;
		}
		return "";
	}

	/** 現在のフォルダ名を返す */
	public String getFileName()
	{
		if((_spath != null) && (_spath.length != 0))
		{
			return _spath[ _spath.length-1 ];
		}
		return "";
	}
	
	/** 現在のフォルダの階層レベルを返す */
	public int getLevel()
	{
		return _spath.length;
	}
	
	public int compareTo(Object o)
	{
		MailboxTreeItem om = (MailboxTreeItem)o;
		return getName().compareTo(om.getName());
	}
	
	
	public static String decode(String source)
	{
		String[][] decode_tags =
		{
			{ "|2B|", "+" },
			{ "|3D|", "=" },
			{ "|20|", " " },
		};

		// Turns the escape tokens back into +, = and space, then Base64-decodes the result as
		// UTF-8. If decoding throws, the token-replaced string is returned unchanged.
		String data = Text.replaceString(source, decode_tags);
		try { return new String(Base64.decodeLine(data), "UTF8"); }
		catch (Exception e) { return data; }
	}
	
	public static String encode(String source)
	{
		String[][] encode_tags =
		{
			{ "+", "|2B|" },
			{ "=", "|3D|" },
			{ " ", "|20|" },
		};

		String data = null;
		try { data = Base64.encode(source.getBytes("UTF8")); }
		catch (Exception e) { data = source; }

		// Example: if Base64 yields "YQ==", the result is "YQ|3D||3D|".
		return Text.replaceString(data, encode_tags);
	}
	
	public boolean isSelect() {return _isSelect;}
	public boolean isOpen() {return _isOpen;}
	public void select(){ _isSelect=true;}
	public void open(){ _isOpen=true;}
	public void unSelect(){ _isSelect=false;}
	public void close(){ _isOpen=false;}
	
	/**
	 * MailboxTreeItemの子要素をSortする
	 */
	public void sortChildren(){
		LinkedList children = getChildrenItems();
		Collections.sort(children,new MailboxComparator());
	}

	/**
	 * フォルダのソート用Comparatorです *
	 */
	public class MailboxComparator implements Comparator
	{
		/**
		 * Order: nodes without an attribute first, then inbox in any case, then trash, then
		 * outbox. Remaining names are compared lowercased, character by character.
		 */
		public int compare(Object o1,Object o2){
			
			MailboxTreeItem box1 = (MailboxTreeItem)o1;
			MailboxTreeItem box2 = (MailboxTreeItem)o2;
			
			//MailboxAttributeがnullの要素は先頭
			if(box1.getValue() == null){return -1;}
			if(box2.getValue() == null){return 1;}
			
			String name1 = box1.getName().toLowerCase();
			String name2 = box2.getName().toLowerCase();
			
			//INBOXは常に先頭
			if (name1.equals("inbox")) return -1;
			if (name2.equals("inbox")) return 1;

			//ゴミ箱が2番め
			if (box1.getName().equals(_trashName)) return -1;
			if (box2.getName().equals(_trashName)) return 1;
			//送信箱が3番め
			if (box1.getName().equals(_outboxName)) return -1;
			if (box2.getName().equals(_outboxName)) return 1;
			
			//フォルダ名純ソート(文字種別による優先ソートロジック)
			int len = 0;
			if(name1.length() > name2.length()){len = name2.length();}
			else{len = name1.length();}

			for(int i=0; i<len; i++){
				int type1 = Character.getType(name1.charAt(i));
				int type2 = Character.getType(name2.charAt(i));

				Character char1 = new Character(name1.charAt(i));
				Character char2 = new Character(name2.charAt(i));
				//文字種別が異なる場合は種別で順序を決める
				if(type1 == type2){
					if(char1.compareTo(char2) !=0) return char1.compareTo(char2);
				}else{
					if(type1 == Character.OTHER_LETTER ) return 1;
					if(type2 == Character.OTHER_LETTER ) return -1;
					if(type1 == Character.MODIFIER_LETTER) return 1;
					if(type2 == Character.MODIFIER_LETTER) return -1;
					if(type1 == Character.LOWERCASE_LETTER) return 1;
					if(type2 == Character.LOWERCASE_LETTER) return -1;
					if(type1 == Character.DASH_PUNCTUATION) return 1;
					if(type2 == Character.DASH_PUNCTUATION) return -1;					
				}
			}

			//フォルダ名が長いほど先
			if(name1.length() > name2.length()) return -1;
			if(name1.length() < name2.length()) return 1;
						
			return 0;
		}
	}
	
	/**
	 * フォルダ表示用の名前を取得
	 */
	public String getDisplayName()
	{
		// Inbox matches case-insensitively; trash and outbox match exactly. Any other node shows
		// its last path segment.
		if(getName().equalsIgnoreCase("inbox") ) {
			return getInboxDisplayName();
		}
		if(getName().equals(_trashName)) {
			return getTrashDisplayName();
		}
		if(getName().equals(_outboxName)) {
			return getOutboxDisplayName();
		}
		
		return getFileName();
	}
	
	public static void setTrashName(String name) { _trashName=name; }
	public static void setOutboxName(String name){ _outboxName=name; }
	public static void setInboxDisplayName(String name) { _inboxDisplayName=name; }
	public static void setTrashDisplayName(String name) { _trashDisplayName=name; }
	private static String getInboxDisplayName() { return _inboxDisplayName; }
	private static String getTrashDisplayName() { return _trashDisplayName; }
	private static String getOutboxDisplayName() { return _outboxDisplayName; }

	public static void setOutboxDisplayName(String name) { _outboxDisplayName=name; }
	
	//
	//自分自身の親フォルダ名を返す
	//
	public String getParentName()
	{
		// Unlike getParent, this keeps a leading delimiter when the name starts with one. It
		// returns null for a one-segment path, which MailboxTree reads as a top-level box.
		String strParentName = new String();

		
		if(getName().startsWith(getDelimitter()))
		{
			strParentName = getDelimitter(); 
		}
		
		String[] path = splitPath();
		
		if ( path.length == 0 )
		{
			Logger.info("********["+getValue().getName() + "]****");
		}
		strParentName = strParentName + path[0];
		int size = path.length;

		//cut of myself 
		if(size <= 1)
		{
			return null;
		}
		else if(size>2)
		{
			for (int i=1; i<size-1; i++)
			{
				strParentName = strParentName+ getDelimitter() + path[i];
			}
		}
		
		return strParentName;
	}

	
	
}
