<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>ログ</h1>
<html:form action="/log">
<input type="hidden" name="cmd" value="commit">
<table>
<tr><td>テキストログを出力</td><td><html:checkbox property="isUseTextLog"/></td></tr>
<tr><td>テキストログファイル</td><td><html:text property="textLogfilePath" size="50"/></td></tr>
<tr><td>HTMLログを出力</td><td><html:checkbox property="isUseHtmlLog"/></td></tr>
<tr><td>HTMLログファイル</td><td><html:text property="htmlLogfilePath" size="50"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
</body></html>
