<!DOCTYPE html>
<html>
<head>
    <title>Customer search</title>
    <#include "tab.js.ftl">
</head>
<body>
<h1>Customer search</h1>
<#list actionErrors as error><p class="error">${error}</p></#list>
<form method="post" action="findList.action">
    <label>Name contains <input name="name" value="${name!}"></label>
    <button>Full list</button>
    <button formaction="findBaseRecordList.action">Base records</button>
    <button formaction="findIdList.action">Page by ids</button>
    <button formaction="findIndexList.action">Page by index range</button>
</form>
<p><a href="list.action">Last results</a></p>
</body>
</html>
