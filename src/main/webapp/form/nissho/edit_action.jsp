<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<p>変更しました。xGate の URL をメールでお送りしました。</p>
<a href="menu.jsp">メニュー</a>
</body></html>
