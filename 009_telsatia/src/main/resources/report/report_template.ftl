<#ftl output_format="HTML">
<#-- One self-contained page: the creator's context (workflow, group, report_date, img_logo,
     favicon, headers, rows and, for a group report, legendColorScale, disableJavaScript and
     availableCategories when the workflow has category factors). Cell values may hold markup
     (sample name in <strong>, &nbsp; in values with units), so they are written unescaped. -->
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="UTF-8">
<title>${workflow} - ${group}</title>
<link rel="icon" type="image/png" href="${favicon}">
<style>
body { font-family: sans-serif; font-size: 13px; margin: 20px; }
header img { height: 40px; }
table { border-collapse: collapse; }
th, td { border: 1px solid #ccc; padding: 4px 6px; vertical-align: middle; }
th { background: #eee; }
th.sortable { cursor: pointer; }
td.missing { color: #999; }
td img { max-height: 120px; display: block; }
.swatch { display: inline-block; width: 12px; height: 12px; margin-right: 4px; border: 1px solid #888; }
.scale { display: flex; height: 8px; width: 120px; }
.scale span { flex: 1; }
.scale-labels { display: flex; justify-content: space-between; width: 120px; font-size: 10px; }
</style>
</head>
<body>
<header>
<img src="${img_logo}" alt="">
<h1>${workflow}: ${group}</h1>
<p>${report_date}</p>
</header>
<#if availableCategories??>
<#list availableCategories as factor>
<p><strong>${factor.Name()}</strong>:
<#list factor.Categories() as category><span class="swatch" style="background:${category.right}"></span>${category.left} </#list>
</p>
</#list>
</#if>
<table id="report">
<thead>
<tr><#list headers as header><th colspan="${header.colspan}"<#if header.sortable> class="sortable"</#if>>${header.name}</th></#list></tr>
</thead>
<tbody>
<#list rows as row>
<tr><#list row as cell><td class="${cell.type}<#if cell.missingValue> missing</#if>" data-sort="${cell.sortValue!}"><@renderCell cell/></td></#list></tr>
</#list>
</tbody>
</table>
<#macro renderCell cell>
<#if cell.type == "category-factor">
<span class="swatch" style="background:${cell.color!}"></span>${(cell.value!"")?no_esc}
<#elseif cell.type == "thumbnail" || cell.type?starts_with("legend")>
<#if (cell.value!"")?starts_with("data:")><img src="${cell.value}" alt=""><#else>${cell.value!}</#if>
<#if cell.type?starts_with("legend") && legendColorScale??>
<div class="scale"><#list legendColorScale as color><span style="background:${color}"></span></#list></div>
<div class="scale-labels"><span>${cell.min}</span><span>${cell.max}</span></div>
<#if cell.hasXLabels()><div class="scale-labels"><span>${cell.minWl}</span><span>${cell.middleWl}</span><span>${cell.maxWl}</span></div></#if>
</#if>
<#else>
${(cell.value!"")?no_esc}
</#if>
</#macro>
<#if !(disableJavaScript!false)>
<script>
// Sorts the table by a sortable header's first column, as numbers when both values are numbers.
document.querySelectorAll("#report th").forEach(function (th) {
  if (!th.classList.contains("sortable")) return;
  var column = 0;
  for (var h = th.previousElementSibling; h; h = h.previousElementSibling) column += h.colSpan;
  th.addEventListener("click", function () {
    var body = document.querySelector("#report tbody");
    var up = th.dataset.order !== "up";
    th.dataset.order = up ? "up" : "down";
    var key = function (row) { return row.cells[column] ? row.cells[column].dataset.sort : ""; };
    Array.from(body.rows).sort(function (a, b) {
      var x = key(a), y = key(b), nx = parseFloat(x), ny = parseFloat(y);
      var c = isNaN(nx) || isNaN(ny) ? x.localeCompare(y) : nx - ny;
      return up ? c : -c;
    }).forEach(function (row) { body.appendChild(row); });
  });
});
</script>
</#if>
</body>
</html>
