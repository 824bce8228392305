/*
 * Base visitor for writing a message part out to a work file. It holds the message uid, a sub-id
 * and a file id, and builds the stored file name from them. The work directory and the properties
 * path are static and shared by every instance, so they need to be set before any path is built.
 */
package jp.co.pellarex.mail;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.core.TemporaryFileManager;
import jp.co.pellarex.xgate.util.media.MediaDecoder;

public class MediaVisitor extends MessageVisitor {
	static String _workDirectory;
	
	private MessageUid	_uid;
	private String _subid;
	
	protected String _fileID;
	protected MediaDecoder _decoder=null;
	static String _javacatProperties=null;
	public static void setJavacatProperties(String path)
	{
		_javacatProperties = path;
	}
	
	public static String getJavacatProperties()
	{
		return _javacatProperties;
	}
	public MediaVisitor(MessageUid uid,String subid) {
		_uid = uid;
		_subid = subid;
		_fileID = null;
	}
	
	public String getText(String filename) {
		return null;
	}
	
	/**
	 * Both return null until _fileID is set; the name is subid_uid_fileID, and the directory is
	 * joined to it with no separator added, so it has to end with one.
	 */
	public final String getStoreFilePath() {
		if( _fileID==null ) return null;
		return getWorkDirectory()+getStoreFilename();
	}
	public final String getStoreFilename() {
		if( _fileID==null ) return null;
		return _subid+"_"+_uid+"_"+_fileID;
	}

	
	public final String getStoreFileID() {
		return _fileID;
	}
	
	public final String getAttachDataName(SimpleContent message) {
		return message.toString();
	}
	/**
	 * Conversion flag, true unless setConvert turns it off.
	 */
	private boolean _bConvert = true;
	private TemporaryFileManager _temporaryFileManager;
	
	public void setConvert(boolean bConvert) {
		_bConvert = bConvert;
	}
	public boolean isConvert() {
		return _bConvert;
	}

	public TemporaryFileManager getTemporaryFileManager()
	{
		return _temporaryFileManager;
	}
	
	public void setTemporaryFileManager(TemporaryFileManager tm)
	{
		_temporaryFileManager = tm;
	}
	
	public static void setWorkDirectory(String workDirectory) {
		_workDirectory = workDirectory;
	}

	public static String getWorkDirectory() {
		return _workDirectory;
	}
	
}
