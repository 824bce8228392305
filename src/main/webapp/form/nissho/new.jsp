<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<h1>新規登録</h1>
<form action="AccountManager" method="post"><input type="hidden" name="proc" value="new">
PC のメールアドレス <input name="pcmail" value="<%=e(session.getAttribute("pcmail"))%>"><br>
携帯のメールアドレス <input name="cellmail" value="<%=e(session.getAttribute("cellmail"))%>"><br>
名前 <input name="name" value="<%=e(session.getAttribute("name"))%>"><br>
メールのパスワード <input type="password" name="password"><br>
鍵コード <input type="password" name="keycode"><br>
鍵コード (確認) <input type="password" name="keycode2"><br>
<input type="submit" value="確認"></form>
<a href="AccountManager?proc=gotop">トップ</a>
</body></html>
