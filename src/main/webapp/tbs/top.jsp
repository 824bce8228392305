<%@ page pageEncoding="UTF-8" import="jp.co.pellarex.xgate.XGateConfig,jp.co.pellarex.xgate.util.CarrierCheckBean"%><%@ include file="h.jspf"%><%
// 端末判定とアカウントの既定のサーバ (xgate.conf) をセッションに置く
CarrierCheckBean carrier = new CarrierCheckBean();
if (request.getHeader("user-agent") != null) carrier.check(request);
session.setAttribute("carrierCheker", carrier);
XGateConfig conf = XGateConfig.getInstanse(application);
session.setAttribute("imap", conf.getDefaultMailServer().toString());
session.setAttribute("smtp", conf.getDefaultSmtpServer().toString());
session.setAttribute("fqdn", conf.getFqdn());
%>
<h1>xGate 利用登録</h1>
<a href="<%=response.encodeURL("entry.do")%>">登録する</a>
</body></html>
