/*
 * Groups the options for drawing a message: colours for text, boundaries, binary marks and
 * headers, lists of headers to hide, show or fold, and an icon for each attachment kind.
 */
package jp.co.pellarex.mail;

import java.awt.Color;
import java.util.Vector;

import javax.swing.Icon;

public class MessageDrawHint {
	Color	m_colDefault;
	Color	m_colBoundary;
	Color	m_colBinaryMark;
	Color	m_colHeader;
	Color	m_colHeaderBody;
	
	boolean m_bHideAllHeader;
	boolean m_bAddBlankLineIfHideAllHeader;
	boolean m_bEnableHideHeaders;
	Vector	m_strHideHeaders;
	Vector	m_strShowHeaders;
	Vector  m_strFoldingHeaders;
	
	Icon	m_idBinHexIcon;
	Icon	m_idUucodeIcon;
	Icon	m_idMessageIcon;
	Icon	m_idHtmlIcon;
	Icon	m_idSMIMEKeyIcon;
	Icon	m_idDefaultIcon;
	
	
	void setDefaultFoldingHeader() {
	}
}
