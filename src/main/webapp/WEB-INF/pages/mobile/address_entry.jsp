<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><%@ page import="jp.co.pellarex.xgate.addressbook.AddressBookEntry" %><%--
 CREATE_NEW_ADDRESS_ENTRY_MOBILE / EDIT_ADDRESSBOOK_ITEM_MOBILE: entry form -> CNA action=commit
 (id: -1 = new; uid: mail to go back to, xuid is the decoded UID)
--%><%
	AddressBookEntry e = (AddressBookEntry) request.getAttribute("entry");
	if (e == null)
		e = new AddressBookEntry();
	String i = h(request.getAttribute("id"), k), x = (String) request.getAttribute("xuid");
	if (i.length() == 0)
		i = "-1";
	x = x == null || x.length() == 0 ? "" : new jp.co.pellarex.net.MessageUid(x).toEncodeString();
	String r = h(request.getAttribute("errmsg"), k), t = ja ? "アドレス帳" : "Address book", l = ja ? "登録" : "Save";
	String nn = h(e.getNickName(), k), kn = h(e.getKana(), k), ma = h(e.getMailAddress(), k), ph = h(e.getPhone(), k), ad = h(e.getAddress(), k);
	String[] f = ja ? new String[] {"名前", "フリガナ", "メールアドレス", "電話番号", "住所"}
		: new String[] {"Name", "Kana", "Mail address", "Phone", "Address"};
	String q = u + "CNA&amp;action=commit&amp;id=" + i + "&amp;acmd=" + h(request.getAttribute("acmd"), k) + "&amp;" + j + "uid=" + x;
	if (k == 2) {
%><HDML VERSION=3.0>
<ENTRY KEY=nickname DEFAULT="<%=nn%>"><ACTION TYPE=ACCEPT TASK=GO DEST=#k><ACTION TYPE=SOFT1 LABEL="<%=ja ? "戻る" : "Back"%>" TASK=GO DEST="<%=u%>SAL"><% if (r.length() > 0) { %><%=r%><BR><% } %><%=f[0]%>:</ENTRY>
<ENTRY NAME=k KEY=kana DEFAULT="<%=kn%>" EMPTYOK=TRUE><ACTION TYPE=ACCEPT TASK=GO DEST=#m><%=f[1]%>:</ENTRY>
<ENTRY NAME=m KEY=mailaddress DEFAULT="<%=ma%>"><ACTION TYPE=ACCEPT TASK=GO DEST=#p><%=f[2]%>:</ENTRY>
<ENTRY NAME=p KEY=phone DEFAULT="<%=ph%>" EMPTYOK=TRUE><ACTION TYPE=ACCEPT TASK=GO DEST=#a><%=f[3]%>:</ENTRY>
<ENTRY NAME=a KEY=address DEFAULT="<%=ad%>" EMPTYOK=TRUE><ACTION TYPE=ACCEPT LABEL="<%=l%>" TASK=GO METHOD=POST DEST="<%=q%>" POSTDATA="nickname=$(nickname)&amp;kana=$(kana)&amp;mailaddress=$(mailaddress)&amp;phone=$(phone)&amp;address=$(address)"><%=f[4]%>:</ENTRY>
</HDML>
<% } else { %><%=top(k, t)%><% if (r.length() > 0) { %><%=r%><%=br%>
<% } if (k == 1) { %><%=f[0]%>:<input name="nickname" value="<%=nn%>"/><br/>
<%=f[1]%>:<input name="kana" value="<%=kn%>"/><br/>
<%=f[2]%>:<input name="mailaddress" value="<%=ma%>"/><br/>
<%=f[3]%>:<input name="phone" value="<%=ph%>"/><br/>
<%=f[4]%>:<input name="address" value="<%=ad%>"/><br/>
<anchor><%=l%><go href="<%=q%>" method="post"><postfield name="nickname" value="$(nickname)"/><postfield name="kana" value="$(kana)"/><postfield name="mailaddress" value="$(mailaddress)"/><postfield name="phone" value="$(phone)"/><postfield name="address" value="$(address)"/></go></anchor><br/>
<% } else { %><form action="<%=q%>" method="post">
<%=f[0]%>:<br><input type="text" name="nickname" value="<%=nn%>" <x:inputmode mode="hiragana"/>><br>
<%=f[1]%>:<br><input type="text" name="kana" value="<%=kn%>" <x:inputmode mode="katakana"/>><br>
<%=f[2]%>:<br><input type="text" name="mailaddress" value="<%=ma%>" <x:inputmode mode="alphabet"/>><br>
<%=f[3]%>:<br><input type="text" name="phone" value="<%=ph%>" <x:inputmode mode="numeric"/>><br>
<%=f[4]%>:<br><input type="text" name="address" value="<%=ad%>" <x:inputmode mode="hiragana"/>><br>
<input type="submit" value="<%=l%>">
</form>
<% } %><%=a(k, u + "SAL", ja ? "戻る" : "Back")%><%=end(k)%><% } %>
