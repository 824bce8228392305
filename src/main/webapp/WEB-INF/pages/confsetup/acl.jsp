<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>アクセス制御</h1>
<p>許可するアドレスを空欄にするとすべて許可します。</p>
<html:form action="/acl">
<input type="hidden" name="cmd" value="commit">
<table>
<tr><th>対象</th><th>許可</th><th>許可するアドレス</th></tr>
<logic:iterate id="a" name="aclForm" property="acls" indexId="i">
<tr><td><bean:write name="a" property="name"/></td>
<td><input type="checkbox" name="acl[${i}].allow" value="yes"<logic:equal name="a" property="allow" value="yes"> checked</logic:equal>></td>
<td><input type="text" name="acl[${i}].settings" size="40" value="<bean:write name="a" property="settings"/>"></td></tr>
</logic:iterate>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
</body></html>
