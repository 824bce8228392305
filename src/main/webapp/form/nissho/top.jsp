<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<h1>xGate アカウント登録</h1>
<a href="new.jsp">新規登録</a><br>
<a href="login.jsp">登録内容の変更・削除</a>
</body></html>
