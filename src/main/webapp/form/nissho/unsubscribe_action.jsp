<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<p>削除しました。ご利用ありがとうございました。</p>
<a href="AccountManager?proc=gotop">トップ</a>
</body></html>
