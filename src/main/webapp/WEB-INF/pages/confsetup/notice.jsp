<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>着信通知</h1>
<html:form action="/notice">
<input type="hidden" name="cmd" value="commit">
<table>
<tr><td>着信通知を使用</td><td><html:checkbox property="isUse"/></td></tr>
<tr><td>確認間隔(分)</td><td><html:text property="interval"/></td></tr>
<tr><td>通知メールの雛形</td><td><bean:write name="noticeForm" property="filename"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
</body></html>
