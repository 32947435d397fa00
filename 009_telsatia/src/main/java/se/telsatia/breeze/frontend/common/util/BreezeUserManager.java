/*
 * Keeps a process-wide list of users read from the "users" property node, tracks the current user
 * in a static field, and writes the list back through BreezeProperties after each change. The
 * constructor parses the user nodes, and saveChanges rebuilds the node's children from userList.
 * showLoginDialog shows a BreezeLoginPanel, and its OK handler calls login with the chosen user
 * and typed password. Success stores the user as current, saves, and hands it to the callback. A
 * failure reopens the dialog with the error shown in a blinking InformationPanel.
 */
package se.telsatia.breeze.frontend.common.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.DeleteEntryCustomPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezePasswordField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

public class BreezeUserManager {

	/**
	 * Receives the dialog outcome: login gets the user that passed the password check, and
	 * cancelled is called when the dialog is dismissed.
	 */
	public interface LoginCallback {
		void login(BreezeUser breezeUser);
		void cancelled();
	}

	/**
	 * Created lazily by getInstance; clearInstance sets it to null so the next call parses the
	 * properties again, while the static current user is left as it is.
	 */
	private static BreezeUserManager manager;

	public static BreezeUserManager getInstance() {
		if (manager == null) {
			manager = new BreezeUserManager();
		}
		return manager;
	}

	public static void clearInstance() {
		manager = null;
	}

	@Getter
	private final List<BreezeUser> userList = new ArrayList<>();

	@Setter
	@Getter
	private boolean enabled;

	/**
	 * Static, so it outlives clearInstance and is shared by every manager instance; starts as an
	 * Administrator user until parsing or login replaces it.
	 */
	@Getter
	private static BreezeUser breezeUser = new BreezeUser("Administrator", "", "Administrator", "", BreezeUser.Role.Administrator);

	/**
	 * Defers to the current user's rights; when getBreezeUser returns null the pattern does not
	 * match and access is granted.
	 */
	public static boolean hasAccess(final AccessRight accessRight) {
		if (getBreezeUser() instanceof BreezeUser breezeUser) {
			return breezeUser.hasAccess(accessRight);
		}
		return true;
	}

	/**
	 * A user node that throws while parsing is logged and skipped, so the remaining users still
	 * load; any other failure is logged and leaves the list as built so far.
	 */
	public BreezeUserManager() {
		try {
			final Node node = BreezeProperties.getInstance().getPropertyNode("users");
			if (node != null) {
				enabled = XmlParserHelper.getBooleanAttribute(node, "enabled", false);
				final String selectedUsername = XmlParserHelper.getAttribute(node, "default");

				final NodeList list = node.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					final Node user = list.item(i);
					if (user.getNodeName().equals("user")) {
						try {
							final BreezeUser breezeUser = new BreezeUser(user);
							// Replaces the current user when the static field is null, or when
							// users are enabled and this username matches the "default" attribute,
							// ignoring case.
							if (BreezeUserManager.breezeUser == null || selectedUsername != null && selectedUsername.equalsIgnoreCase(breezeUser.getUsername()) && enabled) {
								BreezeUserManager.breezeUser = breezeUser;
							}
							userList.add(breezeUser);
						} catch (final Exception e) {
							Logg.error("Cannot parse user", e);
						}
					}
				}
			}

			// Reached both when the node is missing and when no user parsed, so the list is never
			// left empty by a normal run; the new admin is written out at once.
			if (userList.isEmpty()) {
				// create admin
				userList.add(new BreezeUser("admin", "", "Administrator", "", BreezeUser.Role.Administrator));
				saveChanges();
			}
		} catch (final Exception e) {
			Logg.error("Cannot parse users", e);
		}
	}

	/**
	 * Also stores the current username as "default", which the constructor reads back on the next
	 * start.
	 */
	public void saveChanges() {
		final Element node = (Element) BreezeProperties.getInstance().getPropertyNode("users");
		if (node != null) {
			node.setAttribute("enabled", Boolean.toString(enabled));
			if (breezeUser != null) {
				node.setAttribute("default", breezeUser.getUsername());
			}

			final NodeList list = node.getChildNodes();
			// Removes children from the last index down, so removing one does not shift the ones
			// still to visit; each user then writes itself back into the emptied node.
			for (int i = list.getLength() - 1; i >= 0; i--) {
				final Node child = list.item(i);
				node.removeChild(child);
			}

			for (final BreezeUser breezeUser  : userList) {
				breezeUser.save(node);
			}
		}
		// Saves the properties even when the "users" node is absent.
		BreezeProperties.getInstance(false).save();
	}

	/**
	 * Each failed attempt opens a fresh dialog that carries the LoginException, so the user keeps
	 * retrying until success or cancel.
	 */
	public void showLoginDialog(final BreezeFrame parent, final LoginCallback loginCallback, final LoginException optionalMessage) {
		BreezeOptionDialog.showDialog(parent, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(BreezeType.Project.getColor()).setTitle("Log in to start Breeze").setCustomPanel(new BreezeLoginPanel(parent.getProduct(), optionalMessage)).setActionListener(new BreezeActionListener() {
			@Override
			public void actionPerformed(final BreezeActionEvent e) {
				final BreezeLoginPanel loginPanel = (BreezeLoginPanel) e.getBreezeCustomPanel();
				try {
					final BreezeUser breezeUser = getInstance().login(loginPanel.getUser(), loginPanel.getPassword());
					loginCallback.login(breezeUser);
				} catch (final LoginException e2) {
					showLoginDialog(parent, loginCallback, e2);
				}
			}
			@Override
			public boolean cancelPerformed(final BreezeActionEvent actionEvent) {
				loginCallback.cancelled();
				// Reports the cancel to the callback before returning false to the dialog.
				return false;
			}
		}));
	}

	/**
	 * Compares the stored value from getPasswordHash with the password string exactly as given; a
	 * mismatch throws a LoginException, which the dialog shows to the user.
	 */
	public BreezeUser login(final BreezeUser breezeUser, final String password) {
		if ((breezeUser.getPasswordHash()).equals(password)) {
			return login(breezeUser);
		}
		throw new LoginException("The user name or password is incorrect.");
	}

	/**
	 * Makes the user current and saves, so the next start preselects this user through the
	 * "default" attribute.
	 */
	private BreezeUser login(final BreezeUser breezeUser) {
		BreezeUserManager.breezeUser = breezeUser;
		saveChanges();
		Logg.info("User '" + breezeUser.getUsername() + "' logged in");
		return BreezeUserManager.breezeUser;
	}

	/**
	 * Exact, case-sensitive match, unlike the ignore-case "default" lookup in the constructor;
	 * returns null when no user matches.
	 */
	public BreezeUser findUser(final String username) {
		for (final BreezeUser breezeUser : userList) {
			if (breezeUser.getUsername().equals(username)) {
				return breezeUser;
			}
		}
		return null;
	}

	@SneakyThrows
	public static String md5(final String input) {
		return toHex(MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Converts a byte array to a hexadecimal String
	 */
	public static String toHex(final byte[] bytes) {
		// Signum 1 reads the bytes as an unsigned number, so a leading byte such as 0xFF does not
		// make the value negative.
		final BigInteger bi = new BigInteger(1, bytes);
		// Width is two digits per byte, so leading zeros are kept: {0x0A} formats with "%02X" as
		// "0A", and a 16-byte MD5 digest gives 32 uppercase digits.
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	public static class LoginException extends ErrorHandler.InformationMessageException {
		public LoginException(final String message) {
			super(message);
		}
	}

	public static class BreezeLoginPanel extends AbstractBreezeCustomPanel {

		private final BreezeComboBox usernameComboBox = new BreezeComboBox();
		private final BreezePasswordField passwordField = new BreezePasswordField();
		private InformationPanel informationPanel;

		public BreezeLoginPanel(final UpdateHelper.Product p, final LoginException optionalMessage) {
			super();
			setLayout(new GridBagLayout());
			setOpaque(false);

			// Welcome text, user combo box, password label and field are added in that order, each
			// at the current component count.
			add(new DeleteEntryCustomPanel.TextArea("Welcome to " + StringHelper.formatLabel(p.toString()) + ". Please log in."), GridBagHelper.create(getComponentCount(), new Insets(24, 12, 12, 12)));

			for (final BreezeUser breeze : BreezeUserManager.getInstance().getUserList()) {
				usernameComboBox.addItem(breeze);
			}
			// Preselects the current user, which the constructor set from the "default" attribute
			// when users are enabled.
			usernameComboBox.setSelectedItem(BreezeUserManager.getBreezeUser());
			usernameComboBox.setFocusable(false);

			add(usernameComboBox, GridBagHelper.create(getComponentCount(), new Insets(12, 24, 0, 24)));
			add(new BreezeLabel("Password:"), GridBagHelper.create(getComponentCount(), new Insets(12, 24, 0, 24)));
			add(passwordField, GridBagHelper.create(getComponentCount(), new Insets(12, 24, 12, 24)));

			// Filler with weight 1.0 in both directions takes the spare height, so the optional
			// information panel stays at the bottom.
			add(new JLabel(""), GridBagHelper.create(0, getComponentCount(), 1.0, 1.0, GridBagConstraints.BOTH, new Insets(0,0,0,0)));

			if (optionalMessage != null) {
				add(informationPanel = new InformationPanel(optionalMessage.getMessage()), GridBagHelper.create(getComponentCount(), new Insets(0, 24, 0, 24)));
			}
		}

		@Override
		public void customButton(final BreezeButton customButton, final BreezeButton okButton, final BreezeButton cancelButton) {
			okButton.setText("Log in");
		}

		@Override
		public void onShow() {
			// Focus is requested later on the event thread, after the dialog has been laid out and
			// shown.
			SwingUtilities.invokeLater(passwordField::requestFocus);
			if (informationPanel != null) {
				informationPanel.blink();
			}
		}

		@Override
		public Object getResult() {
			return null;
		}

		public BreezeUser getUser() {
			return (BreezeUser) usernameComboBox.getSelectedItem();
		}

		public String getPassword() {
			// An empty field gives "" instead of reading the field's value.
			return passwordField.isEmpty() ? "" : passwordField.getValue();
		}
	}

	private static class InformationPanel extends JPanel {

		private final BreezeLabel label;

		public InformationPanel(final String message) {
			super(new GridBagLayout());

			setBackground(new Color(249, 175, 178));

			label = new BreezeLabel(message);
			label.setIcon(ImageHelper.getResourceIcon("informationRedSmall"));
			label.setFontSize(BreezeLabel.FontSize.H3);
			add(label, GridBagHelper.create(0, 0, 1.0, 1.0, GridBagConstraints.BOTH, new Insets(8,12,8,12)));
		}

		/**
		 * Two ticks 300 ms apart: tick 1 makes the holder odd and paints the text in the
		 * background colour, hiding it; tick 2 makes it even, paints it black, and stops the timer
		 * since the count is above 1.
		 */
		public void blink() {
			final IntHolder holder = new IntHolder(0);
			final Timer timer = new Timer(300, null);
			timer.addActionListener(e -> {
				holder.add(1);
				if (holder.getValue() % 2 == 0) {
					label.setForeground(Color.black);
				} else {
					label.setForeground(getBackground());
				}
				if (holder.getValue() > 1) {
					timer.stop();
				}
			});
			timer.start();
		}
	}

	public enum AccessRight {
		CanDelete,
		Settings,
		AnalyseTree,
		Users,
		ModifyMeasurements,
		CanModel
	}
}
