/*
 * Holds one comment's text, author, creation time and source type, and converts it to and from the
 * string forms used in XML. A comment comes either from a DOM comment node's child elements or
 * from plain text; text-built comments take the logged-in user as author and the current time as
 * creation date. Dates travel as fourteen-digit yyyyMMddHHmmss strings, and a string that fails to
 * parse becomes the current time.
 */
package se.telsatia.breeze.entry.comment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;

/**
 * Structure to hold a Comment
 */
public class Comment implements BasicTreeInterface {

	public enum SourceType {
		MANUAL, AUTO;

		/**
		 * Matches constant names ignoring case, so "auto" and "AUTO" both give AUTO; any unmatched
		 * value, null included, falls back to MANUAL.
		 */
		public static SourceType fromString(String nodeValue) {
			for (SourceType type : SourceType.values()) {
				if (type.name().equalsIgnoreCase(nodeValue))
					return type;
			}

			return SourceType.MANUAL;
		}

		String formatXml() {
			return this.name().toLowerCase();
		}
	}

	@Getter
	@Setter
	private String textContent;
	@Getter
	private Date createdDate;
	@Getter
	@Setter
	private String createdBy;

	@Getter
	@Setter
	private SourceType sourceType = SourceType.MANUAL;

	/**
	 * Text and author become NA, but NA fails date parsing, so the created date becomes the
	 * current time.
	 */
	public Comment() {
		this("NA", "NA", "NA", SourceType.MANUAL);
	}

	/**
	 * Creates a Comment from the child nodes of a comment node
	 */
	public Comment(Node item) {
		// Children are matched by name ignoring case, and unknown ones are skipped. A field whose
		// element is absent keeps its default: text, author and date stay null and the type stays
		// MANUAL.
		NodeList commentItems = item.getChildNodes();
		for (int j = 0; j < commentItems.getLength(); j++) {
			String element = commentItems.item(j).getNodeName();
			String data = commentItems.item(j).getTextContent();

			if (element.equalsIgnoreCase("value")) {
				this.textContent = data;
			} else if (element.equalsIgnoreCase("createddate")) {
				parseSimpleCreatedDate(data);
			} else if (element.equalsIgnoreCase("createdby")) {
				this.createdBy = data;
			} else if (element.equalsIgnoreCase("type")) {
				this.sourceType = SourceType.fromString(data);
			}
		}
	}

	public Comment(String textContent) {
		this(textContent, SourceType.MANUAL);
	}

	public Comment(String textContent, SourceType sourceType) {
		this.textContent = textContent;
		this.sourceType = sourceType;
		this.createdDate = new Date();
		this.createdBy = BreezeProperties.getInstance().getLoginUser().getUsername();
	}

	public Comment(ImportReferenceManager.AuditTrail auditTrail) {
		this(auditTrail.toString(), SourceType.AUTO);
	}

	public Comment(String textContent, String createdDate, String createdBy, SourceType sourceType) {
		this.textContent = textContent;
		parseSimpleCreatedDate(createdDate);
		this.createdBy = createdBy;
		this.sourceType = sourceType;
	}

	public String getName() {
		return this.getTextContent();
	}

	/**
	 * A null date, as left by a node without a createddate child, is written as NA.
	 */
	public String getSimpleCreatedDate() {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		if (this.createdDate == null) {
			return "NA";
		}

		return dateFormat.format(this.createdDate);
	}

	public void parseSimpleCreatedDate(String createdDate) {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			this.createdDate = dateFormat.parse(createdDate);
		} catch (ParseException e) {
			this.createdDate = new Date();
		}
	}

	public void setCreatedDate(String date) {
		parseSimpleCreatedDate(date);
	}

	@Override
	public String toString() {
		return String.format("[%s] %s", sourceType, this.getTextContent());
	}

}
