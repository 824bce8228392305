<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<h1>メニュー</h1>
<%=e(session.getAttribute("name"))%> (<%=e(session.getAttribute("pcmail"))%>)<br>
<a href="edit.jsp">登録内容の変更</a><br>
<a href="delete.jsp">登録の削除</a><br>
<a href="AccountManager?proc=gotop">トップ</a>
</body></html>
