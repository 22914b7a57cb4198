<!DOCTYPE html>
<html>
<head>
    <title>Browser tab session</title>
    <#include "tab.js.ftl">
</head>
<body>
<h1>Browser tab session</h1>
<p>Tab id: <span id="tabId">${browserTabSession.tabId}</span></p>
<p>Tab id of the deprecated interceptor: <span id="deprecatedTabId">${tabId}</span></p>
<p>Visits of this tab: <span id="tabVisits">${tabVisits?c}</span></p>
<p>Visits of all tabs: <span id="allVisits">${allVisits?c}</span></p>
<p>Tabs with private attributes: <span id="allTabIds"><#list allTabIds as id>${id}<#sep>, </#list></span></p>
<p><a href="tab.action">Visit again</a></p>
</body>
</html>
