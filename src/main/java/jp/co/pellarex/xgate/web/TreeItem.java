/*
 * Keeps a named tree of nodes in memory, each node holding its parent link and an ordered list of
 * children. insertItem appends a child and sets that child's parent, and the sibling lookups and
 * deleteItem both rely on this parent link. The sibling lookups find the node's position in its
 * parent's child list and step one place either way. deleteItem detaches a node from its parent,
 * and can first take apart its whole subtree.
 */
package jp.co.pellarex.xgate.web;

import java.util.LinkedList;

public class TreeItem
{
	/** 親アイテム */
	private TreeItem _parentItem = null;

	/** 子として持つアイテム群 */
	private LinkedList _childrenItems = null;

	/** 自分の名称 */
	private String _name = null;

	/**
	 * コンストラクタ
	 */
	TreeItem()
	{
		// The list is created here, so child operations never meet a null list. A new node starts
		// with no parent and no name.
		_childrenItems = new LinkedList();
	}

	/**
	 * 親アイテムを取得する
	 *
	 * @return 親アイテム
	 */
	public TreeItem getParentItem()
	{
		return _parentItem;
	}

	/**
	 * 子アイテムを取得する
	 * @return 子アイテムを保持するリストを返す。
	 * 子アイテムが存在しない場合は、リストのsize()が0となる。
	 */
	public LinkedList getChildrenItems()
	{
		// This is the node's own list, not a copy, so changes made through it alter the tree
		// without updating any parent links.
		return _childrenItems;
	}

	/**
	 * 兄弟アイテムの取得を行う(後ろ)
	 * @return 取得できた場合、有効なアイテムを返す。
	 * 取得できない場合は、nullを返す
	 */
	public TreeItem getNextSiblingItem()
	{
		TreeItem parentItem = getParentItem();

		//---------------------------------------------------------------------
		// 親アイテムが存在しない場合は、自分自身に一番近い兄弟アイテムは
		// 存在しない。
		//---------------------------------------------------------------------
		if(parentItem == null)
			return null;

		LinkedList listChildren  = parentItem.getChildrenItems();
		// indexOf compares with equals, which this class does not override, so it finds this exact
		// node object.
		int        index         = listChildren.indexOf(this);

		//---------------------------------------------------------------------
		// 自分自身が保持するリスト内で一つ後ろのアイテムを参照する
		//---------------------------------------------------------------------
		if(index + 1 < listChildren.size())
		{
			TreeItem siblingItem = (TreeItem)listChildren.get(index + 1);
			return siblingItem;
		}

		//---------------------------------------------------------------------
		// ここまで来た場合は、自分自身が保持するリストの最後のアイテムと
		// いうことになる。
		//---------------------------------------------------------------------
		return null;
	}

	/**
	 * 兄弟アイテムの取得を行う(前)
	 * @return 取得できた場合、有効なアイテムを返す。
	 * 取得できない場合は、nullを返す
	 */
	public TreeItem getPrevSibligItem()
	{
		TreeItem parentItem = getParentItem();

		//---------------------------------------------------------------------
		// 親アイテムが存在しない場合は、自分自身に一番近い兄弟アイテムは
		// 存在しない。
		//---------------------------------------------------------------------
		if(parentItem == null)
			return null;

		LinkedList listChildren  = parentItem.getChildrenItems();
		int        index         = listChildren.indexOf(this);

		//---------------------------------------------------------------------
		// 自分自身が保持するリスト内で一つ前のアイテムを参照する
		//---------------------------------------------------------------------
		if(index > 0)
		{
			// Here index is above zero, so index - 1 is a valid position. The first child gets
			// null instead.
			TreeItem siblingItem = (TreeItem)listChildren.get(index - 1);
			return siblingItem;
		}

		//---------------------------------------------------------------------
		// ここまで来た場合は、自分自身が保持するリストの最初のアイテムと
		// いうことになる。
		//---------------------------------------------------------------------
		return null;
	}

	/**
	 * 親アイテムを設定する
	 */
	private void setParentItem(TreeItem treeItem)
	{
		_parentItem = treeItem;
	}

	/**
	 * 子アイテムを設定する
	 */
	private void setChildrenItems(TreeItem treeItem)
	{
		_childrenItems.add(treeItem);
	}

	/**
	 * 親アイテムを保持しているかどうかの判定を行う
	 * @return 親アイテムを保持している場合、trueを返す。
	 * また、保持していない場合は、falseを返す。
	 */
	public boolean hasParent()
	{
		if(_parentItem == null)
			return false;

		return true;
	}

	/**
	 * 子アイテムを保持しているかの判定を行う
	 * @return 保持している場合、trueを返す。
	 * また、保持していない場合は、falseを返す。
	 */
	public boolean hasMoreChildren()
	{
		if(_childrenItems.size() <= 0)
			return false;

		return true;
	}

	/**
	 * アイテムの名称（文字列）を設定する
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * アイテムの名称（文字列）を取得する
	 */


	public String getName()
	{
		return _name;
	}

	/**
	 * 子アイテムを挿入する
	 * @return 無し
	 */
	public void insertItem(TreeItem treeItem)
	{                          
		//--------------------------------------------------------------
		// 双方向の関係を築くために、子要素に親、親要素に子を保持する
		//--------------------------------------------------------------
		setChildrenItems(treeItem);
		// Setting the parent link here is what lets sibling lookups and deleteItem(false) find
		// this child's parent instead of treating it as a root.
		treeItem.setParentItem(this);
	}

	/**
	 * アイテムを削除する(自分及び自分の子以下全部)。
	 * @param bAllDelete
	 * trueを設定した場合、このアイテムとこのアイテムが持つ子供全てを
	 * 削除する。
	 * falseを設定した場合、子を持たないときのみ自分自身を削除する
	 * @return
	 * 1つ上のアイテムを指すアイテム。子を持つ場合やルートアイテムの場合は、
	 * 自分を返す。
	 */
	public TreeItem deleteItem(boolean bAllDelete)
	{
		if(bAllDelete)
		{
			int size = _childrenItems.size();

			if(size <= 0)
				return deleteItem(false);
			else
			{
				for(int i = 0; i < size; i++)
				{
					// Children are read by index while the list stays unchanged. The list is only
					// cleared after the loop.
					TreeItem item = (TreeItem)_childrenItems.get(i);

					// 先に親から切り離す(子の deleteItem がこのリストから自分を外さないように)
					item.setParentItem(null);

					// A childless child needs no recursive call, since detaching it already cuts
					// it off. Example: deleting A, whose child B holds C. C is detached without
					// recursion, and B recurses and clears its list. B's own final
					// deleteItem(false) then returns B, because B's parent is already null.
					if(item.hasMoreChildren())
						item.deleteItem(true);
				}  	// for
				// After clearing, hasMoreChildren is false, so the call below gets past the child
				// check.
				_childrenItems.clear();

				return deleteItem(false);
			}
		}
		else
		{
			//-------------------------------------------------------------
			// 自分自身に子要素が存在する場合は、削除を行わない。
			//-------------------------------------------------------------
			if(hasMoreChildren())
				return this;
			else if(_parentItem == null)
				return this;
			else
			{
				//-------------------------------------------------------------
				// 親要素の中にある自分自身を削除する。
				//-------------------------------------------------------------
  			LinkedList siblingList = _parentItem.getChildrenItems();
				// remove also compares with equals, so it takes this exact node object out of the
				// parent's list.
				siblingList.remove(this);

				// The parent is saved before the link is cleared, so the caller gets the node one
				// level up.
				TreeItem focusItem = _parentItem;
				setParentItem(null);

				return focusItem;
			}
		}
	}
}
