/*
 * Builds a standalone HTML report by filling one FreeMarker template with a context map of named
 * values. There are two kinds of report: a table with one row per sample for a list of
 * measurements, and a table with one row per model component for an analysis. The shared
 * HtmlReport base fills the common keys. Its subclasses add headers and rows from a
 * ReportFieldList and can then write the file. TableHeader, TableCell and CategoryHolder are the
 * value objects the template reads through their getters or accessors.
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
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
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

public class FreemarkerReportCreator {
	/**
	 * Built once in the static block and shared by every report. Template names are resolved
	 * against the classpath folder "/report", so "report_template.ftl" means
	 * "/report/report_template.ftl".
	 */
	private static final Configuration configuration;

	static {
		configuration = new Configuration(Configuration.VERSION_2_3_31);
		configuration.setDefaultEncoding("UTF-8");
		configuration.setClassForTemplateLoading(FreemarkerReportCreator.class, "/report");
	}

	private static class HtmlReport {

		/**
		 * Each key is a variable name the template reads. Subclasses add their keys after the
		 * super constructor has put the shared ones.
		 */
		final Map<String, Object> context = new HashMap<>();

		public HtmlReport(String workflow, String group) {
			context.put("workflow", workflow);
			context.put("group", group);
			// Captured when the report object is built, in local time, to the minute, for example
			// "2024-03-05 14:07".
			context.put("report_date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			// Images are embedded as base64 data URIs, so the written HTML needs no separate image
			// files.
			context.put("img_logo", ReportUtils.getClasspathInlineImageDataString("images/logo/telsatia_breeze_lowres.png"));
			context.put("favicon", ReportUtils.getClasspathInlineImageDataString("images/icons/Breeze_16.png"));
		}

		public void writeFile(File file) {
			// Creates or overwrites the file. IOException and TemplateException are rethrown
			// unchecked, and try-with-resources closes the writer on both paths.
			try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
				Template template = configuration.getTemplate("report_template.ftl");
				template.process(context, writer);
			} catch (IOException | TemplateException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static class GroupHtmlReport extends HtmlReport {
		public GroupHtmlReport(BreezeProgress progress, Workflow workflow, Group syncGroup, String group, List<Sample> samples, boolean disableJavaScript) {
			super(workflow.getName(), group);

			// syncGroup is passed through to pick the default limit node that the descriptor
			// columns use.
			ReportFieldList fields = new ReportFieldList(workflow, syncGroup);

			context.put("headers", fields.headerList());

			var plotColorPalette = workflow.getColorScale().create();

			var hexValues = new String[plotColorPalette.getNrColors()];
			for (int i = 0; i < plotColorPalette.getNrColors(); i++) {
				var rgb = plotColorPalette.getColor(i).getRGB();
				// getRGB returns ARGB, so toHexString gives eight digits for an opaque colour and
				// substring(2) drops the alpha pair. For example, 0xFFFF0000 becomes "ffff0000"
				// and then "#ff0000".
				hexValues[i] = "#" + Integer.toHexString(rgb).substring(2);
			}

			context.put("legendColorScale", hexValues);

			// Headers and rows both come from the same field list, so every cell falls under the
			// header of the field that made it.
			context.put("rows", fields.rowsFor(progress, samples, fields));

			context.put("disableJavaScript", disableJavaScript);

			CategoryList catFacs = workflow.getCategoryFactors();
			// "availableCategories" is put only when the workflow has category factors, so the
			// template must cope with the key being absent.
			if (catFacs != null && !catFacs.isEmpty()) {
				List<CategoryHolder> availableCategories = new ArrayList<>();
				for (CategoryFactor catFac : catFacs) {
					List<Pair<String, String>> categories = catFac.getClasses().stream().map(cl -> Pair.of(cl.getName(), cl.getColorString())).toList();
					availableCategories.add(new CategoryHolder(catFac.getName(), categories));
				}
				context.put("availableCategories", availableCategories);
			}
		}
	}

	private static class AnalyseHtmlReport extends HtmlReport {
		public AnalyseHtmlReport(BreezeProgressManager progressManager, Analyse analyse) {
			// The workflow slot gets the literal text "Workflow", and the group slot gets the
			// analysis name.
			super("Workflow", analyse.getName());

			ReportFieldList fields = new ReportFieldList(progressManager, analyse);

			context.put("headers", fields.headerList());

			context.put("rows", fields.rowsFor(progressManager, analyse));

		}
	}


	public static void createReport(BreezeProgressManager progress, File file, List<Measurement> measurements, SegmentationIdentifier scanType, boolean mergeByDepthIntervals, boolean disableJavaScript) {
		// An empty list is rejected before getFirst, which would otherwise throw.
		if (measurements.isEmpty()) {
			throw new RuntimeException("No measurement with data");
		}

		// The workflow and sync group are taken from the first measurement only.
		Workflow workflow = measurements.getFirst().getWorkflow();
		Group syncGroup = measurements.getFirst().getParent();

		// Distinct parent names in encounter order; parents A, A, B give "A, B".
		String groupNames = measurements.stream().map(i -> i.getParent().getName()).distinct().collect(Collectors.joining(", "));
		SampleSegmentationColumn samples = Sample.getSamples(scanType, measurements);
		if (mergeByDepthIntervals) {
			// Replaces the per-scan samples with samples merged by depth intervals before any rows
			// are built.
			samples = DepthIntervalSegmentation.mergeSamplesByIntervals(samples);
		}

		GroupHtmlReport groupHtmlReport = new GroupHtmlReport(progress, workflow, syncGroup, groupNames, samples, disableJavaScript);
		groupHtmlReport.writeFile(file);
	}

	public static void createReport(BreezeProgressManager progress, File file, Analyse analyse) {
		new AnalyseHtmlReport(progress, analyse).writeFile(file);
	}

	/**
	 * The builder leaves colspan at 1 unless it is set, so a header covers one column by default.
	 */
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

		public int getColspan() {
			return colspan;
		}
	}

	@Getter
	@Setter
	public static class TableCell {
		public float min;
		public float max;
		public float minWl;
		public float middleWl;
		public float maxWl;
		public String color;

		/**
		 * True only when all three wavelengths are numbers and neighbouring values differ. For
		 * example, 400, 550, 700 gives true, while 400, 400, 700 or a NaN anywhere gives false.
		 */
		public boolean hasXLabels() {
			return !Float.isNaN(minWl) &&
					!Float.isNaN(middleWl) &&
					!Float.isNaN(maxWl) &&
					(minWl != middleWl) &&
					(middleWl != maxWl);
		}

		//flag for identifying missing value
		public boolean isMissingValue;
		/**
		 * value, type and sortValue get Lombok getters but no setters, so they are set only
		 * through the constructor.
		 */
		@Setter(AccessLevel.NONE)
		public String value;
		@Setter(AccessLevel.NONE)
		public String type;
		@Setter(AccessLevel.NONE)
		public String sortValue;

		public TableCell(String value, String type, String sortValue) {
			this.value = value;
			this.type = type;
			this.sortValue = sortValue;
		}
	}

	/**
	 * The components are capitalised, so the accessors the template sees are Name() and
	 * Categories(). Each pair is a class name and its colour string.
	 */
	public record CategoryHolder(String Name, List<Pair<String, String>> Categories) {

	}
}
