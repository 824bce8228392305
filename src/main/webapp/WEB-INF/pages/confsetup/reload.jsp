<%@ page contentType="text/plain; charset=Windows-31J" %>OK
