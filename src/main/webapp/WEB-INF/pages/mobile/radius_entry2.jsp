<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="Shift_JIS" %><%@ include file="common.jspf" %><% boolean otp = true; %><%@ include file="login.jspf" %>
