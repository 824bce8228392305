<%@ page pageEncoding="UTF-8"%><%@ include file="h.jspf"%>
<p>登録しました。次の URL から xGate をご利用ください。</p>
<a href="<%=e(session.getAttribute("xgate.url"))%>"><%=e(session.getAttribute("xgate.url"))%></a>
</body></html>
