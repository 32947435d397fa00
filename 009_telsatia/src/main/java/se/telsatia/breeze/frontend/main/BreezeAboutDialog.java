/*
 * Shows a modal product-information dialog and can copy a longer plain-text diagnostic report to
 * the system clipboard. showProductInfoPopup builds an HTML label from registration info, build
 * data and JVM properties. Its "Copy and close" button calls copyToClipboard, which gathers
 * license features, runtime version, account and license ids, expiry date, OS, memory, cores and
 * the Java path, and then disposes the dialog. Both paths share getBuiltString and formatDate for
 * their date lines, and each reads registration info afresh from RegisterKeyManager.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class BreezeAboutDialog {

    /**
     * Printed in italics as the last line of the dialog text.
     */
    public static final String COPYRIGHT = "Copyright © 2015-2024 Example Vision Co. All Rights Reserved";

    /**
     * Joins lines with "\n" and replaces the system clipboard contents; the null owner means no
     * callback is made when another application later takes the clipboard.
     */
    private static void copyToClipboard() {

    	RegInfo curRegInfo = RegisterKeyManager.getRegInfo();

    	StringBuilder sb = new StringBuilder();
		sb.append("Breeze ").append(InitClass.getBreezeVersion().format(true));
		// The BREEZE library's license type is lowercased and then capitalized, so a type printed
		// as FULL appears as "Full".
		sb.append(" [").append(org.apache.commons.lang3.StringUtils.capitalize(
				curRegInfo.getItem(ExtClassLoader.LicenseLibrary.BREEZE).type.toString().toLowerCase())).append("]\n");
		sb.append(getBuiltString()).append("\n");

		final String LINE_SEPARATOR = "\n";

		sb.append("Features:").append(LINE_SEPARATOR);
		for (RegInfo.LicenseFeature i : curRegInfo.features) {
			sb.append("  ").append(i).append(LINE_SEPARATOR);
		}

		// The runtime line appears only when the runtime manager is a BreezeRuntime; the pattern
		// binds it as runtimeManager for getVersion.
		if (TcpManager.getInstance().getBreezeRuntimeManager() instanceof BreezeRuntime runtimeManager) {
			sb.append("Breeze Runtime " + runtimeManager.getVersion().format(false));
			sb.append(LINE_SEPARATOR);
		}

		sb.append("Licensed to ").append(curRegInfo.email).append(" (");
		sb.append(curRegInfo.company).append(")\n");
		sb.append("Account id: ");
		sb.append(curRegInfo.ID);
		sb.append(", license id: ");
		sb.append(curRegInfo.LID).append(LINE_SEPARATOR);
		
		// The expiry date is derived, not stored: the remaining day count is added to the current
		// instant and then formatted, so 30 days left shows the date 30 days from now.
		sb.append("Subscription is active until ");
		sb.append(formatDate(Date.from(Instant.now().plus(
								curRegInfo.getDaysUntilExpire(UpdateHelper.Product.Breeze),
								ChronoUnit.DAYS))));
		sb.append(LINE_SEPARATOR);
		
		// Default description from JVM properties; on Linux the block below may replace it.
		String osVersionInfo = SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION;

		// If it's a linux system and it has access to get a better description
		// by querying lsb_release
		if (SystemUtils.IS_OS_LINUX) {
			try {
				// Only the first "Description:" line is used, with the text after its first colon
				// trimmed, so "Description:\tSome Linux 1.0" gives "Some Linux 1.0". If no such
				// line is printed, "Description not found" replaces the OS name. If the process
				// cannot start, the IOException is caught and the JVM value stays.
				Process process = new ProcessBuilder("lsb_release", "-a").start();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					osVersionInfo = reader.lines()
							.filter(line -> line.startsWith("Description:"))
							.findFirst()
							.map(line -> line.split(":", 2)[1].trim())
							.orElse("Description not found");
				}
			} catch (IOException e) {
			}
		}

		sb.append("OS: ").append(osVersionInfo).append(" ").append(SystemUtils.OS_ARCH);
		sb.append(LINE_SEPARATOR);
		
        // Add memory information
        Runtime runtime = Runtime.getRuntime();
        // Integer division by 1024 * 1024 gives whole mebibytes rounded down, e.g. 1,610,612,736
        // bytes gives 1536. Total is the heap currently reserved, free is the unused part of it,
        // and max is the limit the heap may grow to.
        long totalMemory = runtime.totalMemory() / (1024 * 1024);
        long freeMemory = runtime.freeMemory() / (1024 * 1024);
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
		int cores = runtime.availableProcessors(); // Get number of CPU cores

		sb.append("Memory: ").append("Total: ").append(totalMemory).append(" MB, Free: ")
				.append(freeMemory).append(" MB, Max: ").append(maxMemory).append(" MB").append(LINE_SEPARATOR);
		sb.append("Cores: ").append(cores).append(LINE_SEPARATOR);

		sb.append("Runtime version: ").append(SystemUtils.JAVA_RUNTIME_VERSION).append(" ")
				.append(SystemUtils.OS_ARCH);
		sb.append(LINE_SEPARATOR);
		sb.append("VM: ")
				.append(SystemUtils.JAVA_VM_NAME)
				.append(" by ").append(SystemUtils.JAVA_VM_VENDOR);
		sb.append(LINE_SEPARATOR);

		// Built from java.home and File.separator, e.g. /opt/jdk/bin/java on Unix-like systems.
		sb.append("Java binary: ").append(System.getProperty("java.home"));
		sb.append(File.separator);
		sb.append("bin");
		sb.append(File.separator);
		sb.append("java");

		StringSelection stringSelection = new StringSelection(sb.toString());
	    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    clipboard.setContents(stringSelection, null);
	}

	/**
	 * A null build timestamp is shown as today's date, because formatDate substitutes the current
	 * instant.
	 */
	private static String getBuiltString() {
		return "Build#" + se.telsatia.map.InitClass.getBuild() + ", built on "
				+ formatDate(se.telsatia.map.InitClass.getTimestamp());
	}

	/**
	 * Uses the system default time zone and locale, with a full month name, two-digit day and
	 * four-digit year; null input yields the current date instead of an error.
	 */
	private static String formatDate(Date date) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMM dd, yyyy");
		Optional<Date> timestamp = Optional.ofNullable(date);

		// Converts Date to Instant & gets current date-time if null
		Instant instant = timestamp.map(Date::toInstant).orElse(Instant.now());
		LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());

		return formatter.format(dateTime);
	}

    /**
     * Registration info is read once and used for the whole label. Because the dialog is modal,
     * setVisible blocks, and this method returns only after the dialog is closed.
     */
    public static void showProductInfoPopup(BreezeFrame frame) {
    	
    	RegInfo curRegInfo = RegisterKeyManager.getRegInfo();
    	// This flag decides the title: "Geo" appears only while some library is still active, and
    	// "RECORDER" replaces the license type only when all libraries have expired and the record
    	// feature is on.
    	boolean hasAllLibrariesExpired = curRegInfo.hasAllLibrariesExpired(true);

		StringBuilder text = new StringBuilder("<html><body><h2>Breeze ");
		if (!hasAllLibrariesExpired && RegInfo.isGeoFeature()) {
			text.append("Geo ");
		}
		text.append(InitClass.getBreezeVersion().format(true));
		text.append(" [");
		if (hasAllLibrariesExpired && RegInfo.isRecordFeature()) {
			text.append("RECORDER");
		} else {
			text.append(StringUtils.capitalize(
					curRegInfo.getItem(ExtClassLoader.LicenseLibrary.BREEZE).type.toString().toLowerCase()));
		}
		text.append("]");
		text.append("</h2>");
		text.append(getBuiltString());
		text.append("<br/><br/>");
		text.append("Runtime version: ").append(SystemUtils.JAVA_RUNTIME_VERSION);
		text.append("<br/>");
		text.append("VM: ")
				.append(SystemUtils.JAVA_VM_NAME)
				.append(" by ").append(SystemUtils.JAVA_VM_VENDOR);
		text.append("<br/>");
		text.append("Architecture: ").append(SystemUtils.OS_ARCH);
		text.append("<br/>");

		// Uses the same getDaysUntilExpire count that the clipboard report turns into a date.
		if (curRegInfo.isTrialLicense()) {
			text.append("<i>[Trial ").append(curRegInfo.getDaysUntilExpire(UpdateHelper.Product.Breeze)).append(" days left]</i>");
    	}
		text.append("<br/>");
		text.append("<strong>Licensed to:</strong><br/>");
		// Null email or company lines are left out of the label.
		if (curRegInfo.email != null)
			text.append(curRegInfo.email).append("<br/>");
		if (curRegInfo.company != null)
			text.append(curRegInfo.company).append("<br/>");

		text.append("<br/><i>");
		text.append(COPYRIGHT);
		text.append("</i><br/></body></html>");
		
		JLabel aboutText = new JLabel(text.toString());
		
		JDialog dialog = new JDialog(frame);
		dialog.setTitle("Product Information");
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel textPanel = new JPanel(new BorderLayout());
		textPanel.setBorder(new EmptyBorder(10, 20, 10, 20));
		textPanel.add(aboutText, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		// The copy runs before dispose and rebuilds its own text from fresh registration info
		// instead of reading this label.
		BreezeButton copyToClipboardAndClose = EntryMainHelper.createSmallTextButton("Copy and close", () -> {
			copyToClipboard();
			dialog.dispose();
		});
		copyToClipboardAndClose.setPreferredAndMinimumSize(100, 22);
		copyToClipboardAndClose.setToolTipText("Copy text to clipboard");
		buttonPanel.add(copyToClipboardAndClose);

		buttonPanel.add(EntryMainHelper.createSmallTextButton("Close", dialog::dispose));

		// The leading slash makes getResource look the logo up from the classpath root rather than
		// this class's package.
		ImageIcon imgIcon = new ImageIcon(BreezeAboutDialog.class.getResource("/images/logo/telsatia_breeze.png"));
		JLabel imageLabel = new JLabel(imgIcon);

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		// Logo on top with the text below
		contentPanel.add(imageLabel, BorderLayout.NORTH);
		contentPanel.add(textPanel, BorderLayout.CENTER);

		dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// The size is set before centring because setLocationRelativeTo positions the dialog using
		// its current size.
		dialog.setSize(500, 400);
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}



}
