<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<h1>登録の削除</h1>
<%=e(session.getAttribute("pcmail"))%> の xGate アカウントを削除します。<br>
<form action="AccountManager" method="post"><input type="hidden" name="proc" value="delete">
<%=CARRIER%><input type="submit" value="削除"></form>
<a href="menu.jsp">メニュー</a>
</body></html>
