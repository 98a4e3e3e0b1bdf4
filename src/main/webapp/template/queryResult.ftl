<div class="query-result">
<p>共 ${resultCount} 条</p>
<ul>
<#list result as row>
<li><#list row?keys as key>${key}: ${(row[key]!"")?string}<#sep>; </#list></li>
</#list>
</ul>
</div>
