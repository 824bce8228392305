<%@ page pageEncoding="UTF-8"%><%@ include file="delete.jsp"%>
