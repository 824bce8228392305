<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>グループ管理</h1>
<html:errors/>
<html:form action="/group">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>グループ管理を使用</td><td><html:checkbox property="isUse" value="yes"/></td></tr>
<tr><td>グループ情報の保存先</td><td><html:radio property="entry" value="file"/>ファイル <html:radio property="entry" value="ldap"/>LDAP</td></tr>
<tr><td>グループファイル</td><td><bean:write name="groupForm" property="filename"/></td></tr>
<tr><td>検索ベースDN</td><td><html:text property="ldapdn" size="50"/></td></tr>
<tr><td>エントリ名の属性</td><td><html:text property="entryname"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="groupDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
