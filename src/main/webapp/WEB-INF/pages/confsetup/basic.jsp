<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>基本設定</h1>
<html:form action="/basic">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>仮想ホスト名</td><td><html:text property="virtualHost"/></td></tr>
<tr><td>実ホスト名</td><td><html:text property="realHost"/></td></tr>
<tr><td>受信サーバーの種類</td><td><html:select property="serverType"><html:option value="imap">IMAP</html:option><html:option value="cimap">IMAP(cimap)</html:option><html:option value="mimap">IMAP(mimap)</html:option><html:option value="pop">POP</html:option><html:option value="apop">APOP</html:option></html:select></td></tr>
<tr><td>受信サーバー</td><td><html:text property="recvHost"/> ポート <html:text property="recvHostPort" size="5"/><html:errors property="recvHostPort"/></td></tr>
<tr><td>SMTPサーバー</td><td><html:text property="smtpHost"/> ポート <html:text property="smtpPort" size="5"/><html:errors property="smtpPort"/></td></tr>
<tr><td>FQDN</td><td><html:text property="fqdn"/></td></tr>
<tr><td>URL通知メールのSMTPサーバー</td><td><html:text property="urlNotificationSmtpServer"/> ポート <html:text property="urlNotificationSmtpServerPort" size="5"/><html:errors property="urlNotificationSmtpServerPort"/></td></tr>
<tr><td>URL通知メールのFQDN</td><td><html:text property="urlNotificationSmtpServerFqdn"/></td></tr>
<tr><td>URL通知メールの差出人</td><td><html:text property="urlNotificationFrom"/><html:errors property="urlNotificationFrom"/></td></tr>
<tr><td>URL通知メールの件名</td><td><html:text property="urlNotificationMessageSubject"/></td></tr>
<tr><td>ログを出力</td><td><html:checkbox property="useLog" value="yes"/></td></tr>
<tr><td>詳細ログを出力</td><td><html:checkbox property="debugLog" value="yes"/></td></tr>
<tr><td>コンソールにも出力</td><td><html:checkbox property="useConsoleLog" value="yes"/></td></tr>
<tr><td>ログファイル</td><td><html:text property="logfilePath" size="50"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="basicDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
