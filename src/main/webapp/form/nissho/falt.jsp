<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<a href="AccountManager?proc=goback">戻る</a><br>
<a href="AccountManager?proc=gotop">トップ</a>
</body></html>
