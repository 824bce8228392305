<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<h1>登録内容の確認</h1>
PC のメールアドレス: <%=e(session.getAttribute("pcmail"))%><br>
携帯のメールアドレス: <%=e(session.getAttribute("cellmail"))%><br>
名前: <%=e(session.getAttribute("name"))%><br>
<form action="AccountManager" method="post"><input type="hidden" name="proc" value="create">
<%=CARRIER%><input type="submit" value="登録"></form>
<a href="new.jsp">修正</a>
</body></html>
