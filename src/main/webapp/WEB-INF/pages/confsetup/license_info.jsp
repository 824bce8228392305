<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>ライセンス情報</h1>
<table>
<tr><td>ライセンスコード</td><td>${key.code}</td></tr>
<tr><td>種別</td><td>${key.trial ? '試用版' : '製品版'}</td></tr>
<tr><td>最大アカウント数</td><td>${key.unlimited ? '無制限' : key.maxCount}</td></tr>
</table>
<html:form action="/licenseInfo">
<input type="hidden" name="cmd" value="commit">
<html:submit value="戻る"/>
</html:form>
<p><a href="license.do">ライセンス登録</a></p>
</body></html>
