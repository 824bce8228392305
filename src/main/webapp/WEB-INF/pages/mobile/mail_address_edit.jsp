<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><%--
 MAIL_ADDRESS_ENTRY / MAIL_ADDRESS_EDIT: address (adr, already escaped by the writer) -> MAIL_ADDRESS_SET (id, adr)
--%><%
	String i = h(request.getAttribute("id"), k), r = String.valueOf(request.getAttribute("adr"));
	String t = ja ? "ˆ¶æ" : "To", c = ja ? "ŽæÁ" : "Cancel";
	if (k == 2) {
%><HDML VERSION=3.0>
<ENTRY KEY=adr DEFAULT="<%=r%>"><ACTION TYPE=ACCEPT TASK=GO METHOD=POST DEST="<%=u%>MAS&amp;id=<%=i%>" POSTDATA="adr=$(adr)"><ACTION TYPE=SOFT1 LABEL="<%=c%>" TASK=GO DEST="<%=u%>SMM"><%=t%>:</ENTRY>
</HDML>
<% } else { %><%=top(k, t)%><% if (k == 1) { %><%=t%>:<input name="adr" value="<%=r%>"/><br/>
<anchor>OK<go href="<%=u%>MAS&amp;id=<%=i%>" method="post"><postfield name="adr" value="$(adr)"/></go></anchor><br/>
<% } else { %><form action="<%=u%>MAS&amp;id=<%=i%>" method="post">
<%=t%>:<br><input type="text" name="adr" value="<%=r%>" <x:inputmode mode="alphabet"/>><br>
<input type="submit" value="OK">
</form>
<% } %><%=a(k, u + "SMM", c)%><%=end(k)%><% } %>
