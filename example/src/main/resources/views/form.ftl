<!DOCTYPE html>
<html>
<head>
    <title>Entry form</title>
    <#include "tab.js.ftl">
</head>
<#-- A field's text comes from the formatted form; a value that failed conversion is shown as entered. -->
<#macro field name label>
<p><label>${label} <input name="${name}" value="${(form[name])!(stack.findValue(name))!}"></label>
    <span id="${name}Error"><#if fieldErrors[name]??>${fieldErrors[name]?join("; ")}</#if></span></p>
</#macro>
<#-- The options of a select box helper's list, the selected ones flagged. -->
<#macro options items>
<#list items as item><option value="${item.value}"<#if item.selected> selected</#if>>${item.text}</option></#list>
</#macro>
<body>
<h1>Entry form</h1>
<p>Errors: <span id="actionErrors">${actionErrors?join("; ")}</span></p>
<p>Warnings: <span id="actionWarnings">${actionWarnings?join("; ")}</span></p>
<p>Messages: <span id="actionMessages">${actionMessages?join("; ")}</span></p>
<form action="formSave.action" method="post">
    <@field "code" "Code (letters, at most 6)"/>
    <@field "quantity" "Quantity"/>
    <@field "deliveredOn" "Delivered on (dd/MM/yyyy)"/>
    <@field "year" "Year"/>
    <@field "amount" "Amount"/>
    <@field "lots" "Lot numbers (comma separated)"/>
    <@field "startsOn" "Starts on (yyyy-MM-dd HH:mm, kept as the start of the day)"/>
    <@field "urgent" "Urgent (yes or no)"/>
    <@field "reference" "Reference (REF-...)"/>
    <@field "boxes" "Boxes (in sixes)"/>
    <p><label>Packing <select name="packing"><@options packingChoices.list/></select></label></p>
    <p><label>Customer <select name="customerId"><#list customerChoices.list as group>
        <optgroup label="${group.text}"><@options group.children/></optgroup></#list></select></label></p>
    <p><label>Priority <select name="priority"><@options priorityChoices.list/></select></label></p>
    <p><label>Handling <select name="handling" multiple><@options handlingChoices.list/></select></label></p>
    <p>Entered: <span id="lotCount">${form.lotCount!}</span></p>
    <p><button type="submit">Save</button></p>
</form>
<#if lastSaved??>
<h2>Last saved entry</h2>
<p>Code <span id="savedCode">${lastSaved.code}</span>, quantity <span id="savedQuantity">${lastSaved.quantity}</span>,
    amount <span id="savedAmount">${lastSaved.parsedAmount}</span>, lots <span id="savedLots">${lastSaved.lots}</span>,
    starts on <span id="savedStartsOn">${lastSaved.startsOn}</span></p>
</#if>
</body>
</html>
