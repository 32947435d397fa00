/*
 * Shows the start screen as one row of large tiles, one per entry type the user may open, and
 * turns a tile click into an opened entry panel. showSelectedEntry rebuilds the tiles, which also
 * sets recordMainClass. A selection goes through chooseStudyContextBeforeOpen, which picks a study
 * when the type needs one, and ends in openPanel. openPanel stores the study on the frame's view
 * stack, builds the panel inside a progress dialog through createEntryMainPanel, and clears the
 * selection.
 */
package se.telsatia.breeze.frontend.main;

import static se.telsatia.breeze.common.entry.BreezeType.Project;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeStudyChooserPanel;
import se.telsatia.breeze.frontend.common.util.BreezeUser;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.main.model.ModelMainPanel;
import se.telsatia.breeze.frontend.main.play.PlayWorkflowPanel;
import se.telsatia.breeze.frontend.main.record.RecordGroupPanel;
import se.telsatia.breeze.frontend.main.record.RecordWorkflowPanel;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.register.RegInfo;

public class MainPanel extends AbstractMainPanel {
	
	/**
	 * Lets a caller of openPanel act on the panel once it has been built and opened.
	 */
	public interface OpenPanelCallback {
		void opened(BreezeMainPanel panel);
	}
	
	/**
	 * Project tile, reassigned each time createMainList runs. The empty-study dialog opens it, so
	 * the list must have been built before that dialog appears.
	 */
	private MainClass recordMainClass;
	private final BreezeList mainList = new BreezeList();
	private final MainButton mainButton; 
	/**
	 * Starts at 0, so the first timer tick always applies a size and makes the list visible.
	 */
	private int lastSize;
	
	public MainPanel() {
		this(null);
	}
	public MainPanel(BreezeFrame frame) {
		super(frame, false);
		
		mainList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		mainList.setOpaque(false);
		mainList.addListSelectionListener(e -> {
			// Only settled selections made with the pointer over a tile are acted on. The null
			// check covers the empty selection that clearSelection in openPanel leaves behind.
			if(!e.getValueIsAdjusting() && mainList.getMouseOverObject() != null) {
				MainClass mc = (MainClass) mainList.getSelectedValue();
				if(mc == null) {
					return;
				}
				chooseStudyContextBeforeOpen(mc);
			}
		});
		mainPanel.add(mainList, BorderLayout.CENTER);
		mainList.setVisibleRowCount(1);
		mainButton = new MainButton();
		mainList.setCellRenderer(mainButton);
		mainList.setDirectclick();
		// Stays hidden until the resize timer has given the cells their size.
		mainList.setVisible(false);
		
		// Every resize restarts this 10 ms timer, so the size is computed only once resizing
		// pauses. The size is the smaller of a quarter of the height and a fifth of the width, but
		// at least 200. For 1500 wide by 1000 high it is min(250, 300) = 250, giving cells 250
		// wide and 400 high.
		SwingTimer resizeTimer = new SwingTimer(10, e -> {
			int size = Math.max(200, (int) Math.min(getHeight() / 4., getWidth() / 5.));
			if(size != lastSize) {
				lastSize = size;
				mainButton.setButtonSize(lastSize);
				mainList.setFixedCellWidth(lastSize);
				mainList.setFixedCellHeight((int)(lastSize * 1.6));
				mainList.setVisible(true);
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resizeTimer.restart();
			}
		});
		updateTheme();
	}
	public EntryMainPanel createEntryMainPanel(BreezeProgress progress, BreezeType type, Workflow studyContext) {
		return createEntryMainPanel(frame, progress, type, studyContext);
	}
	/**
	 * Outside GUI tests, a Project with a study opens the group panel for that study instead of
	 * the workflow panel. Types the switch does not list return null.
	 */
	public static EntryMainPanel createEntryMainPanel(BreezeFrame frame, BreezeProgress progress,  BreezeType type, Workflow studyContext) {
		EntryMainPanel panel = null;
		if(studyContext != null && !WorkspaceManager.GUITEST && type.equals(BreezeType.Project)) {
			return new RecordGroupPanel(progress, frame, studyContext);
		}
		switch (type) {
			case Settings : panel = new MaintenancePanel(progress, frame); break;
			case Workflow : panel = new PlayWorkflowPanel(progress, frame, studyContext); break;
			case Analyse : panel = new ModelMainPanel(progress, frame, studyContext); break;
			case Project : panel = new RecordWorkflowPanel(progress, frame); break;
			default: break;
		}
		return panel;
	}
	
	/**
	 * Tile order follows insertion order. Project is always offered. Workflow needs the
	 * application feature, and Analyse also needs the CanModel right.
	 */
	protected List<MainClass> createMainList() {
		BreezeUser user = BreezeUserManager.getBreezeUser();
		List<MainClass> list = new ArrayList<>();
		list.add(recordMainClass = new MainClass(BreezeType.Project, "Capture and organise image data"));
		if(RegInfo.isApplicationFeature()) {
			if(user.hasAccess(BreezeUserManager.AccessRight.CanModel)) {
				list.add(new MainClass(BreezeType.Analyse, "Overview and maintain prediction models"));
			}
			list.add(new MainClass(BreezeType.Workflow, "Apply model workflows"));
		}
		return list;
	}
	
	/**
	 * Throws when the current list has no tile of this type, for example Settings, which
	 * createMainList never adds.
	 */
	public void chooseStudyContextBeforeOpen(BreezeType type) {
		chooseStudyContextBeforeOpen(findMainClassByTypeInList(mainList, type));
	}
	
	/**
	 * Types other than Analyse and Workflow open with the study already on the view stack. These
	 * two need a study. With none, the user is offered to open Record without a study. With
	 * exactly one, that study is used directly. With several, a chooser preselected with the
	 * current study decides.
	 */
	private void chooseStudyContextBeforeOpen(MainClass mc) {
		if(!mc.getType().equals(BreezeType.Analyse) && !mc.getType().equals(BreezeType.Workflow)) {
			openPanel(mc, frame.getViewStack().getStudyContext(), null);
		}
		else {
			List<BasicWorkflow> list = BreezeMasterCache.getInstance().getStudyList().getSortedList();
			if(list.isEmpty()) {
				BreezeOptionDialog.showDialog(frame, MessageType.CONFIRM_OPTION.createConfig().setColor(Project.getColor()).setTitle("No study").setText("Open Record and create new Study?")
					.setActionListener(e -> openPanel(recordMainClass, null, null)));
			}
			else if(list.size() == 1) {
				openPanel(mc, (Workflow) list.getFirst(), null);
			}
			else {
				BreezeOptionDialog.showDialog(frame, MessageType.CANCEL_OPTION.createConfig().setColor(Project.getColor()).setTitle("Select Study")
						.setCustomPanel(new BreezeStudyChooserPanel(list, frame.getViewStack().getStudyContext()))
						.setActionListener(e -> openPanel(mc, (Workflow) e.result(), null))
				);
			}
		}
	}
	@Override
	public void showSelectedEntry(boolean force) {
		super.showSelectedEntry(force);
		// Rebuilt each time so the tiles follow the current user's rights and license.
		mainList.setModel(new ArrayListModel(createMainList()));
	}
	@Override
	protected void updateTheme() {
		super.updateTheme();
		mainButton.updateTheme();
	}
	private MainClass findMainClassByTypeInList(BreezeList list, BreezeType type) {
		MainClass mainClass;
		for(int i = 0; i < list.getModel().getSize(); i++) {
			mainClass = (MainClass) list.getModel().getElementAt(i);
			if(mainClass.getType() == type) {
				return mainClass;
			}
		}
		throw new RuntimeException("Type " + type + " not found in main panel list");
	}
	public void openPanel(MainClass mc, Workflow studyContext, OpenPanelCallback callback) {
		openPanel(mc.getType(), studyContext, callback);
	}
	/**
	 * The study is set on the view stack before the panel is built. Settings passes 0.9 to the
	 * progress action and every other type passes 1. Only Connect can be cancelled.
	 */
	public void openPanel(BreezeType type, Workflow studyContext, OpenPanelCallback callback) {
		frame.getViewStack().setStudyContext(studyContext);
		BreezeProgressDialog.startProgress(frame, new OpenEntryProgressAction(frame, type.equals(BreezeType.Settings) ? .9 : 1) {
			@Override
			protected EntryMainPanel createOpenPanel() {
				return MainPanel.this.createEntryMainPanel(getProgressManager(), type, studyContext);
			}
			@Override
			public void actionComplete() {
				// After the base completion, an EntryMainPanel is told it was opened from here.
				// The callback then receives the panel, which may be another kind of
				// BreezeMainPanel.
				super.actionComplete();
				BreezeMainPanel mainPanel = getOpenPanel();
				if(mainPanel instanceof EntryMainPanel entry) {
					entry.openFromMainPanel();
				}
				if(callback != null) {
					callback.opened(mainPanel);
				}
			}
		}, "Opening...", 0, canCancel(type));
		// Clearing the selection lets the same tile be clicked again.
		mainList.clearSelection();
	}
	private boolean canCancel(BreezeType type) {
		return type.equals(BreezeType.Connect);
	}
}
