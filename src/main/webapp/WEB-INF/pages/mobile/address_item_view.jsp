<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><%@ page import="jp.co.pellarex.xgate.addressbook.AddressBookEntry" %><%--
 SHOW_ADDRESSBOOK_VIEW: one address book entry; edit (EAI), mail to it (SME toAddress), list (SAL)
--%><%
	AddressBookEntry e = (AddressBookEntry) request.getAttribute("entry");
	String r = h(request.getAttribute("errmsg"), k);
%><%=top(k, h(e.getNickName(), k))%><% if (r.length() > 0) { %><%=r%><%=br%>
<% } %><%=h(e.getNickName(), k)%><%=br%>
<%=h(e.getKana(), k)%><%=br%>
<%=h(e.getMailAddress(), k)%><%=br%>
<%=h(e.getPhone(), k)%><%=br%>
<%=h(e.getAddress(), k)%><%=br%>
<%=a(k, u + "SME&amp;toAddress=" + h(java.net.URLEncoder.encode(e.getMailAddress(), "Shift_JIS"), k), ja ? "メール作成" : "Send mail")%>
<%=a(k, u + "EAI&amp;id=" + h(request.getAttribute("id"), k), ja ? "編集" : "Edit")%>
<%=a(k, u + "SAL", ja ? "アドレス帳" : "Address book")%>
<%=end(k)%>
