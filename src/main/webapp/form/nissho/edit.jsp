<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<h1>登録内容の変更</h1>
PC のメールアドレス: <%=e(session.getAttribute("pcmail"))%><br>
<form action="AccountManager" method="post"><input type="hidden" name="proc" value="edit">
携帯のメールアドレス <input name="cellmail" value="<%=e(session.getAttribute("cellmail"))%>"><br>
名前 <input name="name" value="<%=e(session.getAttribute("name"))%>"><br>
鍵コード <input type="password" name="keycode"><br>
鍵コード (確認) <input type="password" name="keycode2"><br>
<input type="submit" value="確認"></form>
<a href="menu.jsp">メニュー</a>
</body></html>
