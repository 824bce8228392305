<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>アカウント設定</h1>
<html:form action="/accountBasic">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>エイリアスの最大数</td><td><html:text property="maxAliasNumber"/><html:errors property="maxAliasNumber"/></td></tr>
<tr><td>フィルタの最大数</td><td><html:text property="maxFilterNumber"/><html:errors property="maxFilterNumber"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="accountBasicDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
