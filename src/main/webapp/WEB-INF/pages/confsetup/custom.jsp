<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>カスタマイズ</h1>
<html:form action="/custom">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>キーコードなし(メールのパスワードでログイン)</td><td><html:checkbox property="isUsePasswordThroughMode" value="1"/></td></tr>
<tr><td>製品名</td><td><html:text property="productName"/></td></tr>
<tr><td>ヘッダ検索(search_header)</td><td><html:checkbox property="isNoUseHeaderCommand" value="1"/></td></tr>
<tr><td>アカウント管理に電話番号でログイン</td><td><html:checkbox property="loginType" value="1"/></td></tr>
<tr><td>管理者が設定したパスワードの変更を求める</td><td><html:checkbox property="passwordChangeMode" value="1"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="customDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
