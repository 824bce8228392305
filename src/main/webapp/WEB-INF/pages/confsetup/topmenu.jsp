<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>動作環境設定メニュー</h1>
<ul>
<li><a href="basic.do">基本設定</a></li>
<li><a href="common.do">共通設定</a></li>
<li><a href="accountBasic.do">アカウント設定</a></li>
<li><a href="addressBook.do">アドレス帳</a></li>
<li><a href="auth.do">端末ID認証</a></li>
<li><a href="custom.do">カスタマイズ</a></li>
<li><a href="group.do">グループ管理</a></li>
<li><a href="javacat.do">添付ファイル変換</a></li>
<li><a href="ldap.do">LDAPアカウント管理</a></li>
<li><a href="terminal.do">端末別設定</a></li>
<li><a href="acl.do">アクセス制御</a></li>
<li><a href="log.do">ログ</a></li>
<li><a href="notice.do">着信通知</a></li>
<li><a href="otp.do">ワンタイムパスワード</a></li>
<li><a href="spamFilter.do">スパムフィルタ</a></li>
<li><a href="changePassword.do">管理者パスワード変更</a></li>
<li><a href="licenseInfo.do">ライセンス情報</a></li>
<li><a href="license.do">ライセンス登録</a></li>
</ul>
<html:form action="/topmenu"><html:cancel value="ログアウト"/></html:form>
</body></html>
