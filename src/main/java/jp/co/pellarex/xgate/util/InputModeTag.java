/*
 * Writes an input-mode attribute into the page when a custom tag ends, choosing the attribute's
 * form from the carrier that CarrierCheckBean detects for the current request. For DOCOMO, au or
 * imode it prints an istyle attribute, and for jphone it prints a mode attribute. Any other
 * carrier, or a mode outside the five listed in setMode, prints nothing.
 */
package jp.co.pellarex.xgate.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag that writes the input mode attribute of an &lt;input&gt; tag for the carrier.
 */
public class InputModeTag extends TagSupport {
    private String  mode = "";

    public InputModeTag() {
    }

    public int doEndTag() {
	try {
            CarrierCheckBean checker = new CarrierCheckBean();
            // The check has to run on the request before getCarrier returns the detected type.
            checker.check((javax.servlet.http.HttpServletRequest)
                          pageContext.getRequest());
            String type = checker.getCarrier();

            if (type.equalsIgnoreCase("DOCOMO")
                || type.equalsIgnoreCase("au")
                || type.equalsIgnoreCase("imode") ) {
                String s = null;
                // hiragana and katakana both map to istyle "1", so these carriers get the same
                // attribute for either mode.
                if (mode.equalsIgnoreCase("hiragana"))
                    s = "istyle=\"1\"";
                else if (mode.equalsIgnoreCase("katakana"))
                    s = "istyle=\"1\"";
                else if (mode.equalsIgnoreCase("hankakukana"))
                    s = "istyle=\"2\"";
                else if (mode.equalsIgnoreCase("alphabet"))
                    s = "istyle=\"3\"";
                else if (mode.equalsIgnoreCase("numeric"))
                    s = "istyle=\"4\"";
                if (s != null)
                    pageContext.getOut().print(s);
            } else if (type.equalsIgnoreCase("jphone")) {
                String s = null;
                // The mode text is echoed as the tag received it, so its case is kept: "Hiragana"
                // prints mode="Hiragana". The chain only limits which names are written.
                if (mode.equalsIgnoreCase("hiragana"))
                    s = new StringBuffer("mode=\"").append(mode).append("\"").toString();
                else if (mode.equalsIgnoreCase("katakana"))
                    s = new StringBuffer("mode=\"").append(mode).append("\"").toString();
                else if (mode.equalsIgnoreCase("hankakukana"))
                    s = new StringBuffer("mode=\"").append(mode).append("\"").toString();
                else if (mode.equalsIgnoreCase("alphabet"))
                    s = new StringBuffer("mode=\"").append(mode).append("\"").toString();
                else if (mode.equalsIgnoreCase("numeric"))
                    s = new StringBuffer("mode=\"").append(mode).append("\"").toString();
                if (s != null)
                    pageContext.getOut().print(s);
            } else if (type.equalsIgnoreCase("hdml")) {
            }
	} catch (IOException e) {}

	// IOException from the writer is ignored, and the rest of the page is always evaluated.
	return EVAL_PAGE;
    }

    /**
     * Sets the input mode.
     * <br>Values:
     * <ul>
     *   <li> hiragana
     *   <li> katakana
     *   <li> hankakukana
     *   <li> alphabet
     *   <li> numeric
     * </ul>
     */
    public void setMode(String mode) {
        this.mode = mode;
    }
}
