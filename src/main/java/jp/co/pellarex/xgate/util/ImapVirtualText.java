package jp.co.pellarex.xgate.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.mime.QuotedPrintable;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.net.imap.ImapServer;
import jp.co.pellarex.net.imap.ImapStringConverter;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.SectionData;

/**
 * Text of a message section read page by page from an IMAP server.
 */
public class ImapVirtualText extends VirtualText {
    /**
     * Server used by every fetch; it must be set before setSection or any read.
     */
    private ImapServer      _server;

    private Vector          _endLinePoints;  // offsets of the line ends found in _data
    private int             _defaultBufSize = 100 * 1024;  // initial read size: 100KB
    private int             _addSize = 100 * 1024;  // read size increment: 100KB
    private byte[]          _data = null;  // data read from the IMAP server
    private ByteArrayOutputStream _bufSection;  // bytes returned for the current page
    private Vector          _thisPageDatas;  // data blocks of the current page
    private Hashtable       _hSections;  // section name -> SectionData
    private Hashtable       _hPageData;  // page number -> data blocks
    private LinkedList      _pageList;  // cached page numbers, most recent first
    private int             _cachePageSize = 5;  // number of cached pages: 5
    private int             _showPage = 0;  // page being shown
    private int             _readSize;  // current IMAP read size
    private Vector          _showedPages;  // pages already shown
    private MessageUid      _uid;  // uid of the current message
    private SectionData     _section;  // current section
    private boolean         _bRead;  // whether the page data has been read
    private String          _mailboxName = null;  // mailbox of the current message
    private LinkedList      _sectionNames;  // section names in the order they were read

    public ImapVirtualText(){
        _endLinePoints = new Vector();
        _hPageData = new Hashtable();
        _pageList = new LinkedList();
        _bufSection = new ByteArrayOutputStream();
        _showedPages = new Vector();
        _hSections = new Hashtable();
        _uid = null;
        _thisPageDatas = new Vector();
        _sectionNames = new LinkedList();
    }

    /**
    * Sets the page to show.
    */
    public void setPage(int showPage){
        _showPage = showPage;
        _thisPageDatas.clear();
    }

    /**
    * Sets the section to read.
    * @param uid uid of the message
    * @param message content of the section
    */
    public void setSection(MessageUid uid, SimpleContent message){
        String selectedMailboxName = _server.getSelectedMailbox().toString();
        // The cache is kept only when both the uid and the selected mailbox match. Any other
        // message or mailbox clears all cached pages and sections.
        String sectionName = message.getBody().getSectionName();
        // same message in the same mailbox
        if (_uid != null && _uid.equals(uid.toString()) && selectedMailboxName.equals(_mailboxName)){
            // _section is set here because _uid is only assigned in the else branch, together with
            // _section.
            if (!_section.getName().equals(sectionName)){
                if (_hSections.containsKey(sectionName)){  // section already known
                    _section = (SectionData)_hSections.get(sectionName);
                }
                else{  // new section
                    _section = new SectionData(sectionName);
                    _section.setCharData(message);
                    _hSections.put(_section.getName(), _section);
                    _sectionNames.addLast(_section.getName());
                }
            }
        }
        else{  // another message: reset everything
            _showedPages.clear();
            _hSections.clear();
            _thisPageDatas.clear();
            _hPageData.clear();
            _pageList.clear();
            _sectionNames.clear();
            _section = new SectionData(sectionName);
            _section.setCharData(message);
            _uid = uid;
            _hSections.put(sectionName, _section);
            _sectionNames.addLast(sectionName);
            _mailboxName = selectedMailboxName;
        }
        // Read state restarts for every section, in both branches: nothing read yet, no line ends,
        // an empty page buffer and the read size back at its default.
        _bRead = false;
        _endLinePoints.clear();
        _bufSection.reset();
        _readSize = _defaultBufSize;
        _section.setPartType(message.isTextPart());
    }

    /**
    * Returns the next line without folding.
    */
    public String getLine() {
        return getLine(-1);
    }

    /**
    * Returns the next line, folded at the given width.
    */
    public String getLine(int folding) {
        // Returns null when the page or the section has no more lines. An argument of -1 never
        // matches a column, so the line is not folded.
        int    startPoint = 0;
        int    endPoint = 0;
        int    dataSize = 0;
        Integer    pageNo = new Integer(_showPage);

        try {
            // A page shown before has recorded start and end points in the section. It is served
            // from the cache or fetched again by exactly that range. A new page is read forward
            // from its start.
            if (_showedPages.contains(pageNo)) {  // page shown before
                // The cached page is taken as one block, the one at the section's data position.
                // _bRead stops the next call from taking it again.
                if (_pageList.contains(pageNo) && !_bRead) {  // page is cached
                    Vector datas = (Vector) _hPageData.get(pageNo);
                    int dataPos = _section.getDataPos(pageNo);
                    if ( dataPos ==  -1 ) {
                        return null;
                    }
                    _data = (byte[]) datas.elementAt(_section.getDataPos(pageNo));
                    _bRead = true;
                }
                else {
                    if (_data == null) {
                        if (_bRead) {  // page already read to the end
                            return null;
                        }
                        _bRead = true;
                        // The end point is inclusive: start 100 and end 199 give 100 bytes. A size
                        // of 1 or less means the page has nothing to show.
                        dataSize = _section.getEndPoint(pageNo).intValue() - _section.getStartPoint(pageNo).intValue() + 1;
                        if (dataSize <= 1) {
                            return null;
                        }

                        // read the page again from the server
                        _data = fetchPart(_uid.longValue(), _section.getName(), _section.getStartPoint(pageNo).intValue(), dataSize).getBytes("8859_1");
                        _thisPageDatas.addElement(_data);
                        startPoint = 0;
                        _endLinePoints.clear();
                    }
                    else {
                        // Scanning resumes just after the last recorded line end.
                        startPoint = ((Integer) _endLinePoints.lastElement()).intValue() + 1;  // after the previous line
                    }
                }
                ByteArrayOutputStream bufLine = new ByteArrayOutputStream();

                // The loop stops one byte short of the end, so _data[i+1] is always in bounds. The
                // final byte is returned by the tail code below.
                for (int i = startPoint; i < _data.length - 1; i++) {
                    if (_data[i] == 0x0d|| _data[i] == 0x0a) {
                        // CR LF
                        if (_data[i] == 0x0d && _data[i+1] == 0x0a)  {
                            bufLine.write(_data, startPoint, i + 2 - startPoint);
                            _endLinePoints.addElement(new Integer(i+1));
                            // When a line reaches the page's recorded end, _data is cleared. The
                            // next call then finds _bRead set and returns null.
                            if (i + 1 >= _section.getEndPoint(pageNo).intValue()) {  // end of the page
                                _data = null;
                            }
                        }
                        else if (_data[i] == 0x0a   // LF
                                 || (_data[i] == 0x0d && _data[i+1] != 0x0a)) {  // CR alone
                            bufLine.write(_data, startPoint, i + 1 - startPoint);
                            _endLinePoints.addElement(new Integer(i));
                            if (i >= _section.getEndPoint(pageNo).intValue()) {  // end of the page
                                _data = null;
                            }
                        }
                        // Every returned line is also added to _bufSection. setEnd caches that
                        // buffer as the page's data.
                        _bufSection.write(bufLine.toByteArray(), 0, bufLine.size());
                        // ISO-8859-1 maps each byte to one char, so the raw bytes survive. The
                        // converter then decodes them with the section encoding.
                        return new ImapStringConverter().convert(new String(bufLine.toString("8859_1")), _section.getEncoding());
                    }
                    else if (i == folding + startPoint ){
                        // fold: wide characters count as two columns
                        int width = i;
                        try {
                            String line = new String(_data, startPoint, _data.length - startPoint, _section.getEncoding());
                            int dstlen = 0;
                            for ( int j = 0; j < line.length(); j++ ) {
                                dstlen += line.charAt(j) <= 0xff ? 1 : 2;
                                if (dstlen > folding) {
                                    i = line.substring(0, j).getBytes(_section.getEncoding()).length;
                                    break;
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            Logger.error(e);
                        }
                        bufLine.write(_data, startPoint, i );
                        // The recorded end is the last byte of the folded piece, at startPoint + i
                        // - 1.
                        _endLinePoints.addElement(new Integer(i + startPoint - 1));
                        if (i + startPoint - 1 >= _section.getEndPoint(pageNo).intValue()) {  // end of the page
                            _data = null;
                        }
                        _bufSection.write(bufLine.toByteArray(), 0, bufLine.size());
                        return new ImapStringConverter().convert(new String(bufLine.toString("8859_1")), _section.getEncoding());
                    }
                }

                // rest of the data without a line end
                bufLine.write(_data, startPoint, _data.length - startPoint);
                _bufSection.write(bufLine.toByteArray(), 0, bufLine.size());
                _data = null;
                return new ImapStringConverter().convert(new String(bufLine.toString("8859_1")), _section.getEncoding());
            }
            else {
                // First showing of this page: read forward from its start, fetching more until a
                // line end is found.
                if (_section.isReadEnd()) {  // section already read to the end
                    return null;
                }

                if (_endLinePoints.size() > 0) {
                    endPoint = ((Integer) _endLinePoints.lastElement()).intValue();
                    startPoint = endPoint + 1;
                }
                else if (_section.getPageSize() > 0 && _bufSection.size() <= 0) {  // first line of a following page
                    _section.setPage(pageNo);
                    _data = fetchPart(
                                _uid.longValue(),
                                _section.getName(),
                                _section.getStartPoint(pageNo).intValue(),
                                _readSize).getBytes("8859_1");
                    startPoint = 0;
                    _bRead = true;
                }
                else if (!_section.isReadEnd() && _section.getPageSize() == 0) {  // first page of the section
                    _section.setPage(pageNo);
                    _data = fetchPart(_uid.longValue(), _section.getName(), 0, _readSize).getBytes("8859_1");
                    startPoint = 0;
                    _bRead = true;
                }
		ByteArrayOutputStream bufLine = new ByteArrayOutputStream();

                // read more data until a line end is found
                while(true) {
                    // Counts the bytes scanned in this pass. It is used to place the section end
                    // after a last line with no line end.
                    int lastLineBytes = 0;

                    for (int i = startPoint; i < _data.length - 1; i++) {
                    	lastLineBytes++;
                        if (_data[i] == 0x0d|| _data[i] == 0x0a) {
                            // CR LF
                            if (_data[i] == 0x0d && _data[i+1] == 0x0a)  {
                                bufLine.write(_data, startPoint, i + 2 - startPoint);
                                _endLinePoints.addElement(new Integer(i+1));
                            }
                            else if (_data[i] == 0x0a   // LF
                                     || (_data[i] == 0x0d && _data[i+1] != 0x0a)) {  // CR alone
                                bufLine.write(_data, startPoint, i + 1 - startPoint);
                                _endLinePoints.addElement(new Integer(i));
                            }
                            _bufSection.write(bufLine.toByteArray(), 0, bufLine.size());
                            return new ImapStringConverter().convert(new String(bufLine.toString("8859_1")), _section.getEncoding());
                        }
                        else if (i == folding + startPoint ){
                            // fold: wide characters count as two columns
                            int width = i;
                            try {
                                String line = new String(_data, startPoint, _data.length - startPoint, _section.getEncoding());
                                int dstlen = 0;
                                for ( int j = 0; j < line.length(); j++ ) {
                                    dstlen += line.charAt(j) <= 0xff ? 1 : 2;
                                    if (dstlen > folding) {
                                        i = line.substring(0, j).getBytes(_section.getEncoding()).length;
                                        break;
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                Logger.error(e);
                            }
                            bufLine.write(_data, startPoint, i );
                            _endLinePoints.addElement(new Integer(i + startPoint - 1));
                            _bufSection.write(bufLine.toByteArray(), 0, bufLine.size());
                            return new ImapStringConverter().convert(new String(bufLine.toString("8859_1")), _section.getEncoding());
                        }
                    }

                    // The server returned fewer bytes than asked, so no more data exists. The
                    // trailing bytes become the last line and the section end is recorded.
                    if (_data.length < _readSize) {  // less than requested: end of the section
                        _bufSection.write(_data, startPoint, _data.length - startPoint);
                        bufLine.write(_data, startPoint, _data.length - startPoint);
			// On the first page, offsets are relative to the section start. Later pages add them
			// to the end point of the last page.
			if (_section.getPageSize() == 0) {  // section fits on its first page
                            if (_endLinePoints.size() == 0) {
                                endPoint = _data.length;
                            }
                            else {
                                endPoint = ((Integer) _endLinePoints.lastElement()).intValue() + lastLineBytes;
                            }
                         }
                         else {
                            endPoint =
                                _section.getEndPoint(_section.getLastPage()).intValue() +
                                (_endLinePoints.size() == 0 ? _data.length :
                                ((Integer) _endLinePoints.lastElement()).intValue() +
                                lastLineBytes);
                         }
                        if( lastLineBytes >= 0 ) {
                            _thisPageDatas.addElement(_bufSection.toByteArray());
                            _section.setDataPos(new Integer(_thisPageDatas.size() - 1));
                            _section.setSectionEnd(new Integer(endPoint));
                            _bufSection.reset();
                            _data = null;
                            return new ImapStringConverter().convert(new String(bufLine.toString("8859_1")), _section.getEncoding());
                        }
                        _data = null;
                        return null;
                    }

                    // No line end in this block. The partial line is kept, the read grows by
                    // _addSize and the page is fetched again from its start. Scanning resumes at
                    // the old length, so copied bytes are not copied twice. With the defaults the
                    // reads are 100KB, 200KB, 300KB and so on.
                    bufLine.write(_data, startPoint, _data.length - startPoint);
                    _readSize += _addSize;  // read a larger block
                    startPoint = _data.length;
                    _data = fetchPart(
                                _uid.longValue(),
                                _section.getName(),
                                _section.getStartPoint(pageNo).intValue(),
                                _readSize).getBytes("8859_1");
                }
            }
        }
        catch(UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support, so this only turns the
            // checked exception into a runtime one.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
    * Ends the current page: caches its data and records where the next page starts.
    */
    public void setEnd() {
        // The next getLine starts from a fresh read or from the cache.
        _data = null;

        Integer pageNo = new Integer(_showPage);
        // A cached page only moves to the front of the list. Its recorded points are kept.
        if (_pageList.contains(pageNo)) {  // page already cached: move it to the front
            _pageList.remove(pageNo);
            _pageList.addFirst(pageNo);
            _thisPageDatas.clear();
            return ;
        }

        // The least recently used page is dropped. Once shown, it can be fetched again by its
        // recorded range.
        if (_pageList.size() >= _cachePageSize) {  // cache full: drop the oldest page
            Integer page= (Integer) _pageList.getLast();
            _pageList.remove(page);
            _hPageData.remove(page);
        }

        if (_bufSection.size() != 0) {
            _thisPageDatas.addElement(_bufSection.toByteArray());
        }
        if (_section == null) {
            return ;
        }
        // The data position points to the last block stored for this page.
        _section.setDataPos(new Integer(_thisPageDatas.size() - 1));
        Vector vec = new Vector();
        // A copy is cached because _thisPageDatas is cleared below. Vector.clone copies the list,
        // not the byte arrays.
        vec = (Vector) _thisPageDatas.clone();
        _hPageData.put(pageNo, vec);
        _pageList.addFirst(pageNo);

        // Without any line end the page is marked shown, but no start or end point is recorded.
        if (_endLinePoints.size() <= 0) {  // no line read
            if (!_showedPages.contains(pageNo)) {
                _showedPages.addElement(pageNo);
                _thisPageDatas.clear();
            }
            return ;
        }

        if (!_showedPages.contains(pageNo)) {
            int beforePagesSize = 0;
            // Line ends are offsets within the page data. Adding the page start makes them offsets
            // within the section.
            if (_section.getPageSize() > 0) {
                beforePagesSize = _section.getStartPoint(pageNo).intValue();
            }
            else {
                beforePagesSize = 0;
            }
            int endPoint = 0;
            int nextPageStartPoint = 0;

            if (_endLinePoints.size() == 1) {  // one line
                endPoint = beforePagesSize + ((Integer) _endLinePoints.lastElement()).intValue();
                nextPageStartPoint = endPoint + 1;
            }
            else {  // the last line starts the next page
                nextPageStartPoint = beforePagesSize + ((Integer) _endLinePoints.elementAt(_endLinePoints.size() - 2)).intValue() + 1;
                endPoint = beforePagesSize + ((Integer) _endLinePoints.lastElement()).intValue();
            }

            // Points are recorded only while the section is not read to the end.
            if (!_section.isReadEnd()) {
                _section.setNextPageStartPoint(new Integer(nextPageStartPoint));
                Integer endPagePoint = new Integer(endPoint);
                _section.setEndPoint(endPagePoint);
            }

            _endLinePoints.clear();
            _showedPages.addElement(pageNo);
        }
        _thisPageDatas.clear();
    }

    /**
    * Whether the header is shown on the given page.
    * @param pageNo page number
    */
    public boolean isShowHeader(Integer pageNo) {
        // Page 0 and the section's first page always show the header.
        if (pageNo.intValue() == 0) {
            return true;
        }

        if (_section.getFirstPage().equals(pageNo)) {  // first page of the section
            return true;
        }

        int index = _sectionNames.indexOf(_section.getName()) - 1;  // previous section
        if (index == -1) {
            _thisPageDatas.clear();
            return false;
        }

        SectionData prevSection = (SectionData)_hSections.get(_sectionNames.get(index));
        if (!prevSection.isReadEnd()) {  // previous section not read to the end
            _thisPageDatas.clear();
            return false;
        }
        Integer prevSectionEndPage = prevSection.getLastPage();
        // The header is also shown when the previous section ends on this page, or on the page
        // before while this section has no pages yet.
        if (prevSectionEndPage.equals(pageNo)) {  // previous section ends on this page
            return true;
        }
        if (prevSectionEndPage.intValue() == pageNo.intValue() - 1 && _section.getPageSize() == 0) {  // previous section ends on the page before
            return true;
        }
        _thisPageDatas.clear();
        return false;
    }

    /**
    * Returns the page being shown.
    * @return page number
    */
    public int getShowPageNo(){
        return _showPage;
    }

    /**
    * Sets the number of cached pages.
    * @param size number of pages
    */
    public void setCachePageSize(int size){
        _cachePageSize = size;
    }

    /**
    * Returns the number of cached pages.
    * @return number of pages
    */
    public int getCachePageSize(){
        return _cachePageSize;
    }

    /**
    * Sets the initial size read from the IMAP server.
    * @param size size in bytes
    */
    public void setReadDataSize(int size){
        _defaultBufSize = size;
    }

    /**
    * Returns the initial size read from the IMAP server.
    * @return size in bytes
    */
    public int getReadDataSize(){
        return _defaultBufSize;
    }

    /**
    * Sets the size added to each further IMAP read.
    * @param size size in bytes
    */
    public void setAddDataSize(int size){
        _addSize = size;
    }

    /**
    * Returns the size added to each further IMAP read.
    * @return size in bytes
    */
    public int getAddDataSize(){
        return _addSize;
    }

    /**
    * Returns the name of the current section.
    */
    public String getSectionName(){
        return _section.getName();
    }

    /**
    * Returns the uid of the current message.
    * @return MessageUid
    */
    public MessageUid getUid(){
        return _uid;
    }

    /**
    * Returns the IMAP server.
    * @return server
    */
    public ImapServer getServer(){
        return _server;
    }

    /**
    * Sets the IMAP server.
    * @param server ImapServer
    */
    public void setServer(ImapServer server) {
        _server = server;
    }

    public SectionData getSectionData(){
        return _section;
    }

    // fetches the whole encoded part and returns the decoded bytes from start on
    private String fetchPart(long uid, String section, long start){
        try {
            String text = null;
            if (_section.isBase64()) {
                byte[] data = Base64.decode(_server.fetchPart(uid, section));
                ByteArrayOutputStream bufData = new ByteArrayOutputStream();
                bufData.write(data, new Long(start).intValue(), data.length - new Long(start).intValue());
                text = bufData.toString("8859_1");
            }
            else if (_section.isQuotedPrintable()) {
                byte[] data = QuotedPrintable.decode(_server.fetchPart(uid, section));
                ByteArrayOutputStream bufData = new ByteArrayOutputStream();
                bufData.write(data, new Long(start).intValue(), data.length - new Long(start).intValue());
		text = bufData.toString("8859_1");
            }
            return text;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        } catch (ImapParseException ipe) {
            Logger.error(ipe);
            throw new RuntimeException(ipe.getMessage());
        } catch (IOException ioe) {
            Logger.error(ioe);
            throw new RuntimeException(ioe.getMessage());
        }
    }

    /**
    * Fetches part of a section.
    * <p>Base64 and quoted-printable sections are fetched whole and decoded.
    */
    public String fetchPart(long uid, String section, long start, long size) {
        try {
            String text = null;
            if (!_section.isBase64() && !_section.isQuotedPrintable()) {
                text = _server.fetchPart(uid, section, start, size);
            }
            else {
                text = fetchPart(uid, section, start);
            }
            return text;
        } catch (IOException e) {
            Logger.error(e);
            throw new RuntimeException(e.getMessage());
        }
    }

    public String getAttachFileName(){
        String fileName = _section.getFileName();
        // An empty file name gives null and adds nothing to the page buffer.
        if (Text.isEmpty(fileName))
            return null;

        try {
            // The name's bytes go into the page buffer, so they are cached with the page text.
            _bufSection.write(fileName.getBytes("8859_1"));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException ioe) {
            Logger.error(ioe);
            return null;
        }
        return fileName;
    }

    public void setAttachFileName(String fileName){
        _section.setFilename(fileName);
    }
}
