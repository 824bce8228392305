<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>xGate 動作環境設定 ログイン</h1>
<html:errors/>
<html:form action="/login" focus="password">
管理者パスワード <html:password property="password" redisplay="false"/>
<html:submit value="ログイン"/>
</html:form>
</body></html>
