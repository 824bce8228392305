<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><%--
 Portal (HOME): inbox with unseen count, and the menu
--%><%
	Object sn = request.getAttribute("subno");
	String q = sn == null ? "" : "&amp;subno=" + h(java.net.URLEncoder.encode(sn.toString(), "Shift_JIS"), k);
%><%=top(k, ja ? "メニュー" : "Menu")%><%=a(k, u + "SI" + q, h(request.getAttribute("inboxname"), k) + "(" + request.getAttribute("unseen") + ")")%>
<%=a(k, u + "SME" + q, ja ? "新規作成" : "New mail")%>
<%=a(k, u + "SMB&amp;acmd=CHANGE_MAILBOX" + q, ja ? "フォルダ一覧" : "Folders")%>
<%=a(k, u + "SAL" + q, ja ? "アドレス帳" : "Address book")%>
<%=a(k, u + "CMM" + q, ja ? "メール検索" : "Search")%>
<%=a(k, u + "LOGOUT" + q, ja ? "ログアウト" : "Logout")%>
<%=end(k)%>
