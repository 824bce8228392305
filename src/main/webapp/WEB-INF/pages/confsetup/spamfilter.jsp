<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><head><title>xGate 動作環境設定</title></head><body>
<h1>スパムフィルタ</h1>
<html:form action="/spamFilter">
<input type="hidden" name="cmd" value="commit">
<table>
<tr><td>スパムフィルタを使用</td><td><html:checkbox property="isUse" value="yes"/></td></tr>
<tr><td>スパムを移すフォルダ</td><td><html:text property="mailbox"/></td></tr>
</table>
<html:submit value="保存"/> <html:cancel value="キャンセル"/>
</html:form>
<h2>辞書の状態</h2>
<table>
<tr><td>通常メール</td><td>${spamDictionaryStatus.goodMessageCount} 通</td><td>${spamDictionaryStatus.goodWordCount} 語</td></tr>
<tr><td>スパムメール</td><td>${spamDictionaryStatus.badMessageCount} 通</td><td>${spamDictionaryStatus.badWordCount} 語</td></tr>
</table>
<p>判定には各100通、3000語以上の学習が必要です。</p>
</body></html>
