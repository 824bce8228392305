<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<h1>変更内容の確認</h1>
PC のメールアドレス: <%=e(session.getAttribute("pcmail"))%><br>
携帯のメールアドレス: <%=e(session.getAttribute("cellmail"))%><br>
名前: <%=e(session.getAttribute("name"))%><br>
<form action="AccountManager" method="post"><input type="hidden" name="proc" value="modify">
<%=CARRIER%><input type="submit" value="変更"></form>
<a href="edit.jsp">修正</a>
</body></html>
