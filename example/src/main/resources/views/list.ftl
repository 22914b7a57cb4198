<!DOCTYPE html>
<html>
<head>
    <title>Customers and orders</title>
    <#include "tab.js.ftl">
</head>
<body>
<h1>Customers</h1>
<#list actionErrors as error><p class="error" id="error">${error}</p></#list>
<#assign customerStart = (customerPage - 1) * 4>
<table>
    <tr><th>Id</th><th>Name</th><th>City</th><th>Orders</th></tr>
    <#list customers as customer>
    <#assign index = customerStart + customer?index>
    <tr><td>${customer.id?c}</td><td><a href="list.action?masterSelect=${index?c}">${customer.name}</a><#if index == selectedCustomerIndex> *</#if></td><td>${customer.city}</td><td>${customer.orderIds?size}</td></tr>
    </#list>
</table>
<p>Customer page <span id="customerPage">${customerPage}</span> of ${customerPages}:
    customers <span id="customerIds"><#list customers as customer>${customer.id?c}<#sep>, </#list></span>
    <#if customerPage gt 1><a href="list.action?masterSelect=${(customerStart - 4)?c}">previous</a></#if>
    <#if customerPage lt customerPages><a href="list.action?masterSelect=${(customerStart + 4)?c}">next</a></#if>
    | <a href="search.action">new search</a></p>

<#if customerDetail.formattedRecord??>
<#assign detail = customerDetail.formattedRecord>
<h2>Customer</h2>
<p><span id="detailName">${detail.name}</span> of <span id="detailCity">${detail.city}</span>,
    customer since <span id="detailSince">${detail.since}</span>, orders <span id="detailOrderIds">${detail.orderIds}</span></p>
</#if>

<h2>Orders of <span id="selectedCustomer"><#list customers as customer><#if customerStart + customer?index == selectedCustomerIndex>${customer.name}</#if></#list></span></h2>
<p>Sort by item <a href="list.action?sort=item&amp;ascending=true">up</a> <a href="list.action?sort=item&amp;ascending=false">down</a>,
    by amount <a href="list.action?sort=amount&amp;ascending=true">up</a> <a href="list.action?sort=amount&amp;ascending=false">down</a>
    | <a href="list.action?reload=true">reload</a></p>
<table>
    <tr><th>Order</th><th>Item</th><th>Amount</th></tr>
    <#list formattedList.list as order>
    <tr><td><a href="list.action?select=${(formattedList.pageStartIndex + order?index)?c}">${order.id?c}</a><#if order?index == formattedList.selectedIndex> *</#if></td><td>${order.item}</td><td>${order.amount}</td></tr>
    </#list>
</table>
<p>Order page <span id="orderPage">${formattedList.page}</span> of <span id="orderPages">${formattedList.totalPages}</span>:
    orders <span id="orderIds"><#list formattedList.list as order>${order.id?c}<#sep>, </#list></span>,
    selected <span id="selectedOrder"><#if existingSelection>${formattedSelectedItem.id?c}</#if></span>
    <#list 1..<formattedList.totalPages + 1 as page> <a href="list.action?page=${page}">${page}</a></#list></p>
</body>
</html>
