<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>管理者パスワード変更</h1>
<html:errors/>
<html:form action="/changePassword">
<input type="hidden" name="cmd" value="commit">
<table>
<tr><td>新しいパスワード</td><td><html:password property="password1" redisplay="false"/></td></tr>
<tr><td>新しいパスワード(確認用)</td><td><html:password property="password2" redisplay="false"/></td></tr>
</table>
<html:submit value="変更"/> <html:cancel value="キャンセル"/>
</html:form>
</body></html>
