<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><% boolean otp = false; %><%@ include file="login.jspf" %>
