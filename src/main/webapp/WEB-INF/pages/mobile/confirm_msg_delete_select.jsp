<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><%--
 DELETE_SELECT_MESSAGES_CONFIRM: yes = DELETE_SELECT_MESSAGES (select..., uid = list top after), no = list
--%><%
	String[] s = (String[]) request.getAttribute("uids"), t = (String[]) request.getAttribute("subjects");
	String n = (String) request.getAttribute("uid");
	StringBuffer y = new StringBuffer(u).append("DELETE_SELECT_MESSAGES");
	for (int i = 0; i < s.length; i++)
		y.append("&amp;select=").append(s[i]);
	if (n != null)
		y.append("&amp;").append(j).append("uid=").append(n);
%><%=top(k, ja ? "íœ" : "Delete")%><% for (int i = 0; i < t.length; i++) { %><%=h(t[i], k)%><%=br%>
<% } %><%=ja ? "‘I‘ð‚µ‚½ƒ[ƒ‹‚ðíœ‚µ‚Ü‚·‚©?" : "Delete the selected mail?"%><%=br%>
<%=a(k, y.toString(), ja ? "‚Í‚¢" : "Yes")%>
<%=a(k, u + "ST&amp;" + j + "uid=" + request.getAttribute("uid0"), ja ? "‚¢‚¢‚¦" : "No")%>
<%=end(k)%>
