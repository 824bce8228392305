<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>アドレス帳</h1>
<html:form action="/addressBook">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>アドレス帳を使用</td><td><html:checkbox property="isUse" value="yes"/></td></tr>
<tr><th colspan="2">共有アドレス帳(LDAP)</th></tr>
<tr><td>LDAP URL</td><td><html:text property="publicUrl" size="50"/></td></tr>
<tr><td>検索ベースDN</td><td><html:text property="publicDn" size="50"/></td></tr>
<tr><td>表示件数</td><td><html:text property="publicShowCount"/><html:errors property="publicShowCount"/></td></tr>
<tr><td>名前の属性</td><td><html:text property="publicCn"/></td></tr>
<tr><td>メールアドレスの属性</td><td><html:text property="publicMail"/></td></tr>
<tr><th colspan="2">個人アドレス帳</th></tr>
<tr><td>最大件数</td><td><html:text property="personalMaxCount"/><html:errors property="personalMaxCount"/></td></tr>
<tr><td>保存先</td><td><html:radio property="personalSaveTo" value="0"/>ファイル <html:radio property="personalSaveTo" value="1"/>LDAP</td></tr>
<tr><td>保存ディレクトリ</td><td><bean:write name="addressBookForm" property="personalDirPath"/></td></tr>
<tr><td>LDAP URL</td><td><html:text property="personalUrl" size="50"/></td></tr>
<tr><td>検索ベースDN</td><td><html:text property="personalDn" size="50"/></td></tr>
<tr><td>管理者DN</td><td><html:text property="personalManager" size="50"/></td></tr>
<tr><td>管理者パスワード</td><td><html:password property="personalPassword"/></td></tr>
<tr><td>ユーザーエントリのRDN</td><td><html:text property="personalRdn"/></td></tr>
<tr><td>ユーザーエントリ定義</td><td><bean:write name="addressBookForm" property="personalEntryPath"/></td></tr>
<tr><td>アドレス属性の対応表</td><td><bean:write name="addressBookForm" property="personalAddrAttribute"/></td></tr>
<tr><td>アドレスエントリのRDN</td><td><html:text property="personalAddrRdn"/></td></tr>
<tr><td>アドレスエントリ定義</td><td><bean:write name="addressBookForm" property="personalAddrEntry"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="addressBookDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
