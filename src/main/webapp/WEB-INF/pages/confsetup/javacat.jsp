<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>添付ファイル変換</h1>
<html:form action="/javacat">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>添付ファイル変換を使用</td><td><html:checkbox property="isUse" value="yes"/></td></tr>
<tr><td>変換する最大ファイルサイズ</td><td><html:text property="convertfilesize"/><html:errors property="convertfilesize"/></td></tr>
<tr><td>MIMEタイプの設定ファイル</td><td><bean:write name="javacatForm" property="extramimetype"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="javacatDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
