<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>端末ID認証</h1>
<html:form action="/auth">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><td>au(EZweb)を端末IDで認証</td><td><html:checkbox property="authAu" value="yes"/></td></tr>
<tr><td>J-SKYを端末IDで認証</td><td><html:checkbox property="authJsky" value="yes"/></td></tr>
<tr><td>iモードを端末IDで認証</td><td><html:checkbox property="authImode" value="yes"/></td></tr>
<tr><td>端末IDを送らない端末のアクセスを許可</td><td><html:checkbox property="arrowAccessNoDeviceID" value="yes"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="authDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
