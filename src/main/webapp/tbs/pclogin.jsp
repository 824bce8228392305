<%@ page pageEncoding="UTF-8" import="jp.co.pellarex.app.tbs.PCUserLoginBean"%><%@ include file="h.jspf"%><%
// PC 利用者: メールアドレスとパスワードで IMAP 認証し, xGate アカウントが無ければ作る
String mail = request.getParameter("mail");
if (mail != null) {
	PCUserLoginBean bean = new PCUserLoginBean();
	bean.setServletContext(application);
	bean.setPassword(request.getParameter("password"));
	String msg;
	try {
		if (!bean.setMailAddress(mail)) msg = "メールアドレスが正しくありません";
		else if (!bean.authenticate()) msg = "認証に失敗しました";
		else if (bean.existLDAP() || bean.storeLDAP()) msg = null;
		else msg = "登録に失敗しました";
	} catch (Exception ex) {
		msg = "認証に失敗しました";
	}
	if (msg == null) {
%>
<p>xGate のアカウントを確認しました。</p>
<a href="<%=request.getContextPath()%>/xGate?cmd=ENTRY&amp;id=<%=java.net.URLEncoder.encode(mail.substring(0, mail.indexOf('@')), "UTF-8")%>">xGate へ</a>
</body></html>
<%
		return;
	}
	out.println("<p>" + msg + "</p>");
}
%>
<form action="pclogin.jsp" method="post">
メールアドレス <input name="mail" value="<%=e(mail)%>"><br>
パスワード <input type="password" name="password"><br>
<input type="submit" value="ログイン">
</form>
</body></html>
