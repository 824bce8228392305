<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>ワンタイムパスワード(RADIUS)</h1>
<html:errors/>
<html:form action="/otp">
<input type="hidden" name="cmd" value="commit">
<table>
<tr><td>ワンタイムパスワードを使用</td><td><html:checkbox property="isUse"/></td></tr>
<tr><td>ワンタイムパスワードでのみアクセスを許可</td><td><html:checkbox property="allowNoOtpAccess"/></td></tr>
<tr><td>OTPの長さ</td><td><html:text property="otpLength"/></td></tr>
</table>
<table>
<tr><th>RADIUSサーバー名</th><th>ポート番号</th><th>秘密鍵</th></tr>
<tr><td><html:text property="host0"/></td><td><html:text property="port0"/></td><td><html:password property="password0"/></td></tr>
<tr><td><html:text property="host1"/></td><td><html:text property="port1"/></td><td><html:password property="password1"/></td></tr>
<tr><td><html:text property="host2"/></td><td><html:text property="port2"/></td><td><html:password property="password2"/></td></tr>
<tr><td><html:text property="host3"/></td><td><html:text property="port3"/></td><td><html:password property="password3"/></td></tr>
<tr><td><html:text property="host4"/></td><td><html:text property="port4"/></td><td><html:password property="password4"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
</body></html>
