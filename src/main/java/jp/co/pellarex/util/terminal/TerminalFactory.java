/*
 * Builds an ordered list of TerminalParser rules, from a rule file or the built-in defaults, and
 * uses it to classify requests. createInstance asks each parser in order; the first non-null
 * BaseTerminal has parseMore applied and is returned, so list order is priority. The other methods
 * look parsers up by position or by number, or return a filtered array.
 */
package jp.co.pellarex.util.terminal;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.util.ItemReader;

/**
 * TerminalParserのファクトリクラス
 * 
 */
public class TerminalFactory {

    /**
     * Holds TerminalParser objects in the order they are tried.
     */
    private Vector _parsers;

    public TerminalFactory() {
        _parsers = new Vector();
    }

    /**
     * Items are read with ItemReader split on ":", and only those that isValid accepts are kept. A
     * null or empty name, or a file with no valid item, falls back to every DefaultTerminalParser
     * row; a read failure propagates as IOException.
     */
    public TerminalFactory(final String filename) throws IOException {
        this();
        if (filename != null && filename.length() > 0) {
            ItemReader reader = new ItemReader(filename);
            Hashtable item;
            while ((item = reader.readItem(":")) != null) {
                TerminalParser parser = new TerminalParser(item);
                if (parser.isValid())
                    _parsers.add(parser);
            }
        }
        if (_parsers.size() == 0) {
            for (int cnt = 0; cnt < DefaultTerminalParser.size(); cnt++) {
                _parsers.add(DefaultTerminalParser.createInstance(cnt));
            }
        }
    }
    
    /**
     * Returns null when no parser matches the request.
     */
    public BaseTerminal createInstance(HttpServletRequest req) {
        for (int cnt = 0; cnt < _parsers.size(); cnt++) {
            TerminalParser parser = (TerminalParser)_parsers.elementAt(cnt);
            BaseTerminal term = parser.parse(req);
            if (term != null) {
                // 追加情報の取得
                term.parseMore(req);
                return term;
            }
        }
        return null;
    }

    public int size() {
        return _parsers.size();
    }

    public TerminalParser getAt(int index) {
        if (index < size()) {
            return (TerminalParser)_parsers.elementAt(index);
        }
        // An index at or past size() gives null instead of an exception.
        return null;
    }

    public TerminalParser find(int number) {
        if (size() == 0)
            return null;

        // Builds text such as "number:2"; a parser matches only when its toString equals that
        // text, ignoring case.
        String item = new StringBuffer("number:").append(Integer.toString(number)).toString();
        for (int cnt = 0; cnt < size(); cnt++) {
            TerminalParser parser =(TerminalParser)_parsers.elementAt(cnt);
            if (item.equalsIgnoreCase(parser.toString())) {
                return parser;
            }
        }
        return null;
    }

    public TerminalParser[] getAllParsers() {
        // Two passes use the same filter, one to size the array and one to fill it. Both leave out
        // ASTEL, HDML and WML_NOKIA parsers and keep list order.
        int size = 0;
        for (int cnt = 0; cnt < size(); cnt++) {
            if (BaseTerminal.ASTEL != getAt(cnt).getType()
                    && BaseTerminal.HDML != getAt(cnt).getType()
        			&& BaseTerminal.WML_NOKIA != getAt(cnt).getType()) {
                size++;
            }
        }

        TerminalParser[] result = new TerminalParser[size];
        int r = 0;
        for (int cnt = 0; cnt < size(); cnt++) {
            if (BaseTerminal.ASTEL != getAt(cnt).getType()
                    && BaseTerminal.HDML != getAt(cnt).getType()
        			&& BaseTerminal.WML_NOKIA != getAt(cnt).getType()) {
                result[r++] = getAt(cnt);
            }
        }
        return result;
    }

    public static void main(final String[] args) {
        // Without arguments the program exits with status 1; otherwise it prints the parser count
        // and each parser's toStringAll.
        if (args == null || args.length == 0) {
            System.out.println("parameter error.");
            System.exit(1);
        }
        TerminalFactory _factory;
        try {
            _factory = new TerminalFactory(args[0]);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        System.out.println(new StringBuffer("size:").append(Integer.toString(_factory.size()))
                    .toString());
        for (int cnt = 0; cnt < _factory.size(); cnt++) {
            System.out.println(_factory.getAt(cnt).toStringAll());
        }
        System.exit(0);
    }
}
