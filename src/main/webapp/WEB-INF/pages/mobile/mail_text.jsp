<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><%--
 MAIL_TEXT_ENTRY: body text -> MAIL_TEXT_SET (text); cancel = SHOW_MAIL_MENU
--%><%
	String b = h(request.getAttribute("body"), k), t = ja ? "–{•¶" : "Text", c = ja ? "ŽæÁ" : "Cancel";
	if (k == 2) {
%><HDML VERSION=3.0>
<ENTRY KEY=text DEFAULT="<%=b%>"><ACTION TYPE=ACCEPT TASK=GO METHOD=POST DEST="<%=u%>MTS" POSTDATA="text=$(text)"><ACTION TYPE=SOFT1 LABEL="<%=c%>" TASK=GO DEST="<%=u%>SMM"><%=t%>:</ENTRY>
</HDML>
<% } else { %><%=top(k, t)%><% if (k == 1) { %><input name="text" value="<%=b%>"/><br/>
<anchor>OK<go href="<%=u%>MTS" method="post"><postfield name="text" value="$(text)"/></go></anchor><br/>
<% } else { %><form action="<%=u%>MTS" method="post">
<textarea name="text" rows="6" cols="20" <x:inputmode mode="hiragana"/>><%=b%></textarea><br>
<input type="submit" value="OK">
</form>
<% } %><%=a(k, u + "SMM", c)%><%=end(k)%><% } %>
