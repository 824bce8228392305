package jp.co.pellarex.xgate;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;

import jp.co.pellarex.net.ldap.LdapAttributeTable;

/**
 * LDAPから取得した属性情報を保持します。
 *
 */
public class LdapAttributes {
    /** 論理名マップテーブル */
    LdapAttributeTable mapTable;

    /** 取得した属性 */
    Attributes attributes;

    /**
     * 論理名から属性を取得します。
     *
     * @param alias 論理名
     * @return 属性値(論理名に対応する属性名があらかじめ設定されている場合) 見つからない場合 null
     */
    public String getAttributeFromMapName(String alias) {
        // The map table must be set first; this lookup runs outside the catch in getAttribute, so
        // a null table throws instead of returning null.
        return getAttribute(mapTable.get(alias));
    }

    /**
     * 属性名から属性値を取得します。
     *
     * @param key 属性名
     * @return 見つかった場合属性値、見つからない場合null。
     */
    public String getAttribute(String key) {
        // Any failure, such as an absent attribute, a null attribute set or a non-String value,
        // gives null. Only one value is returned; getAttributes returns them all.
        try {
            return (String)attributes.get(key).get();
        } catch (Exception e) {
            // do nothing.
        }
        return null;
    }

    /**
     * 論理名から属性を取得します。
     *
     * @param alias 論理名
     * @return 属性値(論理名に対応する属性名があらかじめ設定されている場合) 見つからない場合 null
     */
    public String[] getAttributesFromMapName(String alias) {
        return getAttributes(mapTable.get(alias));
    }

    /**
     * 属性名から属性値を取得します。
     *
     * @param key 属性名
     * @return 属性値
     */
    public String[] getAttributes(String key) {
        // Returns null, never an empty array, when the attribute is absent or none of its values
        // is a String.
        String values[] = null;

        try {
            String value;
            Vector vec = new Vector();

            // 属性取得.
            NamingEnumeration enumvalue = attributes.get(key).getAll();
            while(enumvalue.hasMore()) {
                try {
                    // A value that is not a String is skipped on its own. An exception from
                    // hasMore reaches the outer catch instead and discards every value collected
                    // so far.
                    value = (String)enumvalue.next();
                    vec.addElement(value);
                } catch (Exception e){
                    // 取得できない値は読み飛ばす.
                }
            }

            // 取得した属性を Stringの配列に格納.
            if (vec.size() > 0) {
                values = new String[vec.size()];
                vec.copyInto(values);
            }
        } catch (Exception e) {
            // do nothing
        }

        return values;
    }

    /**
     * 属性名マップテーブルを設定します。
     *
     * @param mapTable 設定するマップテーブル
     */
    public void setMapTable(LdapAttributeTable mapTable) {
        this.mapTable = mapTable;
    }

    /**
     * LDAPから取得した属性をセットします。
     *
     * @param attrs 設定する属性
     */
    public void setAttributes(Attributes attrs) {
        attributes = attrs;
    }

    /**
     * 指定された論理名から属性名を取得.
     *
     * @param name 論理名
     * @return 指定された論理名に相当する属性名
     */
    public String getAttributeName(String name) {
        return mapTable.get(name);
    }

    /**
     * 設定されている属性マップを返します。
     *
     * @return 設定されている属性マップ
     */
    public LdapAttributeTable getMapTable() {
        return mapTable;
    }
}
