package se.telsatia.breeze.frontend.wizard.measure.step;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;

/**
 * The place-sample step of the measure wizards: it suggests the group's next measurement name,
 * lets a free name through, and without a group asks for no name at all.
 */
public class PlaceSampleStepTest {

    @Test
    public void suggestsTheGroupsNextNameAndLetsItThrough() {
        Group group = new GroupWithoutIO();
        // Only the group and the page type are given; the checks below need nothing else.
        PlaceSampleStep step = new PlaceSampleStep(null, null, null, group, null, BreezeType.Recorder, null, List.of());

        assertThat(step.getMeasurementName(), is(group.nextMeasurementName()));
        // The suggested name is free, so leaving the step succeeds.
        assertThat(step.leaveStep(null, true), is(WizardStep.LeaveResult.Ok));
    }

    @Test
    public void withoutGroupNoNameIsAskedOrChecked() {
        // No group: the name is empty, no logging fields are shown, and leaving is still allowed.
        PlaceSampleStep step = new PlaceSampleStep(null, null, null, null, null, BreezeType.Recorder, null, List.of());

        assertThat(step.getMeasurementName(), is(""));
        assertThat(step.getLoggingFields().isEmpty(), is(true));
        assertThat(step.leaveStep(null, true), is(WizardStep.LeaveResult.Ok));
    }
}
