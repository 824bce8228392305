/*
 * Base writer for handset output, adding an unseen-mail subject prefix and a mobile base URL to
 * GateWriter.
 */
package jp.co.pellarex.xgate.imode;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.GateWriter;

public class ImodeWriter extends GateWriter {

  public MediaVisitor getMediaVisitor(MessageUid uid,String subid){
  	// Returns null here; CHtmlWriter and EZwebWriter override it to return a media visitor.
  	return null;
  }

  public String getSubjectPrefix(boolean isUnseen){
    return (isUnseen?"\uE6DD":"");
  }
  
  public void setBaseURL(String url) {
    // Appends mobile/ to the given URL, so null becomes nullmobile/, and registers the result as
    // the %%baseurl%% default tag.
    _baseURL = new StringBuffer(String.valueOf(url)).append("mobile/").toString();
    addDefaultTag("%%baseurl%%",_baseURL);
  }
}
