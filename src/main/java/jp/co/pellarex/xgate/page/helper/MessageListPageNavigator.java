/*
 * Builds the page-number navigation HTML for the message list, in ascending or descending message
 * order. The constructor splits `total` messages into pages of `pageSize` and stores the 0-based
 * number of each page's first message in `pages`. `getPage` and `getPageTopNumber` convert between
 * message numbers and page indexes. The two `createNavigationPage` variants fill the
 * `msglist_page*` templates with previous and next links, a window of page links, and the top and
 * bottom UIDs. When the account lists newest messages first, both variants hand off to
 * `createPageLinkNewer`. All three methods read `pages`, so the order it was built in must match
 * the account's list order.
 */
package jp.co.pellarex.xgate.page.helper;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;

/**
 * メール一覧のページナビゲーションツールです
 */
public class MessageListPageNavigator
{
	/**
	 * ナビに表示する最大ページ数
	 */
	protected final int LINK_PAGE = 10;
	
	/**
	 * 現在ページから表示する前ページ数
	 */
	protected final int LINK_BEFORE_PAGE = 4;
	
	/**
	 * 全ページ情報
	 */
	int[] pages;
	
	/**
	 * １ページあたりの表示件数
	 */
	int pageSize;
	
	/**
	 * 全体件数
	 */
	int total;
	
	/**
	 * 降順ページかどうか
	 */
	boolean isShowMessageListNewer;
	
	/**
	 * Constructor
	 * 
	 * @param total						全件件数
	 * @param isShowMessageListNewer	降順ページかどうか
	 * @param pageSize					１ページあたりの件数
	 */
	public MessageListPageNavigator(final int total, boolean isShowMessageListNewer, final int pageSize)
	{
		this.isShowMessageListNewer = isShowMessageListNewer;
		this.pageSize = pageSize;
		this.total = total;
		
		// With zero messages `pages` becomes an empty array, so `getPage` returns -1 and
		// `createPageLinkNewer` returns an empty string. A nonzero total needs a positive
		// `pageSize`, or the division below throws `ArithmeticException`.
		if(total!= 0)
		{
			// Ceiling division gives one slot per page: total 25 and pageSize 10 give (24 / 10) +
			// 1 = 3 pages.
			this.pages = new int[((total - 1) / pageSize) + 1];
			if(!isShowMessageListNewer)
			{
				// Ascending order counts up from message 0, so 25 messages in pages of 10 give {0,
				// 10, 20}.
				int x = 0;
				for(int n = 0; n < total; n += pageSize)
					pages[x++] = n;
			}
			else
			{
				// Descending order counts down from the last message number, so 25 messages in
				// pages of 10 give {24, 14, 4}.
				int x = 0;
				for(int n = total - 1; n >= 0; n -= pageSize)
					pages[x++] = n;
			}
		}
		else
		{
			pages = new int[0];
		}
	}

	/**
	 * メッセージ番号からページ番号を取得します
	 * 
	 * @param number
	 * @return
	 */
	public int getPage(final int number)
	{
		// Linear scan over every page. In descending order page n covers (pages[n] - pageSize,
		// pages[n]]; in ascending order it covers [pages[n], pages[n] + pageSize). With {24, 14,
		// 4}, number 15 falls in 24 >= 15 > 14 and gives page 0.
		for(int n = 0; n < pages.length; n++)
		{
			if(isShowMessageListNewer)
			{
				if(pages[n] >= number && number > pages[n] - pageSize)
				{
					return n;
				}
			}
			else
			{
				if(pages[n] <= number && number < pages[n] + pageSize)
				{
					return n;
				}
			}
		}
		
		// Reached when the number lies outside every page, or when there are no pages.
		return -1;
	}
	
	/**
	 * ページ番号からそのページのトップ件数番号を取得します
	 * 
	 * @param page
	 * @return
	 */
	public int getPageTopNumber(final int page)
	{
		// An out-of-range page index falls back to 1 instead of throwing.
		if(pages == null || pages.length <= page || page < 0)
			return 1;
		
		return pages[page];
	}
	
	public String createNavigationPage_new(final XGate xgate, final XGateContext terminal, final int curPage)
	{
		MailerContext context = terminal.getMailerContext();
		GateAccount account = terminal.getAccount();
	
		// The branch follows the account's current setting, not the `isShowMessageListNewer` field
		// fixed at construction.
		if(account.isShowMessageListNewer())
		{
			return createPageLinkNewer(xgate, terminal, curPage);
		}
	
		// A UID lookup that returns null falls back to `MessageUid(0)`, so the `toEncodeString`
		// calls in the final tags always have an object. The bottom lookup clamps the index at 0
		// for an empty mailbox.
		MessageUid top_uid = context.getUidFromMessageNumber(0L);
		if(top_uid == null)
			top_uid = new MessageUid(0L);
		
		MessageUid bottom_uid = context.getUidFromMessageNumber(Math.max(context.getTotalCount() - 1, 0));
		if(bottom_uid == null)
			bottom_uid = new MessageUid(0L);
		
		StringBuffer pages = new StringBuffer();
		// The count comes from the mailer context, not from the `total` field, so it can differ
		// from the count used to build `pages`.
		int count = context.getTotalCount();
		
		// ページナビが必要なぐらい件数があるかどうか
		// １ページ分以下だったら非表示
		if(count <= pageSize)
		{
			return "";
		}
	
		MessageUid prev_uid = null;
		MessageUid next_uid = null;
		
		String prev = null;
		if(curPage > 0)
		{
			// `curPage` must index into `pages`: a value beyond `pages.length` makes
			// `pages[curPage - 1]` throw. In this variant the link tag carries the page index
			// rather than an encoded UID.
			prev_uid = context.getUidFromMessageNumber(this.pages[curPage-1]);
			String[][] tags = {
					{"%%prev_uid%%", Integer.toString(curPage-1)},
					{"%%prev%%", xgate.getResourceString(terminal.getLanguage(), "LABEL_PREVPAGE")}
				};
			prev = terminal.replaceStringFromTemplate("msglist_page_prev", tags);
		}
		else
		{
			prev = terminal.getIncludeTemplateString("msglist_page_space");
		}
		
		String next = null;
		// `next_uid` is never assigned in this variant, so the final `%%next_uid%%` tag always
		// receives the space template.
		if(curPage < this.pages.length - 1)
		{
			String[][] tags = {
					{"%%next_uid%%", Integer.toString(curPage+1)},
					{"%%next%%", xgate.getResourceString(terminal.getLanguage(), "LABEL_NEXTPAGE")}
				};
			next = terminal.replaceStringFromTemplate("msglist_page_next", tags);
		}
		else
		{
			next = terminal.getIncludeTemplateString("msglist_page_space");
		}
		
		int p = 0;
		for(int n = 0; n < this.pages.length; n++)
		{
			// A page is shown when it is among the last `LINK_PAGE` pages or starts at most
			// `LINK_BEFORE_PAGE` pages before the current one. With 20 pages and curPage 8, pages
			// from index 4 onward qualify.
			if(n >= this.pages.length - this.LINK_PAGE ||
					n > curPage - this.LINK_BEFORE_PAGE - 1)
			{
				{
					// Both `%%uid%%` and `%%page%%` get the 1-based page number here, not a
					// message UID.
					String[][] tags = {
							{"%%uid%%", Integer.toString(n+1)},
							{"%%page%%", String.valueOf(n+1)}
						};
					if(curPage == n)
						pages.append(terminal.replaceStringFromTemplate("msglist_page_unlink", tags));
					else
						pages.append(terminal.replaceStringFromTemplate("msglist_page_link", tags));
				}
				
				// The loop breaks only once p exceeds `LINK_PAGE`, so up to 11 links appear: with
				// 20 pages and curPage 8 it emits indexes 4 through 14.
				p++;
				if(p > this.LINK_PAGE)
					break;
			}
			
		}
		
		{
			String space = terminal.getIncludeTemplateString("msglist_page_space");
	
			String[][] tags = {
					{"%%prev_uid%%", prev_uid == null ? space : prev_uid.toEncodeString()},
					{"%%prev%%", prev},
					{"%%next_uid%%", next_uid == null ? space : next_uid.toEncodeString()},
					{"%%next%%", next},
					{"%%top_uid%%", top_uid.toEncodeString()},
					{"%%bottom_uid%%", bottom_uid.toEncodeString()},
					{"%%pages%%", pages.toString()}
				};
			
			return terminal.replaceStringFromTemplate("msglist_page", tags);
		}
	
	}

	/**
	 * ナビゲーションリンク一覧部分のHTMLソースを作成します
	 * @param xgate
	 * @param xgContext
	 * @param curPage	表示中ページ番号
	 * @return
	 */
	public String createNavigationPage(final XGate xgate, final XGateContext xgContext, final int curPage)
	{
		MailerContext context = xgContext.getMailerContext();
		GateAccount account = xgContext.getAccount();
	
		// Same checks as `createNavigationPage_new`, but this variant resolves real message UIDs
		// for the prev, next and page links.
		if(account.isShowMessageListNewer())
		{
			return createPageLinkNewer(xgate, xgContext, curPage);
		}
	
		MessageUid top_uid = context.getUidFromMessageNumber(0L);
		if(top_uid == null)
			top_uid = new MessageUid(0L);
		
		MessageUid bottom_uid = context.getUidFromMessageNumber(Math.max(context.getTotalCount() - 1, 0));
		if(bottom_uid == null)
			bottom_uid = new MessageUid(0L);
		
		StringBuffer pages = new StringBuffer();
		int count = context.getTotalCount();
		
		// ページナビが必要なぐらい件数があるかどうか
		// １ページ分以下だったら非表示
		if(count <= pageSize)
		{
			return "";
		}
	
		MessageUid prev_uid = null;
		MessageUid next_uid = null;
		
		String prev = null;
		if(curPage > 0)
		{
			// The UID of the previous page's first message is looked up. If the lookup fails, the
			// space template is used in place of the UID.
			prev_uid = context.getUidFromMessageNumber(this.pages[curPage-1]);
			String[][] tags = {
					{"%%prev_uid%%", prev_uid == null ? xgContext.getIncludeTemplateString("msglist_page_space") : prev_uid.toEncodeString()},
					{"%%prev%%", xgate.getResourceString(xgContext.getLanguage(), "LABEL_PREVPAGE")}
				};
			prev = xgContext.replaceStringFromTemplate("msglist_page_prev", tags);
		}
		else
		{
			prev = xgContext.getIncludeTemplateString("msglist_page_space");
		}
		
		String next = null;
		if(curPage < this.pages.length - 1)
		{
			// Unlike the `_new` variant, `next_uid` is set here, so the outer template also gets a
			// real next UID.
			next_uid = context.getUidFromMessageNumber(this.pages[curPage+1]);
			String[][] tags = {
					{"%%next_uid%%", next_uid == null ? xgContext.getIncludeTemplateString("msglist_page_space") : next_uid.toEncodeString()},
					{"%%next%%", xgate.getResourceString(xgContext.getLanguage(), "LABEL_NEXTPAGE")}
				};
			next = xgContext.replaceStringFromTemplate("msglist_page_next", tags);
		}
		else
		{
			next = xgContext.getIncludeTemplateString("msglist_page_space");
		}
		
		int p = 0;
		for(int n = 0; n < this.pages.length; n++)
		{
			if(n >= this.pages.length - this.LINK_PAGE ||
					n > curPage - this.LINK_BEFORE_PAGE - 1)
			{
				// Each page link targets the UID of that page's first message, taken from
				// `pages[n]`.
				MessageUid uid = xgContext.getMailerContext().getUidFromMessageNumber(this.pages[n]);
				
				// When the UID cannot be resolved the link is skipped, but p is still incremented
				// below, so a skipped page still uses a slot in the window.
				if(uid != null)
				{
					String[][] tags = {
							{"%%uid%%", uid.toEncodeString()},
							{"%%page%%", String.valueOf(n+1)}
						};
					if(curPage == n)
						pages.append(xgContext.replaceStringFromTemplate("msglist_page_unlink", tags));
					else
						pages.append(xgContext.replaceStringFromTemplate("msglist_page_link", tags));
				}
				
				p++;
				if(p > this.LINK_PAGE)
					break;
			}
			
		}
		
		{
			String space = xgContext.getIncludeTemplateString("msglist_page_space");
	
			String[][] tags = {
					{"%%prev_uid%%", prev_uid == null ? space : prev_uid.toEncodeString()},
					{"%%prev%%", prev},
					{"%%next_uid%%", next_uid == null ? space : next_uid.toEncodeString()},
					{"%%next%%", next},
					{"%%top_uid%%", top_uid.toEncodeString()},
					{"%%bottom_uid%%", bottom_uid.toEncodeString()},
					{"%%pages%%", pages.toString()}
				};
			
			return xgContext.replaceStringFromTemplate("msglist_page", tags);
		}
	
	}

	/**
	 * 降順ページリンク一覧部分のコンテンツを作成します
	 * @param xgate
	 * @param xgContext
	 * @param curPage
	 * @return
	 */
	private String createPageLinkNewer(
			final XGate xgate,
			final XGateContext xgContext,
			final int curPage)
	{
		MailerContext context = xgContext.getMailerContext();
		// For newest-first order the highest message number is the top and message 0 is the
		// bottom, the reverse of the ascending variant.
		MessageUid top_uid = context.getUidFromMessageNumber(Math.max(context.getTotalCount() - 1, 0));
		if(top_uid == null)
			top_uid = new MessageUid(0L);
		MessageUid bottom_uid = context.getUidFromMessageNumber(0L);
		if(bottom_uid == null)
			bottom_uid = new MessageUid(0L);
	
		StringBuffer pages = new StringBuffer();
		String prev = null;
	
		// ページナビが必要なぐらい件数があるかどうか
		// １ページ分以下だったら非表示
		if(this.pages.length <= 1)
		{
			// Unlike the ascending variants, this check uses the page count: a single page or none
			// produces no navigation.
			return "";
		}
	
		MessageUid prev_uid = null;
		MessageUid next_uid = null;
		
		if(curPage > 0)
		{
			prev_uid = context.getUidFromMessageNumber(this.pages[curPage-1]);
			
			String[][] prevTags = {
					{"%%prev_uid%%", prev_uid == null ? xgContext.getIncludeTemplateString("msglist_page_space") : prev_uid.toEncodeString()},
					{"%%prev%%", xgate.getResourceString(xgContext.getLanguage(), "LABEL_PREVPAGE")}
				};
			prev = xgContext.replaceStringFromTemplate("msglist_page_prev", prevTags);
		}
		else
		{
			prev = xgContext.getIncludeTemplateString("msglist_page_space");
		}
		
		String next = null;
		if(curPage < this.pages.length - 1)
		{
			next_uid = context.getUidFromMessageNumber(this.pages[curPage+1]);
			
			String[][] nextTags = {
					{"%%next_uid%%", next_uid == null ? xgContext.getIncludeTemplateString("msglist_page_space") : next_uid.toEncodeString()},
					{"%%next%%", xgate.getResourceString(xgContext.getLanguage(), "LABEL_NEXTPAGE")}
				};
			next = xgContext.replaceStringFromTemplate("msglist_page_next", nextTags);
		}
		else
		{
			next = xgContext.getIncludeTemplateString("msglist_page_space");
		}
		
		// ページ番号の作成
		int p = 0;
		for(int n = 0; n < this.pages.length; n++)
		{
			// Using `>=` here lets the window start one page earlier than in the ascending
			// variants, at curPage - 5. With 20 pages and curPage 8, it starts at index 3.
			if(n >= this.pages.length - this.LINK_PAGE || n >= curPage - this.LINK_BEFORE_PAGE - 1)
			{
				MessageUid uid = xgContext.getMailerContext().getUidFromMessageNumber(this.pages[n]);
				
				if(uid != null)
				{
					String[][] tags = {
							{"%%uid%%", uid.toEncodeString()},
							{"%%page%%", String.valueOf(n+1)}
						};
					if(curPage == n)
						pages.append(xgContext.replaceStringFromTemplate("msglist_page_unlink", tags));
					else
						pages.append(xgContext.replaceStringFromTemplate("msglist_page_link", tags));
				}
				
				// Pre-increment with `>=` caps this variant at `LINK_PAGE` links, so the example
				// above emits indexes 3 through 12.
				if((++p) >= this.LINK_PAGE)
					break;
			}
			
		}
		
		{
			String space = xgContext.getIncludeTemplateString("msglist_page_space");
	
			String[][] tags = {
					{"%%prev_uid%%", prev_uid == null ? space : prev_uid.toEncodeString()},
					{"%%prev%%", prev},
					{"%%next_uid%%", next_uid == null ? space : next_uid.toEncodeString()},
					{"%%next%%", next},
					{"%%top_uid%%", top_uid.toEncodeString()},
					{"%%bottom_uid%%", bottom_uid.toEncodeString()},
					{"%%pages%%", pages.toString()}
				};
			
			return xgContext.replaceStringFromTemplate("msglist_page", tags);
		}
	
	}

}
