<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<p>登録しました。xGate の URL をメールでお送りしました。</p>
<a href="AccountManager?proc=gotop">トップ</a>
</body></html>
