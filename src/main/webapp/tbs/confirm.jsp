<%@ page pageEncoding="UTF-8" import="jp.co.pellarex.app.tbs.TBSUser"%><%@ include file="h.jspf"%><%
TBSUser user = (TBSUser)session.getAttribute("tbsUser");
if (user != null) {
%>
名前: <%=e(user.getFullName())%><br>
メールアドレス: <%=e(user.getInnerMailAddress())%><br>
ID: <%=e(user.getSubid())%><br>
表示件数: <%=e(user.getTitleMax())%><br>
<% } %>
<form action="<%=response.encodeURL("confirm.do")%>" method="post">
<input type="hidden" name="cmd" value="commit">
<input type="submit" value="登録">
<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="戻る">
</form>
</body></html>
