<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<p>${MSG}</p>
<p><a href="topmenu.do">メニューへ</a></p>
</body></html>
