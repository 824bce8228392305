/*
 * Builds a mailbox hierarchy from a flat list of MailboxAttribute entries and marks which nodes
 * are open or selected for display. parse registers every box by name, then createTree places each
 * one under its parent. A parent the list does not contain gets a name-only placeholder node, and
 * createTree attaches that placeholder first by recursion. setMailboxStatus splits the decoded
 * focus box name and the root name into path segments, and setStatus walks the tree to set each
 * node's flags. reset empties the tree so parse can run again.
 */
package jp.co.pellarex.xgate.web;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.pellarex.net.imap.MailboxAttribute;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateContext;

public class MailboxTree
{

	
	/**
	 * Fixed top node named "ROOT". clear never deletes it, and every node whose parent name
	 * resolves to ROOT hangs here.
	 */
	private MailboxTreeItem _rootBox;
	/**
	 * Maps a full mailbox name to its node, including placeholder parents. Used for parent lookup
	 * and by getMailBox.
	 */
	private Hashtable _hTreeFromName=new Hashtable();	
	/**
	 * Nodes already attached to the tree. createTree uses it to skip items placed earlier and to
	 * tell whether a parent can take children yet.
	 */
	private LinkedList _listContains=new LinkedList();
	
	static final String _rootName="ROOT";
	
	public MailboxTree()
	{
		_rootBox=new MailboxTreeItem();	
		_rootBox.setName("ROOT");		
	}
	
	public void parse(MailboxAttribute[] boxes)
	{		
		//階層構造を作成		
		_listContains.add(_rootBox);
		
		ArrayList trees = new ArrayList();
		for(int i=0; i<boxes.length; i++)
		{
			MailboxAttribute ma = boxes[i];
			MailboxTreeItem treeBox = new MailboxTreeItem(ma);
			_hTreeFromName.put(treeBox.getName(), treeBox);
			trees.add(treeBox);
		}
		
		// Every box is registered before any linking. A parent that appears after its child in the
		// list is then found by name and not duplicated as a placeholder.
		for(int i=0; i<trees.size(); i++)
		{
			createTree((MailboxTreeItem)trees.get(i));
		}
	}
		
	public MailboxTreeItem getRoot()
	{
		return _rootBox;
	}

	private String getParentName(MailboxTreeItem item)
	{
		String result = item.getParentName();
		if (result==null) return _rootName;
		
		return result;
	}

	private boolean contains(MailboxTreeItem treeBox)
	{
		if (_listContains.contains(treeBox)) return true;
		return false;
	}
	
	private void createTree(MailboxTreeItem item)
	{
		if(contains(item)) { return; }

		// Example: for a box whose path splits into a, b, c with delimiter ".", getParentName
		// gives "a.b". A one-segment name gives null, which maps to ROOT.
		String parentName = getParentName(item);
		MailboxTreeItem parent;
	
		//parentNameがROOTであればルート要素を設定
		if(parentName.equals(_rootName))
		{
			parent = _rootBox;
		}
		else if(!_hTreeFromName.containsKey(parentName))
		{//parentNameが登録されていない場合
			//ボックスにフォルダ名だけを設定して作成 
			parent = new MailboxTreeItem();
			parent.setBox(parentName, item.getDelimitter());
			_hTreeFromName.put(parent.getName(), parent);
		} else {
			parent =(MailboxTreeItem)_hTreeFromName.get(parentName);
		}
		
		// If the parent is not attached yet, it is placed first, recursing up to a listed ancestor
		// or ROOT. The item is then retried and finds its parent attached.
		if(contains(parent))
		{
			parent.insertItem(item);
			_listContains.add(item);
		}else
		{
			createTree(parent);
			createTree(item);
		}

	}

	private void clear()
	{
		//ツリーをクリア
		LinkedList childrenList = _rootBox.getChildrenItems();
		int size = childrenList.size();
		
		// Calls deleteItem(true) on the list's last element once for each child counted at the
		// start.
		for(int i=0; i<size; i++)
		{
			MailboxTreeItem treeBox = (MailboxTreeItem)childrenList.getLast();
			treeBox.deleteItem(true);		 
		}
		_hTreeFromName.clear();
		_listContains.clear();
	}
	
	public void reset()
	{
		clear();
	}

	public MailboxTreeItem getMailBox(String name)
	{
		return (MailboxTreeItem)_hTreeFromName.get(name);
	}

	public void setMailboxStatus(XGateContext xgContext, String root, String mailboxName, String delim)
	{	
		if(!_rootBox.hasMoreChildren()){	
			return;
		}
		
		MailboxTreeItem selectBox = Text.isEmpty(root) ? _rootBox : getMailBox(root);
		// A caller-supplied delimiter wins, and otherwise the selected box's delimiter is used.
		// With neither, the empty delimiter set makes StringTokenizer return the whole name as one
		// token.
		if( Text.isEmpty(delim) && selectBox!=null && !Text.isEmpty(selectBox.getDelimitter()) ) delim = selectBox.getDelimitter();
		if (delim==null) delim = "";
		
		//エンコードされたメールボックス名をデコードして取得
		String path = MailboxTreeItem.decode(mailboxName.substring(0));		

		Vector vec = new Vector();
				
		for(StringTokenizer tokenPath = new StringTokenizer(path, delim); tokenPath.hasMoreTokens();)
		{
			vec.addElement(tokenPath.nextToken());}
		String[] focus = new String[vec.size()];
		vec.copyInto(focus);
		vec.clear();

		if (selectBox!=null)
		{
			if (selectBox.getDelimitter()!=null && root!=null)
			{
				for (StringTokenizer token = new StringTokenizer(root, selectBox.getDelimitter()); token.hasMoreTokens();)
					vec.addElement(token.nextToken());
			}
		}
		
		// select stays empty when root names no known box.
		String[] select = new String[vec.size()];
		vec.copyInto(select);
		
		setStatus(_rootBox, focus, select, delim);	

	}
	


	/**
	 * Depth-first pass that resets each child's flags and then sets them from two
	 * segment-by-segment comparisons. A path segment equal to "inbox" matches case-insensitively;
	 * all others must match exactly.
	 */
	private void setStatus(MailboxTreeItem tree, String[] openBoxPath, String[] selectBoxPath, String delim)
	{
		
		LinkedList list = tree.getChildrenItems();

		for(int i=0; i<list.size(); i++){
			MailboxTreeItem child = (MailboxTreeItem)list.get(i);
			String[] childPath = child.splitPath();

			//各フォルダのステータスを初期化
			child.unSelect();
			child.close();
						
			for(int j=0; j<childPath.length; j++)
			{
				if(openBoxPath.length -1 < j) { break; }

				if(("inbox".equalsIgnoreCase(openBoxPath[j]) && !childPath[j].equalsIgnoreCase(openBoxPath[j])) ||
				   (!"inbox".equalsIgnoreCase(openBoxPath[j]) &&  !childPath[j].equals(openBoxPath[j])) ){ break; }

				if(j != childPath.length -1 ) { continue;}
				
				// Reached only when every child segment matched the open path. A shorter child is
				// an ancestor of the focus box and is selected; an equal-length child is the focus
				// box and is opened. Example: a focus of INBOX, work selects INBOX and opens
				// INBOX, work.
				if(childPath.length < openBoxPath.length )
				{
					child.select();
					break;
				}
				else if(childPath.length == openBoxPath.length)
				{
					child.open();
					break;
				}
			}
			
			
			// Selects the child when its whole path equals or is a prefix of the root path. This
			// marks the root box and each of its ancestors.
			for(int j=0; j<childPath.length; j++)
			{
				if(selectBoxPath.length -1 < j) { break; }

				if(("inbox".equalsIgnoreCase(selectBoxPath[j]) && !childPath[j].equalsIgnoreCase(selectBoxPath[j])) ||
				   (!"inbox".equalsIgnoreCase(selectBoxPath[j]) &&  !childPath[j].equals(selectBoxPath[j])) ){ break; }

				if(j != childPath.length -1) { continue;}
				
				child.select();
			}
						
			if (child.hasMoreChildren()){
				setStatus(child,openBoxPath,selectBoxPath,delim);
			}
		}
	}

}
