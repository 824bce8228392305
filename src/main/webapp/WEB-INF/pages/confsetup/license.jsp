<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>ライセンス登録</h1>
<html:errors/>
<html:form action="/license">
<input type="hidden" name="cmd" value="commit">
ライセンスコード
<html:text property="code1" size="8"/>-<html:text property="code2" size="8"/>-<html:text property="code3" size="8"/>-<html:text property="code4" size="8"/>
<br><html:submit value="登録"/> <html:cancel value="キャンセル"/>
</html:form>
</body></html>
