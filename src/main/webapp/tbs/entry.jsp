<%@ page pageEncoding="UTF-8" import="jp.co.pellarex.xgate.util.CarrierCheckBean"%><%@ include file="h.jspf"%><%
CarrierCheckBean carrier = (CarrierCheckBean)session.getAttribute("carrierCheker");
String id = carrier == null || request.getHeader("user-agent") == null ? null : carrier.checkDeviceID(request);
String sub = request.getParameter("subdomain");
Object fqdn = session.getAttribute("fqdn");
if (sub == null) sub = fqdn == null ? "" : "@" + fqdn;
%>
<form action="<%=response.encodeURL("entry.do")%>" method="post">
<input type="hidden" name="cmd" value="commit"><input type="hidden" name="deviceID" value="<%=e(id)%>">
名前<br><input name="fullname" value="<%=e(request.getParameter("fullname"))%>"><br>
ログインID<br><input name="loginid" value="<%=e(request.getParameter("loginid"))%>"><input name="subdomain" value="<%=e(sub)%>"><br>
パスワード<br><input type="password" name="imapPassword"><br>
キーコード<br><input type="password" name="keycode"><br>
表示件数<br><select name="titleMax"><option>5<option selected>10<option>20</select><br>
<input type="submit" value="確認">
</form>
</body></html>
