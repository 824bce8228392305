<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>共通設定</h1>
<html:form action="/common">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>セッションタイムアウト(分)</td><td><html:text property="timeout"/><html:errors property="timeout"/></td></tr>
<tr><td>セッションタイムアウト PC(分)</td><td><html:text property="timeoutPC"/><html:errors property="timeoutPC"/></td></tr>
<tr><td>1ページの最大サイズ</td><td><html:text property="maxPageSize"/><html:errors property="maxPageSize"/></td></tr>
<tr><td>送信メールの最大サイズ</td><td><html:text property="maxSendMessageSize"/><html:errors property="maxSendMessageSize"/></td></tr>
<tr><td>送信メールの最大サイズ PC</td><td><html:text property="maxSendMessageSizePC"/><html:errors property="maxSendMessageSizePC"/></td></tr>
<tr><td>ダウンロードできる最大ファイルサイズ</td><td><html:text property="maxDownloadFileSize"/><html:errors property="maxDownloadFileSize"/></td></tr>
<tr><td>アップロードできる最大ファイルサイズ</td><td><html:text property="maxUploadFileSize"/><html:errors property="maxUploadFileSize"/></td></tr>
<tr><td>転送できるメールの最大サイズ</td><td><html:text property="maxFowardSize"/><html:errors property="maxFowardSize"/></td></tr>
<tr><td>POPで取得する最大行数</td><td><html:text property="maxPopLine"/><html:errors property="maxPopLine"/></td></tr>
<tr><td>添付ファイルを表示</td><td><html:checkbox property="showAttachment" value="true"/></td></tr>
<tr><td>受信箱の表示名</td><td><html:text property="inboxName"/></td></tr>
<tr><td>ごみ箱のフォルダ名</td><td><html:text property="trashMailboxName"/></td></tr>
<tr><td>ごみ箱の表示名</td><td><html:text property="trashName"/></td></tr>
<tr><td>送信済みのフォルダ名</td><td><html:text property="outboxName"/></td></tr>
<tr><td>送信済みの表示名</td><td><html:text property="outboxDisplayName"/></td></tr>
<tr><td>既定の言語</td><td><html:select property="defaultLocale"><html:option value="1">英語</html:option><html:option value="2">日本語</html:option><html:option value="3">中国語(繁体字)</html:option><html:option value="4">中国語(簡体字)</html:option><html:option value="5">韓国語</html:option></html:select></td></tr>
<tr><td>ログイン方式</td><td><html:radio property="loginType" value="sign_on_style"/>サインオン <html:radio property="loginType" value="home_page_style"/>ホームページ <html:radio property="loginType" value="easy_login_style"/>簡単ログイン</td></tr>
<tr><td>旧形式(3DES)の暗号化を許可</td><td><html:checkbox property="useOldEncryptStyle" value="2"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="commonDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
