/*
 * Both tests start the application for Breeze behind the licence check and build anonymous
 * WizardPanel subclasses of type Analyse. The first blocks the event thread with a task waiting on
 * a latch and closes the Evince project from a plain thread. It checks that the project is not
 * cleaned until the latch opens and the event queue drains. The second gives a view step its own
 * left and right settings panels and checks that entering it places one of each in the step's
 * MainViewPanel.
 */
package se.telsatia.breeze.frontend.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel.SettingsSidePanel;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.main.Project_GUI;

/**
 * A step the wizard enters shows its settings panels beside it (a model's Samples step its
 * Information and Selection panels).
 * A model wizard's Finish closes the wizard from its progress worker: the wizard's Evince project
 * is cleaned up on the event thread, where the removal of its windows is queued, and not beside it.
 */
public class WizardPanelTest extends AbstractStartTest {

    @Test
    public void evinceProjectClosedByTheWorkerIsCleanedUpOnTheEventThread() throws Exception {
        initForBreezeBehindLicenceCheck(Product.Breeze);
        WizardPanel wizard = new WizardPanel(null, "Wizard", false) {
            @Override
            public BreezeType getPageType() {
                return BreezeType.Analyse;
            }
        };
        Project_GUI project = wizard.getOrCreateEvinceProject();

        // The queued task holds the event thread until release counts down, so nothing queued
        // after it can run yet.
        CountDownLatch release = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
            }
        });
        // closeEvinceProject runs off the event thread, as a progress worker would call it.
        Thread worker = new Thread(wizard::closeEvinceProject);
        worker.start();
        // Waits at most 10 seconds; if cleanup ran on the worker, isCleaned would already be true
        // here.
        worker.join(10000);
        boolean cleanedBesideTheEventThread = project.isCleaned();
        release.countDown();
        // An empty invokeAndWait returns only after every task queued before it has run, including
        // the cleanup.
        SwingUtilities.invokeAndWait(() -> {});

        assertFalse(cleanedBesideTheEventThread);
        assertTrue(project.isCleaned());
    }

    @Test
    public void enteredStepShowsItsSettingsPanels() {
        initForBreezeBehindLicenceCheck(Product.Breeze);
        AbstractViewPanel step = new AbstractViewPanel() {
            @Override
            public String getType() {
                return "Step";
            }

            @Override
            public void showEntry(Object listEntry, Object viewClass) {
            }
        };
        step.setLeftSettingsPanel(new SettingsSidePanel(new BorderLayout()) {
        });
        step.setRightSettingsPanel(new SettingsSidePanel(new BorderLayout()) {
        });
        WizardPanel wizard = new WizardPanel(null, "Wizard", false) {
            @Override
            public BreezeType getPageType() {
                return BreezeType.Analyse;
            }
        };
        wizard.setLists(List.of(new ViewClass("Step", step)));
        // Enters the only step, at which point its settings panels are placed beside it.
        wizard.enterFirstStep();

        MainViewPanel view = step.getMainViewPanel();
        assertEquals(1, view.getLeftSettingsPanel().getComponentCount());
        assertEquals(1, view.getRightSettingsPanel().getComponentCount());
    }
}
