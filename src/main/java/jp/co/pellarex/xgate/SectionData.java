/*
 * Keeps paging state for one message section: which pages have been read, where each page starts
 * and ends, and a data position per page. It also holds the section's charset, transfer encoding,
 * text flag and file name. setPage picks the current page, and setEndPoint, setDataPos and
 * setNextPageStartPoint all key on it, so setPage must be called first. Each of those stores only
 * the first value given for a page, and the getters return a fixed default when a page has none.
 */
package jp.co.pellarex.xgate;

import java.util.Hashtable;
import java.util.Vector;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.ContentTransferEncoding;

public class SectionData
{
	private String			_name = null;
	/**
	 * Page numbers in the order setEndPoint first saw them; a page is listed only once it has an
	 * end point.
	 */
	private Vector			_pages = new Vector();
	private Hashtable		_hEndData = new Hashtable();
	private Hashtable		_hStartData = new Hashtable();
	private Integer			_thisPage = new Integer(0);
	private boolean			_bReadEnd = false;

    private Charset			_charset;
    private Hashtable       _hDataPos = new Hashtable();

    private ContentTransferEncoding _cte = null;
	private boolean			_isText;
	private String			_fileName	= null;

	public SectionData(String name)
	{
		_name = name;
	}
	
	public String getName()
	{
		return _name;
	}

	public void setPage(Integer page)
	{
		_thisPage = page;
	}

	public Integer getPage()
	{
		return _thisPage;
	}

	public int getPageSize()
	{
		return _pages.size();
	}

	public boolean hasPage(Integer page)
	{
		return _pages.contains(page);
	}

	public boolean isFirstPage(Integer page)
	{
		// With no pages recorded yet, any page counts as the first.
		if (_pages.size() == 0) return true;
		if (_pages.firstElement().equals(page)) return true;
		return false;
	}

	public Integer getStartPoint(Integer page)
	{
		if (!_hStartData.containsKey(page)) return new Integer(0);
		return (Integer)_hStartData.get(page);
	}

	public void setNextPageStartPoint(Integer startPoint)
	{
		// Example: while on page 2, the start point is stored for page 3; later calls for page 3
		// are ignored.
		Integer nextPage = new Integer(_thisPage.intValue()+1);
		if (_hStartData.containsKey(nextPage)) return;
		_hStartData.put(nextPage, startPoint);
	}

	public Integer getEndPoint(Integer page)
	{
		if (_hEndData.containsKey(page))
			return (Integer)_hEndData.get(page);
		return new Integer(0);
	}

	public void setEndPoint( Integer endPoint )
	{
		if (!_pages.contains(_thisPage)) _pages.addElement(_thisPage);
		if (!_hEndData.containsKey(_thisPage))
			_hEndData.put(_thisPage, endPoint);
	}

	public void setSectionEnd(Integer endPoint)
	{
		setEndPoint(endPoint);
		_bReadEnd = true;
	}

	public void setSectionEnd()
	{
		_bReadEnd = true;
	}

	public boolean isReadEnd()
	{
		return _bReadEnd;
	}

	public Integer getLastPage()
	{
		// An empty section yields 0 here, but getFirstPage yields -1.
		if (_pages.size() == 0) return new Integer(0);
		return (Integer)(_pages.lastElement());
	}

	public Integer getFirstPage()
	{
		if (_pages.size() == 0) return new Integer(-1);
		return (Integer)(_pages.firstElement());
	}

	public void setCharData( SimpleContent message )
	{
		// A part without a charset is treated as US-ASCII. _charset stays null until this method
		// runs, so getEncoding needs it to be called first.
		_charset = message.getContentType().getCharset();
		if (_charset == null) _charset = Charset.US_ASCII;
		_cte = message.getHeader().getContentTransferEncoding();
	}

	public String getEncoding()
	{
		String encoding = _charset.getJavaEncoding();
		return encoding;
	}

	public void setDataPos( Integer pos )
	{
		if (!_hDataPos.containsKey(_thisPage))
			_hDataPos.put(_thisPage, pos);
	}

	public Integer getDataPos( Integer page )
	{
		if (!_hDataPos.containsKey(page)) return new Integer(-1);
		return (Integer)_hDataPos.get(page);
	}

	public boolean isBase64()
	{
		if (_cte != null && _cte.getEncoding() == 1)
			return true;
		return false;
	}

	public boolean isQuotedPrintable()
	{
		if (_cte != null && _cte.getEncoding() == 2)
			return true;
		return false;
	}

	public boolean isTextPart()
	{
		return _isText;
	}

	public void setPartType(boolean isText)
	{
		_isText = isText;
	}

	public String getFileName()
	{
		return _fileName;
	}
	
	public void setFilename(String fileName)
	{
		_fileName = fileName;
	}
}
