/*
 * Picks and serves the group store. getInstanse returns null when the group option is off, an
 * LDAP-backed manager when the configured group path starts with "ldap", and a file-backed one
 * otherwise. Subclasses fill _items, keyed by Integer group number, and keep _maxGroupNo; the
 * lookups here work on that table and hide groups marked deleted.
 */
package jp.co.pellarex.xgate.account;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;

import jp.co.pellarex.xgate.OptionManager;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;

/**
 *	グループプラグイン管理
 **/
public abstract class GroupManager{

	protected Hashtable _items;
	/**
	 * Stays -1 until a group is added.
	 */
	protected int _maxGroupNo = -1;
	public final static int MAX_GROUP = 99999;
	
	public static GroupManager getInstanse(XGateConfig conf,
										   XGateResourceManager resourceManager,
										   boolean isCreateNew)
		throws IOException, ServletException
	{
		GroupManager groupManager = null;
		
		OptionManager option = OptionManager.createInstance(conf);
		
		//	オプションのチェック
		if (!option.isEnableGroupOption()){
			//	なし
			return null;
		} 
		
		// This value only chooses the backend; for files, the path itself comes from the resource
		// manager.
		String groupFile = conf.get("group_filepath");

		if( !groupFile.startsWith("ldap")){
			groupFile = resourceManager.getGroupFilePath();
			
			File gf = new File(groupFile);

	        if (!gf.exists()) {					//	ファイルが存在しない
				if (!isCreateNew){
					throw new FileNotFoundException(
									groupFile +" is not found.");
				}
	            // With isCreateNew, an empty file is created so the file manager starts with no
	            // groups.
	            gf.createNewFile();
	        }
			groupManager = new GroupManager_File(groupFile);
		}else{
			if (!option.isEnableLDAPOption())
				throw new ServletException("service not installed[ldap]");
			groupManager = new GroupManager_Ldap(
					conf.getLdapURL(),
					conf.getString("group_searchbase"),
					conf.getLdapManager(),
					conf.getLdapPassword(),
					resourceManager.getGroupAttributeTablePath(),
					resourceManager.getGroupEntryTablePath(),
					conf.get("group_entryname")); 
		}
		
		return groupManager;
	}

	public abstract boolean save() throws IOException;

	public abstract boolean add(GroupItem item);

	public abstract boolean modify(GroupItem item);

	public abstract boolean delete(GroupItem item);
	
	protected boolean isAlive(){
		// An empty table counts the same as none, so getGroup then returns null for every number.
		if (_items != null && _items.size() > 0) {
			return true;
		}
		return false;
	}

	public int getMaxGroupNo(){
		return _maxGroupNo;
	}

	public GroupItem getGroup(int num){
		if (!isAlive()) return null;
		GroupItem item = (GroupItem)_items.get(new Integer(num));
		// Deleted groups stay in the table but look absent here.
		if (item != null && item.isDeleted()){
			return null;
		}
		return item;
	}
	
	public Enumeration keys(){
		return (_items != null ? _items.keys() : null);
	}

	public int getMaxAccountCount(int num){
		GroupItem item = getGroup(num);
		// Unknown or deleted groups allow 0 accounts.
		if (item == null) return 0;
		return item.getMaxAccountCount();
	}

	/**
	 * GroupItem[]配列で全部のグループを取得する
	 */
	public GroupItem[] getAllGroups(){
		// Unlike getGroup, this includes groups marked deleted.
		GroupItem[] all = new GroupItem[_items.size()];
		Enumeration e = _items.elements();
		int cnt = 0;
		while(e.hasMoreElements()) {
			all[cnt] = (GroupItem)e.nextElement();
			cnt++;
		}
		return all;
	}
}
