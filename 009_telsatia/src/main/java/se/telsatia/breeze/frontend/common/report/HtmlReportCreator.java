/*
 * Builds a self-contained HTML report by filling a Jtwig model and rendering the classpath
 * template report/report.html into a UTF-8 file. The HtmlReport constructor puts the parts every
 * report shares into the model: inlined stylesheets and scripts, title fields, the creation time
 * and an inline logo string. Each subclass then adds "headers" and "rows" taken from a
 * ReportFieldList, built either from a workflow, group and measurements or from an Analyse. The
 * createReport overloads build the right subclass and call writeFile, so the model is complete
 * before it is rendered.
 */
package se.telsatia.breeze.frontend.common.report;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;
import org.jtwig.environment.EnvironmentConfigurationBuilder;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

public class HtmlReportCreator {
    /**
     * The sortable flag is kept as the text "true" or "false" rather than a boolean; colspan
     * starts at 1 unless a caller changes it.
     */
    public static class TableHeader {
        public String name;
        public String type;
        public String sortable;
        public int colspan = 1;

        public TableHeader(String name, String type, boolean sortable) {
            this.name = name;
            this.type = type;
            this.sortable = sortable ? "true" : "false";
        }
    }

    public static class TableCell {
        public String value;
        public String type;
        public String sortValue;

        public TableCell(String value, String type, String sortValue) {
            this.value = value;
            this.type = type;
            this.sortValue = sortValue;
        }
    }

    private static class HtmlReport {
        final JtwigModel context;

        /**
         * The stylesheets and scripts are read whole from classpath resources and kept in the
         * order they are added here.
         */
        public HtmlReport(String workflow, String name) {
            context = new JtwigModel();

            List<String> stylesheets = new ArrayList<String>();
            context.with("stylesheets", stylesheets);
            stylesheets.add(ReportUtils.readResourceToString("report/bootstrap.css"));
            stylesheets.add(ReportUtils.readResourceToString("report/sortable-theme-minimal-custom.css"));
            stylesheets.add(ReportUtils.readResourceToString("report/style.css"));

            List<String> javascripts = new ArrayList<String>();
            context.with("javascripts", javascripts);
            javascripts.add(ReportUtils.readResourceToString("report/jquery-2.0.3.min.js"));
            javascripts.add(ReportUtils.readResourceToString("report/sortable.js"));
            javascripts.add(ReportUtils.readResourceToString("report/bootstrap.min.js"));

            context.with("workflow", workflow);
            context.with("group", name);
            // The timestamp is taken when the report object is built, to the minute, in the JVM's
            // default time zone.
            context.with("report_date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            String img_logo_data = ReportUtils.getClasspathInlineImageDataString("images/logo/telsatia_breeze_lowres.png");
            context.with("img_logo", img_logo_data);
        }

        /**
         * The FileOutputStream is opened before the template is loaded, so an existing file is
         * truncated even if rendering then fails. try-with-resources closes the writer, which
         * flushes the buffered text, and an IOException is rethrown unchecked.
         */
        public void writeFile(File reportFile) {
            try (
                    BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFile), StandardCharsets.UTF_8))
            ) {
                JtwigTemplate template = JtwigTemplate.classpathTemplate("report/report.html",
                        EnvironmentConfigurationBuilder.configuration().resources()
                                .withDefaultInputCharset(StandardCharsets.UTF_8).and().build());
                String result = template.render(context);
                fileWriter.write(result);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class GroupHtmlReport extends HtmlReport {
        public GroupHtmlReport(BreezeProgress pManager, Workflow workflow, Group group,
                List<Measurement> measurements, int segmentationLevel) {
            // The workflow name and the group name fill the "workflow" and "group" title fields.
            super(workflow.getName(), group.getName());
            ReportFieldList fields = new ReportFieldList(workflow, group);
            context.with("headers", fields.headerList());
            context.with("rows", fields.rowsFor(pManager, measurements, segmentationLevel, fields));
        }
    }

    private static class AnalyseHtmlReport extends HtmlReport {
        public AnalyseHtmlReport(BreezeProgressManager pManager, Analyse analyse) {
            // Analyse reports use the literal "Workflow" as the workflow title and the analyse
            // name as the group title.
            super("Workflow", analyse.getName());
            ReportFieldList fields = new ReportFieldList(pManager, analyse);
            context.with("headers", fields.headerList());
            context.with("rows", fields.rowsFor(pManager, analyse));
        }
    }

    public static void createReport(BreezeProgressManager pManager,
            File reportFile, List<Measurement> measurements, int segmentationLevel) {
        // The check comes first because the workflow and group are read from element 0, which an
        // empty list does not have.
        if (measurements.isEmpty()) {
            throw new RuntimeException("No measurement with data");
        }
        // Workflow and group are taken from the first measurement
        Measurement measurement = measurements.get(0);

        // Only the first measurement's workflow and parent group are used, and the whole list is
        // passed on to build the rows.
        GroupHtmlReport report = new GroupHtmlReport(pManager,
                measurement.getWorkflow(), measurement.getParent(), measurements, segmentationLevel);
        report.writeFile(reportFile);
    }

    public static void createReport(BreezeProgressManager pManager, File reportFile, Analyse analyse) {
        AnalyseHtmlReport report = new AnalyseHtmlReport(pManager, analyse);
        report.writeFile(reportFile);
    }

    public static class HtmlReportCreatorException extends RuntimeException {
        public HtmlReportCreatorException(String string) {
            super(string);
        }
    }
}
