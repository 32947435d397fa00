/*
 * Builds a standalone HTML report by filling a FreeMarker data model and rendering the classpath
 * template report_template.ftl into a UTF-8 file. Each createReport entry point constructs a
 * report object, and its constructor chain puts every value into one context map. The base class
 * adds the title fields, a timestamp and the inline logo and favicon images. The subclass adds
 * table headers, rows, a legend colour scale and category lists. writeFile then renders that map
 * once, and TableHeader, TableCell and CategoryHolder are the value types placed in the map.
 */
package se.telsatia.breeze.frontend.common.report;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;

public class FreemarkerReportCreator {

    /**
     * One FreeMarker configuration shared by all reports, set up once in the static block and only
     * read afterwards.
     */
    private static final Configuration configuration;

    static {
        configuration = new Configuration(Configuration.VERSION_2_3_31);
        configuration.setDefaultEncoding("UTF-8");
        // Templates resolve against the /report classpath folder, so report_template.ftl must sit
        // there as a resource.
        configuration.setClassForTemplateLoading(FreemarkerReportCreator.class, "/report");
    }

    private static class HtmlReport {
        /**
         * Data model handed to the template; subclass constructors add entries after super() has
         * filled the common ones, so a key put later replaces the earlier value.
         */
        final Map<String, Object> context = new HashMap<>();

        public HtmlReport(String workflowName, String groupName) {
            this.context.put("workflow", workflowName);
            this.context.put("group", groupName);
            // Creation time at minute precision, formatted as year-month-day hour:minute.
            this.context.put("report_date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            // Images are embedded as base64 data URIs, so the generated HTML needs no separate
            // image files.
            this.context.put("img_logo", ReportUtils.getClasspathInlineImageDataString("images/logo/telsatia_breeze_lowres.png"));
            this.context.put("favicon", ReportUtils.getClasspathInlineImageDataString("images/icons/Breeze_16.png"));
        }

        public void writeFile(File file) {
            // The output file is opened and truncated before the template is fetched; any I/O or
            // template error is rethrown unchecked after try-with-resources has closed the writer.
            try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                final Template template = configuration.getTemplate("report_template.ftl");
                template.process(context, w);
            } catch (IOException | TemplateException e) {
                throw new RuntimeException(e);
            }
        }

    }

    private static class GroupHtmlReport extends HtmlReport {

        public GroupHtmlReport(BreezeProgress progress, Workflow workflow, Group selectedGroup, String groupName, List<Sample> samples, boolean disableJavascript) {
            // The title uses the groupName supplied by the caller, not the name of selectedGroup.
            super(workflow.getName(), groupName);
            ReportFieldList fields = new ReportFieldList(workflow, selectedGroup);
            context.put("headers", fields.headerList());
            final PlotContinuousColor continuousColor = workflow.getColorScale().create();
            // The legend gets one CSS hex colour per step of the workflow's continuous colour
            // scale.
            final String[] legendColors = new String[continuousColor.getNrColors()];
            for (int i = 0; i < continuousColor.getNrColors(); i++) {
                // getRGB packs alpha into the top byte, so an opaque colour gives eight hex digits
                // and substring(2) drops the alpha: opaque red 0xFFFF0000 gives "ffff0000", then
                // "#ff0000".
                legendColors[i] = "#" + Integer.toHexString(continuousColor.getColor(i).getRGB()).substring(2);
            }
            context.put("legendColorScale", legendColors);
            context.put("rows", fields.rowsFor(progress, samples, fields));
            context.put("disableJavaScript", disableJavascript);

            // Add categories
            final CategoryList categoryList = workflow.getCategoryFactors();
            // availableCategories is only set when the workflow has category factors; otherwise
            // the key is absent from the model.
            if (categoryList != null && !categoryList.isEmpty()) {
                final ArrayList<CategoryHolder> holders = new ArrayList<>();
                for (CategoryFactor factor : categoryList) {
                    // Each factor becomes a holder of its name plus (class name, colour string)
                    // pairs, in the factor's class order.
                    holders.add(new CategoryHolder(factor.getName(),
                            factor.getClasses().stream().map(v -> Pair.of(v.getName(), v.getColorString())).toList()));
                }
                context.put("availableCategories", holders);
            }
        }

    }

    private static class AnalyseHtmlReport extends HtmlReport {
        public AnalyseHtmlReport(BreezeProgressManager manager, Analyse analyse) {
            super("Workflow", analyse.getName());
            ReportFieldList fields = new ReportFieldList(manager, analyse);
            context.put("headers", fields.headerList());
            context.put("rows", fields.rowsFor(manager, analyse));
            context.put("legendColorScale", List.of("red", "green", "blue"));
            context.put("disableJavaScript", false);
            context.put("availableCategories", List.of("A", "B"));
            final List<Pair<String, String>> values = List.of(Pair.of("A", "A"));
            context.put("availableCategories", List.of(new CategoryHolder("A", values)));

        }
    }

    /**
     * Rejects an empty list, then titles the report with the distinct parent names joined by ", ":
     * measurements under parents A, A and B give "A, B". The workflow and the selected group come
     * from the first measurement only.
     */
    public static void createReport(BreezeProgressManager progressManager, File file, List<Measurement> samples, SegmentationIdentifier segmentation, boolean useSegmentationColumns, boolean disableJavascript) {
        if (samples.isEmpty()) {
            throw new RuntimeException("No measurement with data");
        }
        final Measurement firstMeasurement = samples.getFirst();
        var name = samples.stream().map(x -> x.getParent().getName()).distinct().collect(Collectors.joining(", "));
        // Rows come from splitting the measurements by the given segmentation; with
        // useSegmentationColumns they are also merged by depth intervals before rendering.
        SampleSegmentationColumn samples1 = Sample.getSamples(segmentation, samples);
        if (useSegmentationColumns) {
            samples1 = DepthIntervalSegmentation.mergeSamplesByIntervals(samples1);
        }
        GroupHtmlReport report = new GroupHtmlReport(
                progressManager, firstMeasurement.getWorkflow(), firstMeasurement.getParent(),
                name, samples1, disableJavascript);
        report.writeFile(file);
    }

    public static void createReport(BreezeProgressManager progressManager, File file, Analyse analyse) {
        AnalyseHtmlReport report = new AnalyseHtmlReport(progressManager, analyse);
        report.writeFile(file);
    }

    @Builder
    public static class TableHeader {

        private final String name;
        private final String type;
        private final boolean sortable;
        @Builder.Default
        private final int colspan = 1;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isSortable() {
            return sortable;
        }

        public int getColspan() { return colspan; }
    }

    @Getter
    public static class TableCell {
        @Setter
        public float min;
        @Setter
        public float max;
        @Setter
        public float minWl;
        @Setter
        public float middleWl;
        @Setter
        public float maxWl;
        @Setter
        public String color;
        @Setter
        public boolean isMissingValue;
        public String value;
        public String type;
        public String sortValue;

        /**
         * True only when all three wavelength labels are set and neighbouring ones differ. Unset
         * fields stay at 0, so 0, 0, 0 gives false. 400, 500, 400 gives true, because min and max
         * are never compared.
         */
        public boolean hasXLabels() {
            return !Float.isNaN(minWl) && !Float.isNaN(middleWl) && !Float.isNaN(maxWl)
                    && minWl != middleWl && middleWl != maxWl;
        }

        public TableCell(String value, String type, String sortValue) {
            this.value = value;
            this.type = type;
            this.sortValue = sortValue;
        }
    }

    /**
     * Category factor name with its (class name, colour string) pairs; the capitalised component
     * names also name the accessors Name() and Categories().
     */
    public record CategoryHolder(String Name, List<Pair<String, String>> Categories) {

    }

}
