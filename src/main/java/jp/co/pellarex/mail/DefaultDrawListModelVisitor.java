/*
 * Adds each non-text simple part at nesting level 1 or lower to a Swing list model; text parts and
 * deeper parts are skipped.
 */
package jp.co.pellarex.mail;

import javax.swing.DefaultListModel;

public class DefaultDrawListModelVisitor extends MessageVisitor {
	private DefaultListModel model;
	
	public DefaultDrawListModelVisitor(DefaultListModel lm) {
		model = lm;
	}
	
	public void visit(SimpleContent message,int level) {
		if (level > 1)
			return;
			
		if (message.isTextPart())
			return;

		model.addElement(message);
	}	
}
