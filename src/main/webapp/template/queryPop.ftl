<div class="query-pop">
<#if result??>
<table><#list result?keys as key><tr><td>${key}</td><td>${(result[key]!"")?string}</td></tr></#list></table>
<#elseif layers?? && layers?has_content>
<#list layers as layer>
<h4>${layer.layerName!""}</h4>
<table><#list features[layer?index] as row><tr><td>${row.key}</td><td>${row.value}</td></tr></#list></table>
</#list>
<#else>
<table><#list item as row><tr><td>${row.key}</td><td>${row.value}</td></tr></#list></table>
</#if>
</div>
