/*
 * Hosts the license wizard. It builds every page once but registers only the first, and
 * pageChangedLocal rebuilds the page list whenever the first page's selection changes. It holds
 * the current registration info: activateLicense replaces it with a freshly parsed and verified
 * key, checks expiry, device serial and IP, then saves it to a settings file and exits the running
 * product. A title bar with a logo and a label shows the current page's title through updateTitle.
 * The executeWizard methods set product, version and size, then open a dialog or frame and return
 * its result.
 */
package se.telsatia.map.register.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.common.update.UpdateHelper.UpdateVersion;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardFrame;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegKeyParserException;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.UniqueIdManager;
import se.telsatia.map.register.wizard.swing.RegisterPage;

public class RegisterWizard extends AbstractWizard {

	/**
	 * The placeholder text set in the constructor is replaced with the page title by updateTitle.
	 */
	private final JLabel titleLabel = new JLabel();
	private final RegisterFirstPage page1;
	private final CreateTrialPage createTrialPage;
	private final ActiveLoginPage loginPage;
	private final ActiveCodePage codePage;
	private final ActiveFromTextPage verifyTrialPage;
	private final UniqueIdPage uniqueIdPage;

	/**
	 * May be null when passed to the constructor; beginWizard then creates an empty RegInfo.
	 */
	private RegInfo curRegInfo;
	private UpdateHelper.Product product;
	/**
	 * Starts as the default version; executeWizard(Frame, Product, UpdateVersion) overwrites it,
	 * but executeWizardFrame does not.
	 */
	private UpdateHelper.UpdateVersion version = InitClass.getEvinceVersion();

	public RegisterWizard(RegInfo regInfo) {
		this(regInfo, UpdateHelper.Product.Evince);
	}
	
	public RegisterWizard(RegInfo regInfo, UpdateHelper.Product product) {
		super("RegisterWizard");
		this.curRegInfo = regInfo;
		this.product = product;
		// page1 is built while its field is still null, so a page change fired during its
		// construction is skipped by the null check in pageChangedLocal.
		page1 = new RegisterFirstPage(this);
		createTrialPage = new CreateTrialPage(this);
		loginPage = new ActiveLoginPage(this);
		codePage = new ActiveCodePage(this);
		verifyTrialPage = new ActiveFromTextPage(this);
		uniqueIdPage = new UniqueIdPage(this);
		
		// Only the welcome page is registered here; pageChangedLocal adds the others on demand.
		addPage(page1, "Welcome");
		JPanel titlePanel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(10, 15, 10, 0);
		ImageIcon imageIcon = new ImageIcon(getClass().getResource("/images/logo/telsatiaRegister.png"));
		titlePanel.add(new JLabel(imageIcon), gridBagConstraints);
		titleLabel.setText("Test");
		titleLabel.setFont(new Font(getFont().getFontName(), Font.PLAIN, 20));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(12, 20, 10, 20);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		titlePanel.add(titleLabel, gridBagConstraints);

		titlePanel.setBackground(Color.white);
		titlePanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.lightGray));
		add(titlePanel, BorderLayout.NORTH);

	}

	/**
	 * Asks for confirmation only when the info is protected, and only a No answer keeps the user
	 * on the page. Yes, or closing the dialog (CLOSED_OPTION), clears the protected flag and
	 * allows going back.
	 */
	public boolean backPressedProtected() {
		if (curRegInfo.isProtected()) {
			if (JOptionPane.showConfirmDialog(this, 
					"If you go back from this page you may have to reenter the license key\n" +
					"and redo the verification!\n" +
					"Do you want to continue?", 
					"Warning!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION) {
				return false;
			}
		}
		curRegInfo.setProtected(false);
		return true;
	}

	/**
	 * With existing info, the activation-code option is preselected; otherwise an empty RegInfo is
	 * created so later calls do not get null.
	 */
	public void beginWizard() {
		if (curRegInfo != null)
			page1.setDefaultPage();
		else
			curRegInfo = new RegInfo();
	}
	
	public Product getProduct() {
		return product;
	}
	
	public UpdateVersion getVersion() {
		return version;
	}

	/**
	 * Finish is never allowed on the first page, even when there is no current page.
	 */
	public boolean canFinish() {
		return (currentPage == null || currentPage.canFinish()) && !isFirstPage();
	}

	/**
	 * The product and version passed in replace the values given to the constructor before the
	 * dialog opens.
	 */
	public int executeWizard(Frame frame, Product product, UpdateVersion version) {
		this.product = product;
		this.version = version;
		init();
		wizardWindow = new WizardDialog(frame, "License Wizard", this, null, true, false, false);
		return wizardWindow.executeWizard();
	}

	public int executeWizard() {
		return executeWizard(IniManager.getMainFrame(), Product.Evince, InitClass.getEvinceVersion());
	}

	/**
	 * Unlike executeWizard, this path keeps the version that was already set.
	 */
	public int executeWizardFrame(Product p) {
		product = p;
		init();
		wizardWindow = new WizardFrame("License Wizard", this, null, p, true, false, false, true);
		return wizardWindow.executeWizard();
	}

	private void init() {
		setPreferredSize(new Dimension(520, 550));
	}

	public RegInfo getCurrentRegInfo() {
		return curRegInfo;
	}

	public String getDescription() {
		return "Evince License";
	}
	
	public ImageIcon getIcon() {
		return null;
	}

	public void setCurrentRegInfo(RegInfo regInfo) {
		curRegInfo = regInfo;
	}

	protected String getHelpID() {
		return "evinceLicense";
	}

	/**
	 * Reacts only to changes on page 0. It removes every page after the first and then appends the
	 * pages for the chosen option, so switching options replaces the follow-up pages instead of
	 * adding to them.
	 */
	protected void pageChangedLocal(WizardPageClass page, int pageIndex) {
		if (pageIndex == 0 && page1 != null) {
			removePagesKeepOne();
			switch (page1.createWizardType()) {
				case Trial:
					addPage(createTrialPage, "30 days Free Trial");
					// For this one product, the trial is told that features can be chosen, and a
					// second trial page is appended.
					if (product.equals(Product.Breeze)) {
						createTrialPage.chooseFeatureAvailable(true);
						// A new feature page is created on every rebuild, bound to the shared
						// trial page whose activateLicense it calls.
						addPage(new TrialFeaturePage(this, createTrialPage), "30 days Free Trial");
					} else {
						createTrialPage.chooseFeatureAvailable(false);
					}
					break;
				case Login:
					addPage(loginPage, "Login Page");
					break;
				case ActivationCode:
					addPage(codePage, "Activation Code");
					break;
				case Text:
					addPage(verifyTrialPage, "Verify Page");
					break;
				case GenerateId:
					addPage(uniqueIdPage, "Unique Page");
				case None:
				default:
					break;
			}
		}
	}

	public void updateTitle() {
		// The cast assumes every page in this wizard is a RegisterPage.
		RegisterPage page = (RegisterPage)getCurrentPage();
		if (page != null)
			titleLabel.setText(page.getTitle());
		super.updateTitle();
	}

	/**
	 * A null key returns false without any dialog. Otherwise the checks run in order: signature,
	 * expiry, serial, IP. The first failure shows its message and returns false, and curRegInfo is
	 * left holding the rejected info.
	 */
	public boolean activateLicense(String licenseKey) {
		if (licenseKey != null) {
			if (verifyAndActivateLicense(licenseKey)) {
				if (curRegInfo.hasLicenseExpired()) {
					JOptionPane.showConfirmDialog(this, 
							"The license is expired", 
							"Expired", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				if(!curRegInfo.matchSerial()) {
					JOptionPane.showConfirmDialog(this, 
							"The license does not contain this device's identification code", 
							"Invalid device id", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				if(!curRegInfo.matchIp()) {
					JOptionPane.showConfirmDialog(this, 
							"Your IP address is not within the range of the IP specified in your license\n" +
							"If your IP is within range, Please check that your computer is connected to Internet and try again", 
							"IP not in range", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				JOptionPane.showConfirmDialog(this, 
						"Your license is now activated!\n\n"
						+ "Please restart " + product + " again manually", 
						"License activation successful", 
					JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);

				// Saved before exit, so the new license is written to the settings file before the
				// running product exits.
				File file = IniManager.getEvinceSettingsFile("license.key");
				getCurrentRegInfo().save(file);
				// Exits the running product, which is not necessarily the same as this wizard's
				// product field.
				UpdateHelper.Product.getRunningProduct().exit();
				return true;
			} else {
				JOptionPane.showConfirmDialog(this, 
						"The signature is incorrect!\n" +
						"Please check that the signature is correctly written and try again", 
						"Incorrect Signature", 
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				
			}
		}
		return false;
	}
	
	/**
	 * A parse error shows its own dialog and returns false, so the caller then also shows the
	 * signature message. A key that parses but fails verification returns false with no dialog
	 * here.
	 */
	private boolean verifyAndActivateLicense(String keyText) {
		try {
			RegInfo regInfo = new RegInfo(keyText);
			if (RegisterKeyManager.verifyRegInfo(regInfo)) {
				setCurrentRegInfo(regInfo);
				return true;
			}
		} catch (RegKeyParserException e) {
			e.printStackTrace();
			JOptionPane.showConfirmDialog(this, 
					"Error in license! Please contact Examplesoft on license@examplesoft.example", 
					"License error", 
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * Standalone launcher: sets useHardwareUacs to false, initialises without showing the main UI,
	 * loads and verifies the stored registration, and opens the wizard in a frame. Closing that
	 * frame exits the JVM.
	 */
	public static void main(String[] args) {
		UniqueIdManager.useHardwareUacs = false;
		Evince.initNoShow();
		RegisterKeyManager regManager =new RegisterKeyManager(Product.Evince);
		regManager.parseRegAndVerifyInfoFile();
		RegInfo regInfo = RegisterKeyManager.getRegInfo();
		
		RegisterWizard tidtWizard = new RegisterWizard(regInfo);
		tidtWizard.executeWizardFrame(Product.Evince);
		((JFrame) tidtWizard.getWizardWindow()).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
