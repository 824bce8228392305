<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>LDAPアカウント管理</h1>
<html:form action="/ldap">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>LDAPでアカウントを管理</td><td><html:checkbox property="useLdap" value="yes"/></td></tr>
<tr><td>LDAP URL</td><td><html:text property="url" size="50"/></td></tr>
<tr><td>検索ベースDN</td><td><html:text property="dn" size="50"/></td></tr>
<tr><td>エントリ名の属性</td><td><html:text property="entryname"/></td></tr>
<tr><td>エントリ名の値</td><td><html:select property="entryvalue"><html:option value="0">ログイン名</html:option><html:option value="1">氏名</html:option><html:option value="2">携帯電話番号</html:option><html:option value="3">メールアドレス</html:option></html:select></td></tr>
<tr><td>アカウント削除時にエントリも削除</td><td><html:checkbox property="deleteentry" value="yes"/></td></tr>
<tr><td>管理者DN</td><td><html:text property="manager" size="50"/></td></tr>
<tr><td>管理者パスワード(変更時のみ入力)</td><td><html:password property="password" redisplay="false"/></td></tr>
<tr><td>属性の対応表</td><td><bean:write name="ldapForm" property="attributetable"/></td></tr>
<tr><td>エントリ定義</td><td><bean:write name="ldapForm" property="entrytable"/></td></tr>
<tr><td>検索属性</td><td><logic:iterate id="a" name="ldapForm" property="attrs"><bean:write name="a" property="name"/> (<bean:write name="a" property="attr"/>)<br></logic:iterate></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="ldapDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
