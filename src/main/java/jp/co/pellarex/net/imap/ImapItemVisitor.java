/*
 * Empty visit overloads for subclasses to override. Java picks the overload by the static type of
 * the argument, so ImapItem.accept, which passes this as an ImapItem, reaches visit(ImapItem).
 */
package jp.co.pellarex.net.imap;

public class ImapItemVisitor {
	public void visit(ImapItem item) {}
	public void visit(Response_data item){}
	public void visit(Capability_data item){}
	public void visit(Mailbox_list item) {}
	public void visit(Search_list item) {}
	public void visit(Namespace_response item) {}
	public void visit(Status_list item) {}
	public void visit(Mailbox_data item) {}
	public void visit(Quota_resource item) {}
	public void visit(Acl_data item) {}
}
