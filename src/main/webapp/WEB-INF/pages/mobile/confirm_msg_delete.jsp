<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><%--
 DELETE_MESSAGE_CONFIRM: yes = DELETE_MESSAGE (del, uid = next mail; PC: uid = the mail), no = back to the mail
--%><%
	String d = (String) request.getAttribute("del"), n = (String) request.getAttribute("uid");
%><%=top(k, ja ? "íœ" : "Delete")%><%=h(request.getAttribute("subject"), k)%><%=br%>
<%=ja ? "‚±‚Ìƒ[ƒ‹‚ðíœ‚µ‚Ü‚·‚©?" : "Delete this mail?"%><%=br%>
<%=a(k, u + "DM&amp;" + ("pc".equals(term) ? "uid=" + d : j + "del=" + d + (n == null ? "" : "&amp;" + j + "uid=" + n)), ja ? "‚Í‚¢" : "Yes")%>
<%=a(k, u + "SM&amp;" + j + "uid=" + d, ja ? "‚¢‚¢‚¦" : "No")%>
<%=end(k)%>
