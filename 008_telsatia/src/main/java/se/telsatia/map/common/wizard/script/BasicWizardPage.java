/*
 * A wizard page put together at run time. addComponent stacks text, HTML, image or file-list
 * components in successive grid rows, each registered under its lower-cased type string. addEvent
 * attaches script text to page events ("show", "next", "finish") or to component clicks named
 * "<type>_onclick" or "<type>_ondubbleclick". runAction evaluates matching scripts in a fresh
 * ScriptManager. Each script sees the wizard parser's globals, every component's last set value
 * under its type name, and optional extra variables such as click coordinates.
 */
package se.telsatia.map.common.wizard.script;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.main.script.FileDataClass;
import se.telsatia.map.main.script.ImageDataClass;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.ScriptManager;

public class BasicWizardPage extends WizardPageClass implements
		BasicTreeInterface
{
	/**
	 * type holds the event name that runAction matches case-insensitively, and script holds the
	 * text that is evaluated.
	 */
	private static class ActionClass
	{
		public String type;
		public String script;

		public ActionClass(final String aAction, final String aScript)
		{
			this(aAction, null, aScript);
		}

		public ActionClass(final String aType, final String aAction,
				final String aScript)
		{
			super();
			type = aType;
			script = aScript;
		}
	};

	/**
	 * value is the last object passed to setValue for this type; scripts see it under the type
	 * name, and it is null until set.
	 */
	private static class ComponentClass
	{
		public ComponentClass(final String aType, final Component component)
		{
			super();
			type = aType;
			this.component = component;
		}

		public Component component;
		public String type;
		public Object value;
	};

	/**
	 * An extra named value bound for a single script run, such as the relative click coordinates.
	 */
	private static class Variable
	{
		public Object value;
		public String name;

		public Variable(final Object value, final String name)
		{
			super();
			this.value = value;
			this.name = name;
		}
	};

	private String title;
	private final String shortName;
	private final List<ComponentClass> componentList = new ArrayList<ComponentClass>();
	private final List<ActionClass> actionList = new ArrayList<ActionClass>();
	/**
	 * Grid row for the next component; it is incremented once per addComponent call, even when the
	 * type is not recognised.
	 */
	private int rowindex = 0;
	private final BasicSlideAdapter basicSlideAdapter;

	public BasicWizardPage(final BasicWizard wizard, final String aShortName)
	{
		super(wizard);

		shortName = aShortName;

		this.setLayout(new GridBagLayout());

		basicSlideAdapter = new BasicSlideAdapter(this);
	}

	@Override
	public String getShortName()
	{
		return shortName;
	}

	public void setTitle(final String aTitle)
	{
		title = aTitle;
	}

	@Override
	public String toString()
	{
		return title;
	}

	@Override
	public boolean nextPressed(
			final se.telsatia.map.common.wizard.AbstractWizard.WizardControlCallback callback)
	{
		// Runs the page's "next" actions; a page without one returns false.
		return runAction("next", null);
	}

	@Override
	public boolean finishedPressed(
			final se.telsatia.map.common.wizard.AbstractWizard.WizardControlCallback callback)
	{
		return runAction("finish", null);
	}

	public void addComponent(final String type) throws Exception
	{
		addComponent(type, null);
	}

	public Object addComponent(final String type, final Object value)
			throws Exception
	{
		return addComponent(type, value, null);
	}

	public Object addComponent(final String aType, final Object value,
			final Properties props) throws Exception
	{
		JComponent component = null;
		// Types are lower-cased and matched by prefix, so "TextArea1" and "textarea2" both become
		// text areas, registered as "textarea1" and "textarea2". An unknown prefix stores a null
		// component but still uses up a row.
		final String type = aType.toLowerCase();

		if (type.startsWith("textarea"))
		{
			component = addTextArea(props);
		} else if (type.startsWith("htmlarea"))
		{
			component = addHtmlArea(props);
		} else if (type.startsWith("imagearea"))
		{
			component = addImageArea();
		} else if (type.startsWith("filearea"))
		{
			component = addFileSelection();
		}

		componentList.add(new ComponentClass(type, component));

		rowindex++;

		if (value != null)
		{
			// setValue finds the first component with this type, so duplicate type names only ever
			// reach the earlier one.
			setValue(type, value);
		}

		return component;
	}

	public void addEvent(final String aName, final String aScript)
	{
		final String name = aName.toLowerCase();
		// The name is split at the first underscore: "imagearea1_onclick" gives typeName
		// "imagearea1" and subtype "onclick". A name without an underscore, such as "show", is a
		// page-level event.
		final int indexOf = name.indexOf("_");

		if (indexOf >= 0)
		{
			final String typeName = name.substring(0, indexOf);

			for (final ComponentClass componentClass : componentList)
			{
				if (typeName.equalsIgnoreCase(componentClass.type))
				{
					final String subtype = name.substring(indexOf + 1);

					// Only these two subtypes get a mouse listener and a hand cursor; any other
					// subtype is stored as an action with no trigger from here.
					if (subtype.equals("onclick")
							|| subtype.equals("ondubbleclick"))
					{
						final Component component = componentClass.component;

						component.addMouseListener(new MouseAdapter()
						{
							@Override
							public void mouseClicked(final MouseEvent e)
							{
								// A click that ends a swipe gesture is ignored, so swiping across
								// an image does not fire its script.
								if (basicSlideAdapter.isSliding())
								{
									return;
								}

								// The component's value must already be an ImageDataClass, set
								// through setValue, because the coordinates are scaled by the
								// image's own size. A click at x=150 on a 300-pixel-wide image
								// gives rel_x_coord 0.5.
								final ImageDataClass value = (ImageDataClass) componentClass.value;

								final double w = value.getImage().getWidth(null);
								final double h = value.getImage().getHeight(
										null);

								final double x = e.getX();
								final double y = e.getY();

								// Comparing two booleans routes clicks: a count of 1 fires only
								// onclick, and a count above 1 fires only ondubbleclick. The first
								// click of a double click still reaches an onclick handler.
								if ((e.getClickCount() > 1)
										== subtype.equals("ondubbleclick"))
								{
									runAction(name,
											new Variable[] {
													new Variable(x / w,
															"rel_x_coord"),
													new Variable(y / h,
															"rel_y_coord") });
								}
							}
						});

						component.setCursor(Cursor
								.getPredefinedCursor(Cursor.HAND_CURSOR));
					}

					// Stored under the full event name, so runAction(name) finds it when the click
					// listener fires.
					actionList.add(new ActionClass(name, subtype, aScript));
				}
			}
		} else
		{
			actionList.add(new ActionClass(name, aScript));
		}
	}

	/**
	 * Only file-list components give a value here; any other type, or an unknown one, returns
	 * null.
	 */
	public Object getValue(final String type)
	{
		for (final ComponentClass cc : componentList)
		{
			if (cc.type.equalsIgnoreCase(type))
			{
				final Component component = cc.component;

				if (component.getClass().equals(BasicFileSelection.class))
				{
					return ((BasicFileSelection) component).getValue();
				}
			}
		}

		return null;
	}

	@Override
	public void pageShown()
	{
		// Show scripts run before the superclass handles the page being shown.
		runAction("show", null);

		super.pageShown();
	}

	public void pressNextButton()
	{
		// Advancing goes through the wizard's double-click handler, which is told whether the
		// current page is the last one.
		wizard.handleDoubleClick(wizard.isLastPage());
	}

	public void pressPreviousButton()
	{
		wizard.handlePreviousClick();
	}

	public void setValue(final String type, final Object value)
	{
		for (final ComponentClass cc : componentList)
		{
			if (cc.type.equalsIgnoreCase(type))
			{
				final Component component = cc.component;

				// Dispatch is by exact class. Image areas are registered as their JLabel, so value
				// must be an ImageDataClass, and it is drawn at the label's top-left.
				if (component.getClass().equals(JLabel.class))
				{
					final JLabel jLabel = (JLabel) component;
					jLabel.setHorizontalAlignment(SwingConstants.LEFT);
					jLabel.setVerticalAlignment(SwingConstants.TOP);
					jLabel.setIcon(new ImageIcon(
							((ImageDataClass) value).getImage()));
				} else if (component.getClass().equals(JTextArea.class))
				{
					((JTextArea) component).setText(value.toString());
				} else if (component.getClass().equals(JTextPane.class))
				{
					final JTextPane jTextPane = (JTextPane) component;
					jTextPane.setContentType("text/html");
					jTextPane.setText(value.toString());
				} else if (component.getClass().equals(
						BasicFileSelection.class))
				{
					((BasicFileSelection) component)
							.setFolder((FileDataClass) value);
				}

				// The value is stored even when no branch matched, so scripts still receive it
				// under the type name.
				cc.value = value;

				return;
			}
		}
	}

	private BasicFileSelection addFileSelection()
	{
		final BasicFileSelection fileSelection = new BasicFileSelection(this);
		basicSlideAdapter.addComponent(fileSelection);

		// A vertical weight of 1.0, against 0.1 for text areas, gives file lists and images most
		// of the spare height.
		this.add(fileSelection, new java.awt.GridBagConstraints(0, rowindex, 1,
				1, 1.0D, 1.0D, java.awt.GridBagConstraints.NORTHWEST,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(6, 6, 0,
						6), 0, 0));

		return fileSelection;
	}

	private JTextPane addHtmlArea(final Properties props) throws Exception
	{
		final JTextPane htmlArea = new JTextPane();

		int size = 16;
		final Color panelBackgroundColor = UIManager.getDefaults().getColor(
				"Panel.background");

		if (props != null)
		{
			if (ScriptHelper.hasKey(props, "size"))
			{
				size = ScriptHelper.getPropertyInt(props, "size");
			}
		}

		htmlArea.setBackground(panelBackgroundColor);
		// Disabling makes the area read-only, and setting the disabled text colour to the normal
		// foreground keeps the text from looking greyed out.
		htmlArea.setEnabled(false);
		htmlArea.setDisabledTextColor(htmlArea.getForeground());
		htmlArea.setFont(new java.awt.Font("Dialog", Font.BOLD, size));

		basicSlideAdapter.addComponent(htmlArea);

		this.add(htmlArea, new java.awt.GridBagConstraints(0, rowindex, 1, 1,
				1.0D, 0.1D, java.awt.GridBagConstraints.NORTHWEST,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(6, 6, 0,
						6), 0, 0));

		return htmlArea;
	}

	private JLabel addImageArea()
	{
		final JLabel jLabel = new JLabel();
		final JPanel jPanel = new JPanel();
		jPanel.setLayout(new GridBagLayout());
		jPanel.setBorder(BorderFactory.createEtchedBorder());
		jLabel.setBackground(Color.RED);

		basicSlideAdapter.addComponent(jLabel);
		basicSlideAdapter.addComponent(jPanel);

		this.add(jPanel, new java.awt.GridBagConstraints(0, rowindex, 1, 1,
				1.0D, 1.0D, java.awt.GridBagConstraints.NORTHWEST,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(6, 6, 0,
						6), 0, 0));

		// The label sits unstretched at the top-left of the bordered panel, so an image keeps its
		// natural size. The label, not the panel, is returned, so setValue and click listeners act
		// on it.
		jPanel.add(jLabel, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0D,
				1.0D, java.awt.GridBagConstraints.NORTHWEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));

		return jLabel;
	}

	private JTextArea addTextArea(final Properties props) throws Exception
	{
		final JTextArea textArea = new JTextArea();

		int size = 16;
		final Color panelBackgroundColor = UIManager.getDefaults().getColor(
				"Panel.background");

		if (props != null)
		{
			if (ScriptHelper.hasKey(props, "size"))
			{
				size = ScriptHelper.getPropertyInt(props, "size");
			}
		}

		textArea.setBackground(panelBackgroundColor);
		textArea.setTabSize(4);
		textArea.setColumns(20);
		textArea.setEnabled(false);
		textArea.setDisabledTextColor(textArea.getForeground());
		textArea.setFont(new java.awt.Font("Dialog", Font.BOLD, size));
		textArea.setLineWrap(true);
		textArea.setRows(5);
		textArea.setWrapStyleWord(true);

		basicSlideAdapter.addComponent(textArea);

		this.add(textArea, new java.awt.GridBagConstraints(0, rowindex, 1, 1,
				1.0D, 0.1D, java.awt.GridBagConstraints.NORTHWEST,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(6, 6, 0,
						6), 0, 0));

		return textArea;
	}

	/**
	 * Actions are scanned in the order they were added, and each match runs in its own
	 * ScriptManager. The method returns as soon as a run gives a non-null result, so later actions
	 * with the same type run only if getResult is null. With no match it returns false.
	 */
	private boolean runAction(final String aType, final Variable[] vars)
	{
		for (final ActionClass actionClass : actionList)
		{
			if (actionClass.type.equalsIgnoreCase(aType))
			{
				final ProgressManager manager = new ProgressManagerImpl()
				{
					@Override
					public Object doWork()
					{
						try
						{
							final ScriptManager scriptManager = new ScriptManager(
									null);

							scriptManager
									.addGlobalVariables(((BasicWizard) wizard)
											.getScriptParser());

							for (final ComponentClass cc : componentList)
							{
								// Every component's current value is bound under its type name, so
								// a script can read for example "textarea1"; values never set are
								// bound as null.
								scriptManager.addVariable(cc.value, cc.type);
							}

							if (vars != null)
							{
								for (final Variable variable : vars)
								{
									scriptManager.addVariable(variable.value,
											variable.name);
								}
							}

							scriptManager.evaluteScript(this,
									actionClass.script);

							return Boolean.TRUE;

						} catch (final Exception e)
						{
							// A failing script is logged and reported and makes the action return
							// false.
							ErrorHandler.logAndReportException(e);
						}

						return Boolean.FALSE;
					}
				};

				manager.invokeNow();

				// The result is read straight after invokeNow; doWork itself yields only TRUE or
				// FALSE.
				final Boolean result = (Boolean) manager.getResult();
				if (result != null)
				{
					return result;
				}
			}
		}

		return false;
	}
}
