/*
 * Read-only view of a ProductKey for the license page; with no key it reports trial, an empty
 * code, limited and a maximum count of 0.
 */
package jp.co.pellarex.xgate.configsetup.action;

import jp.co.pellarex.xgate.ProductKey;

public class LicenseInfoBean {
	public boolean isTrial(){
		if(key==null)
			return true;
		else
			return key.isTrial();
	}
	public String getCode(){
		if(key==null){
			return "";
		}else{
			return key.getDisplayKey();
		}
	}
	public boolean isUnlimited(){
		if(key==null){
			return false;
		}else{
			return key.isUnlimited();
		}
	}
	public int getMaxCount(){
		if(key==null){
			return 0;
		}else{
			return key.getMaxAccountCount();
		}
	}
	/**
	 * Null when the license file could not be loaded.
	 */
	ProductKey key=null;

	public LicenseInfoBean() {
	}

	public LicenseInfoBean(ProductKey key){
		this.key=key;
	}
}
