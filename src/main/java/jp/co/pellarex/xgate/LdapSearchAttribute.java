/*
 * Reads the list of search-name and attribute-name pairs from the configuration when the object is
 * constructed. Keys are looked up by index up to a configured count, and incomplete pairs are
 * dropped. Only the number of kept pairs is exposed.
 */
package jp.co.pellarex.xgate;

import java.util.Vector;

import jp.co.pellarex.mime.HeaderTextDecoder;
import jp.co.pellarex.util.Text;

/**
 * LDAP検索に使用する属性の設定を保持します。
 *
 */
public class LdapSearchAttribute {
    private HeaderTextDecoder _decoder = new HeaderTextDecoder();

    private Vector _values = new Vector();

    /**
     * コンストラクタ
     *
     * @param prop コンフィグ情報
     */
    public LdapSearchAttribute(XGateConfig prop) {
        load(prop);
    }

    /**
     * ロードする
     * @param prop LDAP属性のマップが含まれたConfig
     */
    private void load(XGateConfig prop) {
        // The count comes from "ldap_search_attr_cnt", with 4 passed as the fallback; indices 0 to
        // count-1 are read.
        int attrCnt = prop.getInteger("ldap_search_attr_cnt", 4);
        for (int i=0; i<attrCnt; i++) {
            // The display name goes through the header decoder, but the attribute name is used as
            // read.
            String searchName = _decoder.decode(prop.get("ldap_search_name", String.valueOf(i)));
            String searchAttr = prop.get("ldap_search_attr", String.valueOf(i));
            // A pair whose name or attribute is empty is skipped, so size() can be smaller than
            // the configured count, for example 3 with one blank slot out of 4.
            if (Text.isEmpty(searchName) || Text.isEmpty(searchAttr)) {
                continue;
            }
            LdapSearchValue value = new LdapSearchValue(searchName, searchAttr);
            _values.addElement(value);
        }
    }

    /**
     * 設定されている検索属性の数を返します。
     * @return 検索属性の数
     */
    public int size() {
        return _values.size();
    }

    /**
     * 検索名と属性名の組を保持します。
     *
     */
    private class LdapSearchValue {
        String _name;
        String _attr;

        public LdapSearchValue(String name, String attr) {
            _name = name;
            _attr = attr;
            // Each kept pair is echoed to standard output when it is created.
            System.out.println("ATTR : " + _attr);
            System.out.println("NAME : " + _name);
        }

        /**
         * @param name The name to set.
         */
        public void setName(String name) {
            _name = name;
        }

        /**
         * @param attr The attr to set.
         */
        public void setAttr(String attr) {
            _attr = attr;
        }

        public String getName() {
            return _name;
        }

        public String getAttr() {
            return _attr;
        }
    }
}
