<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<h1>ログイン</h1>
<form action="AccountManager" method="post"><input type="hidden" name="proc" value="login">
PC のメールアドレス <input name="pcmail" value="<%=e(session.getAttribute("pcmail"))%>"><br>
メールのパスワード <input type="password" name="password"><br>
<input type="submit" value="ログイン"></form>
<a href="AccountManager?proc=gotop">トップ</a>
</body></html>
