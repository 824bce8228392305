<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>端末別設定</h1>
<html:form action="/terminal">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="ptype" value="Update">
<table>
<tr><th>端末</th><th>SSLを使用</th><th>1ページの最大サイズ</th></tr>
<tr><td>iモード</td><td><html:checkbox property="ssl_imode" value="yes"/></td><td><html:text property="max_size_imode"/><html:errors property="max_size_imode"/></td></tr>
<tr><td>J-SKY</td><td><html:checkbox property="ssl_jsky" value="yes"/></td><td><html:text property="max_size_jsky"/><html:errors property="max_size_jsky"/></td></tr>
<tr><td>au(WML)</td><td><html:checkbox property="ssl_wml" value="yes"/></td><td><html:text property="max_size_wml"/><html:errors property="max_size_wml"/></td></tr>
<tr><td>PDA</td><td><html:checkbox property="ssl_pda" value="yes"/></td><td><html:text property="max_size_pda"/><html:errors property="max_size_pda"/></td></tr>
<tr><td>PC</td><td><html:checkbox property="ssl_pc" value="yes"/></td><td><html:text property="max_size_pc"/><html:errors property="max_size_pc"/></td></tr>
<tr><td>WILLCOM</td><td><html:checkbox property="ssl_willcom" value="yes"/></td><td><html:text property="max_size_willcom"/><html:errors property="max_size_willcom"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<p><a href="terminalDefault.do?reply=YES">初期値を表示</a> <a href="topmenu.do">メニューへ</a></p>
</body></html>
