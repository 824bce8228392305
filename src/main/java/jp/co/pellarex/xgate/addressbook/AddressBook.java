/*
 * Keeps address-book entries in a Vector sorted by AddressComparator, with lookups beside it: id
 * to entry, nickname to id, a parallel Vector of kana, and a lowercase email cache. addEntry, used
 * by all three createEntry overloads that number ids from _idMax, inserts at the binary-search
 * position and then fills the tables; removeEntry undoes this and records the entry in
 * removedEntryArray for package code to read and clear. For display, setShowEntryRange and
 * setShowAllEntry set each entry's show flag and the shown count, using fourteen marker entries as
 * bounds, and getDisplayEntries returns the flagged entries.
 */
package jp.co.pellarex.xgate.addressbook;

import java.io.File;
import java.util.ArrayList;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateException;

/**
 * アドレス帳
 * 名前でソートされる
 * このクラス自身からファイルへのセーブ、ロードなどは行わない
 */
public class AddressBook {
  public static final String ID = "ID";
  public static final String NICKNAME = "NICKNAME";
  public static final String MAILADDRESS = "MAILADDRESS";
  public static final String ADDRESS = "ADDRESS";
  public static final String PHONE = "PHONE";
  public static final String KANA = "KANA";

  /**
   * Highest id seen, -1 while none, so the first createEntry on an empty book issues "0".
   */
  private int _idMax = -1;

  /**
   * Kept sorted by AddressComparator; getInsertPosition relies on that order.
   */
  private java.util.Vector _entrys;
  private java.util.Hashtable _entryTable;
  private java.util.Hashtable _nameTable;
  /**
   * Kana of each entry, inserted at the same index as the entry in _entrys.
   */
  private java.util.Vector _names;

  /**
   * Count of shown entries; -1 until getShowEntrySize or setShowEntry computes it.
   */
  private int _showEntrySize;

  /**
   * Marker index last passed to setShowEntryRange, or -1 once all entries are shown.
   */
  private int _displayRange = -1;
  private  AddressBookEntry[] _baseEntrys = new AddressBookEntry[ 14 ];
  private int _linkNo = -1;

  /**
   * Entries removed since the last clearRemovedEntryArray, in removal order.
   */
  private ArrayList removedEntryArray = new ArrayList();

  public AddressBook() {
    _entrys = new java.util.Vector();
    _entryTable = new java.util.Hashtable();
    _nameTable = new java.util.Hashtable();
    _names = new java.util.Vector();
    _showEntrySize = -1;

    // リンク階層のアドレスを作成
    createBaseEntry();
  }

  /**
   * Indexes 0 to 9 are katakana row heads; 10 marks Latin names, 11 digits, 12 entries with empty
   * kana, 13 the rest. setShowEntry handles "0", "-1" and empty kana specially and finds the
   * others by binary search, where AddressComparator puts katakana before Latin letters and
   * letters before digits.
   */
  private void createBaseEntry(){
    _baseEntrys[ 0 ] = new AddressBookEntry( "", "", "", "", "", "\u30A2" );//ア
    _baseEntrys[ 1 ] = new AddressBookEntry( "", "", "", "", "", "\u30AB" );//カ
    _baseEntrys[ 2 ] = new AddressBookEntry( "", "", "", "", "", "\u30B5" );//サ
    _baseEntrys[ 3 ] = new AddressBookEntry( "", "", "", "", "", "\u30BF" );//タ
    _baseEntrys[ 4 ] = new AddressBookEntry( "", "", "", "", "", "\u30CA" );//ナ
    _baseEntrys[ 5 ] = new AddressBookEntry( "", "", "", "", "", "\u30CF" );//ハ
    _baseEntrys[ 6 ] = new AddressBookEntry( "", "", "", "", "", "\u30DE" );//マ
    _baseEntrys[ 7 ] = new AddressBookEntry( "", "", "", "", "", "\u30E4" );//ヤ
    _baseEntrys[ 8 ] = new AddressBookEntry( "", "", "", "", "", "\u30E9" );//ラ
    _baseEntrys[ 9 ] = new AddressBookEntry( "", "", "", "", "", "\u30EF" );//ワ
    _baseEntrys[ 10 ] = new AddressBookEntry( "", "", "", "", "", "a" );
    _baseEntrys[ 11 ] = new AddressBookEntry( "", "", "", "", "", "0" );
    _baseEntrys[ 12 ] = new AddressBookEntry( "", "", "", "", "", "-1" );
    _baseEntrys[ 13 ] = new AddressBookEntry( "", "", "", "", "", "" ); // 上記以外
  }

  /**
   * エントリを登録する
   */
  public void addEntry( AddressBookEntry entry ) {
		
	// Drops any cached email lookup for this entry's address, so getEntryFromMailAddress rescans
	// the sorted list instead of returning an entry cached earlier for that address.
	removeCacheMap(entry);
	  
    insert( entry );
    // Both tables overwrite on a duplicate key: a second entry with an existing id or nickname
    // stays in _entrys, but the lookups then reach only the newest one.
    _entryTable.put( entry.getId(), entry );
    _nameTable.put( entry.getNickName(), entry.getId() );

    // Raising _idMax to the value getID() returns means that adding an entry with id 7 to an empty
    // book makes the next createEntry issue "8".
    int id = entry.getID();
    // IDの最大値を登録
    if( _idMax < id )_idMax = id;
  }

  /**
   * 新しくエントリの作成
   */
  public void createEntry( String nickName, String mailAddress,
                           String organizationUnit, String kana ) {
    // Incremented before use, and _idMax only grows, so created ids never repeat one already
    // issued or seen by addEntry, even after removals.
    _idMax ++;

    AddressBookEntry entry =
      new AddressBookEntry( String.valueOf( _idMax ), nickName, mailAddress,
                            organizationUnit, kana );
    addEntry( entry );
  }

  public void createEntry( String nickName, String mailAddress,
                           String address, String phone, String kana ) {
    _idMax ++;
    AddressBookEntry entry = new AddressBookEntry( String.valueOf( _idMax ),
      nickName, mailAddress, address, phone, kana );

    addEntry( entry );
  }

  public void createEntry( AddressBookEntry entry ){
    _idMax ++;
    // Overwrites any id the caller already set on the entry.
    entry.setId( String.valueOf( _idMax ) );
    addEntry( entry );
  }

  /**
   * ニックネームからエントリを取り出す
   */
  public AddressBookEntry getEntryFromNickName( String nickName ) {
      // 先頭と最後に"が付いていたらはずす
    // "x y"が来た時のため
      if( nickName.startsWith( "\"" ) && nickName.endsWith( "\"" ) ) {
        // Strips one pair of surrounding quotes, so the input "x y" with its quotes matches
        // nickname x y. A null nickName throws NullPointerException.
        nickName = nickName.substring( 1, nickName.length() - 1 );
      }

    if( _nameTable.containsKey( nickName ) ) {
      return( ( AddressBookEntry )
              _entryTable.get( _nameTable.get( nickName ) ) );
    } else {
      return( null );
    }
  }
  /**
   * Cache from lowercased address to entry, filled by successful lookups and pruned by addEntry
   * and removeEntry.
   */
  java.util.HashMap mapEMailToEntry = new java.util.HashMap();
  /**
   * メールアドレスからエントリを取り出す
   *
   * 該当するものが無い場合 null
   */
  public AddressBookEntry getEntryFromMailAddress( String mailaddress ) {
	  AddressBookEntry entry = (AddressBookEntry)mapEMailToEntry.get(mailaddress.toLowerCase());
	  if(entry != null) return entry;
	  
    // Misses are not cached, so an unknown address rescans every entry on each call; with several
    // entries sharing an address, the first in sort order is cached and returned.
    for( int n = 0; n < this.size(); n++ ) {
      entry = getEntry( n );

      if( entry.getMailAddress().equalsIgnoreCase( mailaddress ) ) {
    	  mapEMailToEntry.put(mailaddress.toLowerCase(), entry);
    	  return( entry );
      }
    }
    return( null );
  }

  /**
   * IDからエントリを取り出す
   */
  public AddressBookEntry getEntryFromId( String id ){
    // Hashtable rejects null keys, so a null id throws NullPointerException rather than returning
    // null.
    if( _entryTable.containsKey( id ) ) {
      return( ( AddressBookEntry )_entryTable.get( id ) );
    } else{
      return( null );
    }
  }

  /**
   * インデックス番目のエントリを取り出す
   */
  public AddressBookEntry getEntry( int index ) {
    // The index is a position in sorted order, not an id; out-of-range values throw
    // ArrayIndexOutOfBoundsException.
    return( ( AddressBookEntry )_entrys.get( index ) );
  }

  public int size(){
    if( _entrys == null ) return( 0 );
    return( _entrys.size() );
  }

  /**
   * すべてのエントリを配列にして取り出す
   */
  public AddressBookEntry[] getAll(){
    // A new array in sorted order: later adds or removals do not change it, though the entries
    // themselves are shared.
    AddressBookEntry[] entrys = new AddressBookEntry[ _entrys.size() ];
    _entrys.copyInto( entrys );
    return( entrys );
  }
  
  private void removeCacheMap(AddressBookEntry entry)
  {
	  mapEMailToEntry.remove(entry.getMailAddress().toLowerCase());
  }
  
  synchronized AddressBookEntry[] getRemovedEntryArray()
  {
	  AddressBookEntry[] array = new AddressBookEntry[removedEntryArray.size()];
	  removedEntryArray.toArray(array);
	  return array;
  }
  
  synchronized void clearRemovedEntryArray()
  {
	  removedEntryArray.clear();
  }

  /**
   * エントリを削除する
   * @throws XGateException
   */
  synchronized public boolean removeEntry( AddressBookEntry entry )
  	  throws XGateException {
	  
	// The cache key is dropped even when the entry is absent and the exception follows.
	removeCacheMap(entry);
    // Vector.contains and remove use equals, so an equal but distinct entry object also matches.
    if( _entrys.contains( entry ) ) {
      _entrys.remove( entry );
      _entryTable.remove( entry.getId() );
      _nameTable.remove( entry.getNickName() );
      if( !Text.isEmpty( entry.getKana() ) )
        _names.remove( entry.getKana() );
      removedEntryArray.add(entry);
      return( true );
    } else {
      // Absent entries fail with XGateException code 200, the same code removeEntry(String) uses
      // for an unknown id.
      throw( new XGateException( "", 200 ) );
    }
  }

  public boolean removeEntry( String id )
    throws XGateException{
    if( _entryTable.containsKey( id ) ) {
      AddressBookEntry entry =
        ( AddressBookEntry )_entryTable.get( id );
      return( removeEntry( entry ) );
    }

    throw( new XGateException( "", 200 ) );
  }

  public void removeAllEntry() throws XGateException{
    // Walks from the end so each removal leaves the indexes still to visit unchanged; every entry
    // also lands in removedEntryArray.
    for( int n = size() - 1; n >= 0; n-- ) {
    	AddressBookEntry entry = getEntry( n );
      removeEntry( entry );
    }
  }

  public boolean containsName( String nickName ){
    return( _nameTable.containsKey( nickName ) );
  }

  /**
   * 名前で挿入
   */
  public void insert( AddressBookEntry entry ) {
    String kana = entry.getKana();
    int pos = getInsertPosition( entry );
    // Putting kana and entry at the same pos keeps _names aligned with _entrys; insert alone skips
    // the id, nickname and email tables, which addEntry fills.
    _names.add( pos, kana );
    _entrys.add( pos, entry );
  }
  
  /**
   * インデックスを返す
   * 見つからない場合は -1
   */
  public int indexOf( AddressBookEntry entry ){
    return( _entrys.indexOf( entry ) );
  }

  /**
   * 名前で検索して挿入位置を返す
   */
  public int getInsertPosition( AddressBookEntry entry ) {
    // When an equal entry exists, binarySearch returns the index of one of the equals and the new
    // entry goes just before it.
    int pos = java.util.Collections.binarySearch( _entrys, entry,
                                                  new AddressComparator() );

    // A miss comes back as -(insertion point) - 1, so -3 becomes 2.
    if( pos < 0 ) pos = -1 -pos;
    return( pos );
  }

  /**
   * ニックネーム→メールアドレスに変換
   * @return nickName :検索されない
   *         メールアドレス :検索できた
   */
  public String replaceMailAddress( String nickName ) {
    AddressBookEntry entry = getEntryFromNickName( nickName );
    // Names not in the book pass through unchanged, so plain addresses survive.
    if( entry == null )return( nickName );
    return( entry.getMailAddress() );
  }

  /**
   * 宛先のニックネームをアドレス帳を使い、
   * メールアドレスに変換する
   */
  public void replaceMailAddress( SimpleMessage mail ) {
    // Each list is cloned before erasing so the loop still has the original names even if getTo
    // returns the message's own Vector.
    java.util.Vector list = ( java.util.Vector )mail.getTo().clone();
    // 一度消して
    mail.eraseTo();

    for( int i = 0; i < list.size(); i++ ) {
      mail.addTo( replaceMailAddress( ( String ) list.get( i ) ) );
    }

    list.removeAllElements();
    list = ( java.util.Vector )mail.getCc().clone();
    mail.eraseCc();
    for( int i = 0; i < list.size(); i++ ) {
      mail.addCc( replaceMailAddress( ( String ) list.get( i ) ) );
    }

    list.removeAllElements();
    list = ( java.util.Vector )mail.getBcc().clone();
    mail.eraseBcc();
    for( int i = 0; i < list.size(); i++ ) {
      mail.addBcc( replaceMailAddress( ( String ) list.get( i ) ) );
    }
  }

  /**
   * 名前なしを含んだ、リスト上のエントリの表示数
   */
  public int getShowEntrySize(){
    // Computed once; later adds or removals do not refresh it, only setShowEntry does.
    if( _showEntrySize < 0 ) _showEntrySize = size();
    return( _showEntrySize );
  }

  /**
   * getShowEntrySize のキャッシュをクリアして設定
   */
  public void setShowEntry( AddressBookEntry startEntry,
                            AddressBookEntry endEntry ){
    // Starts at the full size and drops by one for each hidden entry in the final loop: 10 entries
    // with startIndex 2 and endIndex 5 leave 4 shown.
    _showEntrySize = size();

    // A null startEntry or an empty kana skips every branch below, so 0 to size() - 1 shows all
    // entries.
    int startIndex = 0;
    int endIndex = size() - 1;
    String kana = "";

    // start は includeします
    // endはinclude しません
    if( startEntry != null ) kana = startEntry.getKana();

    // Digits run from the "0" marker's sort position to just before the first entry with empty
    // kana, or to the list end if there is none.
    if( "0".equals( kana ) ) {// 基本 数字
      startIndex = getInsertPosition( startEntry );

      for( int i = 0; i < size(); i ++ ) {
        AddressBookEntry entry = getEntry( i );

        if( Text.isEmpty( entry.getKana() ) ) {
          endIndex = indexOf( entry ) - 1;
          break;
        }
      }

    } else if( "-1".equals( kana ) ) {// 読みなしの部分

      // Entries without kana run from the first such entry to the list end; if none exists,
      // endIndex -1 hides everything.
      boolean bFind = false;
      for( int i = 0; i < size(); i ++ ) {
        AddressBookEntry entry = getEntry( i );

        if( Text.isEmpty( entry.getKana() ) ) {
          startIndex = indexOf( entry );
          bFind = true;
          break;
        }
      }

      if( bFind == false ) endIndex = -1;

    } else if( !Text.isEmpty( kana ) ) {// 基本のア行など

      // endEntry must be non-null here; an end marker with empty kana leaves the range open to the
      // list end.
      startIndex = getInsertPosition( startEntry );// include

      if( !Text.isEmpty( endEntry.getKana() ) ) {// !=""
        endIndex = getInsertPosition( endEntry ) - 1; // exclude
      }

    }

    for( int i = 0; i < size(); i ++ ) {
      AddressBookEntry entry = getEntry( i );

      if( i >= startIndex && i <= endIndex ) {
        entry.setShow( true );
      } else{
        entry.setShow( false );
        _showEntrySize --;
      }
    }
  }

  /**
   * リンクのはじめの文字の階層のエントリのみにする
   */
  public void setShowEntryRange( int start ){
    _displayRange = start;
    int end = start + 1;

    // The last marker has no successor, so start 13 pairs with itself and its empty kana shows
    // everything; start 1 shows entries from the カ marker's position to just before the サ marker.
    // Starts outside 0 to 13 throw ArrayIndexOutOfBoundsException.
    if( end >= _baseEntrys.length ) end = start;
    setShowEntry( _baseEntrys[ start ], _baseEntrys[ end ] );
    setLinkNo(start);
  }

  public void setShowAllEntry(){
    _displayRange = -1;
    setShowEntry( null, null );
  }

  public void setLinkNo( int i ){
    // Negative values, and getLinkNo before any set, select the last marker, 13.
    if( i < 0 ) _linkNo = _baseEntrys.length - 1;//13
    else _linkNo = i;
  }

  public int getLinkNo(){
    if( _linkNo < 0 ) _linkNo = _baseEntrys.length - 1;//13
    return( _linkNo );
  }

  /**
   * CSV形式の文字列の出力
   */
  public String toCSVString(){
    StringBuffer buf = new StringBuffer();
    AddressBookEntry entry;
    // One line per entry in sorted order, each ending in a newline; an empty book yields an empty
    // string.
    for( int i = 0; i < _entrys.size(); i++ ) {
      entry = ( AddressBookEntry )_entrys.get( i );
      buf.append( entry.toCSVString() + "\n" );
    }
    return( buf.toString() );
  }

  public void importData( String fileName )
    throws XGateException{
    if( Text.isEmpty( fileName ) ){
      throw( new XGateException( "", 0 ) );
    }

    File file = new File( fileName );
    if( !file.canRead() ) {
      throw( new XGateException( "", 0 ) );
    }
  }

  public class AddressComparator implements java.util.Comparator {

    public int compare( Object o1, Object o2 )
    {
      AddressBookEntry entry1 = ( AddressBookEntry )o1;
      AddressBookEntry entry2 = ( AddressBookEntry )o2;
      String name1 = "";
      String name2 = "";
      // Entries with kana sort before entries without, whatever their names.
      if( !entry2.hasKana() && entry1.hasKana() ) {
        return( -1 );
      } else if( !entry1.hasKana() && entry2.hasKana() ) {
        return( 1 );
      } else {// 共用
        name1 = entry1.getKana();
        name2 = entry2.getKana();
      }
      // kanaの文字列が無いか同じ場合はニックネームで比較
      if( ( Text.isEmpty( name1 ) &&
            Text.isEmpty( name2 ) )
          || name1.equalsIgnoreCase( name2 ) ) {
        name1 = entry1.getNickName();
        name2 = entry2.getNickName();
      }

      // アルファベットの大文字は小文字に変換
      if( !Text.isEmpty( name1 ) )
        name1 = name1.toLowerCase();
      if( !Text.isEmpty( name2 ) )
        name2 = name2.toLowerCase();

      int length;

      if( name1.length() > name2.length() ) length = name2.length();
      else length = name1.length();

      // Only the common prefix is compared character by character.
      for( int i = 0; i < length; i++ ) {

        // Characters in the same Unicode category compare by char code; across categories,
        // other-script letters come first, then modifier letters, then Latin letters, then dashes,
        // so "a" sorts before "0". Pairs outside this list, such as digit against space, move on
        // to the next character.
        int type1 = Character.getType( name1.charAt( i ) );
        int type2 = Character.getType( name2.charAt( i ) );
        java.lang.Character char1 = new java.lang.Character( name1.charAt( i ) );
        java.lang.Character char2 = new java.lang.Character( name2.charAt( i ) );

        // タイプが同じだったら文字コード比較
        if( type1 == type2 ) {
          if( char1.compareTo( char2 ) != 0 )return( char1.compareTo( char2 ) );
        }
        // タイプが違う場合は、優先する順番にリターンする
        else if( type1 == Character.OTHER_LETTER ) return( -1 );
        else if( type2 == Character.OTHER_LETTER ) return( 1 );
        else if( type1 == Character.MODIFIER_LETTER ) return( -1 );
        else if( type2 == Character.MODIFIER_LETTER ) return( 1 );
        else if( type1 == Character.LOWERCASE_LETTER || type1 == Character.
                 UPPERCASE_LETTER ) return( -1 );
        else if( type2 == Character.LOWERCASE_LETTER || type2 == Character.
                 UPPERCASE_LETTER ) return( 1 );
        else if( type1 == Character.DASH_PUNCTUATION ) return( -1 );
        else if( type2 == Character.DASH_PUNCTUATION ) return( 1 );
      }// end of for( int i =

      // With equal prefixes the shorter name comes first, "ab" before "abc", and equal lengths
      // give 0.
      if( name1.length() > name2.length() ) return( 1 );
      else if( name1.length() < name2.length() ) return( -1 );
      else return( 0 );
    }
  }

  public static void main( String[] args ){
    // Builds a sample book through createEntry, one entry with null kana; nothing is printed
    // because show() is not called.
    AddressBook book = new AddressBook();
    book.createEntry( "kumo", "kumo@mail.example", "", "", "kumo" );
    book.createEntry( "test", "test@test", "", "", "test" );
    book.createEntry( "hoge", "hoge", "", "", "hoge" );
    book.createEntry( "くも", "test", "", "", "くもー" );
    book.createEntry( "aaa", "aaa", "", "", "aaa" );
    book.createEntry( "a", "a", "", "", "a" );
    book.createEntry( "", "nickname@test", "", "", "a" );
    book.createEntry( "ae", "a", "", "", null );
    book.createEntry( "クモイ", "hoge", "", "", "くも-い" );
    book.createEntry( "くもい", "a", "", "", "くもい" );
    book.createEntry( "0", "0", "", "", "0" );
    book.createEntry( "00", "00", "", "", "00" );
    book.createEntry( "10", "10", "", "", "10" );
    book.createEntry( "1", "1", "", "", "1" );
  }

  public void show() {
    for( int i = 0; i < size(); i++ ) {
      AddressBookEntry entry = getEntry( i );
        System.out.println( entry.getNickName() + "  " +
                            entry.getMailAddress() );
    }
  }

  public int getDisplayRange(){
    return( _displayRange );
  }

  public AddressBookEntry[] getDisplayEntries() {
    // Shown entries in sorted order, as flagged by the last setShowEntry call.
    ArrayList list = new ArrayList();
    for( int i = 0; i < size(); i++ ) {
      AddressBookEntry entry = getEntry( i );
      if( entry.isShow() )list.add( entry );
    }
    AddressBookEntry[] result = new AddressBookEntry[ list.size() ];
    for( int i = 0; i < list.size(); i++ ) {
      result[ i ] = ( AddressBookEntry )list.get( i );
    }
    return( result );
  }


}
