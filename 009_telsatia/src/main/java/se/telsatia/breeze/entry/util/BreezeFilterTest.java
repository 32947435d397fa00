/*
 * Unit tests for the BreezeFilter predicates. They check each filter's matches result against stub
 * measurements and workflows that do no I/O. The first test changes one MeasurementTest step by
 * step, so later assertions depend on flags set by earlier ones. The second test checks that the
 * name filter treats its term as literal, case-insensitive text.
 */
package se.telsatia.breeze.entry.util;

import static org.hamcrest.CoreMatchers.is;

import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.entry.workflow.Workflow.WorkflowType;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.All;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.AnalyseStudy;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.And;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.ApplyChangesNeeded;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.Grayed;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.Name;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.Or;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.UID;
import se.telsatia.breeze.frontend.common.util.BreezeFilter.Warning;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

/**
 * Tagged as a slow test, so runs that filter on this category can include or leave it out.
 */
@Category({SlowTestCategory.class})
public class BreezeFilterTest {

	@Test
	public void test() {
		//setup
		MeasurementTest m = new MeasurementTest();
		
		//all, and
		MatcherAssert.assertThat("Should always be true", new All().matches(null));
		// All matches anything, even null. And needs both operands true, and Warning is expected
		// false for this stub, so it serves as the false operand in either position.
		MatcherAssert.assertThat("Should be true when both argument is true", new And(new All(), new All()).matches(m));
		MatcherAssert.assertThat("Should be false if one argument is false", new And(new Warning(), new All()).matches(m), is(false));
		MatcherAssert.assertThat("Should be false if one argument is false", new And(new All(), new Warning()).matches(m), is(false));
		
		// Applying changes is not needed on the fresh stub, so the filter is false until the flag
		// is set below.
		MatcherAssert.assertThat("Should be false is apply changes is not needed", new ApplyChangesNeeded().matches(m), is(false));
		m.setApplyChangedNeeded(true);
		MatcherAssert.assertThat("Should be true is apply changes is needed", new ApplyChangesNeeded().matches(m), is(true));

		// MeasurementTest reports data by default, so Grayed is false; after the flag is cleared
		// it must be true.
		MatcherAssert.assertThat("Should be false if has data", new Grayed().matches(m), is(false));
		m.setHasdata(false);
		MatcherAssert.assertThat("Should be true if has no data", new Grayed().matches(m), is(true));

		// An empty term is expected to match any name, while a term absent from the stub's name
		// does not.
		MatcherAssert.assertThat("Should be true if name matches", new Name("").matches(m));
		MatcherAssert.assertThat("Should be false if name not matches", new Name("na").matches(m), is(false));
		
		
		MatcherAssert.assertThat("Should be true if any argument is true", new Or(new All(), new All()).matches(m));
		MatcherAssert.assertThat("Should be true if any argument is true", new Or(new Warning(), new All()).matches(m));
		MatcherAssert.assertThat("Should be true if any argument is true", new Or(new All(), new Warning()).matches(m));
		MatcherAssert.assertThat("Should be false if all arguments is false", new Or(new Warning(), new Warning()).matches(m), is(false));
		
		// Passing the measurement's own uid is expected to match; any other string is not.
		MatcherAssert.assertThat("Should be true if uid matches", new UID(m.getUid()).matches(m));
		MatcherAssert.assertThat("Should be false is not uid matches", new UID("na").matches(m), is(false));
		
		MatcherAssert.assertThat("Should be false", new Warning().matches(m), is(false));

		Workflow w = new WorkflowWithoutIO();
		// w2 reports type Play and is expected to match AnalyseStudy(w) only once its local
		// studyId property holds w's uid.
		Workflow w2 = new WorkflowWithoutIO() {
			@Override
			public WorkflowType getType() {
				return WorkflowType.Play;
			}
		};
		MatcherAssert.assertThat("Should be false", new AnalyseStudy(w).matches(w2), is(false));

		w2.getProperties().setPropertyLocal("studyId", w.getUid());
		
		MatcherAssert.assertThat("Should be true", new AnalyseStudy(w).matches(w2), is(true));
	}

	@Test
	public void nameWithRegexCharactersShouldMatchLiterally() {
		// The name holds regex metacharacters. "leaf (" must match as plain, case-insensitive
		// text, and "le.f" must not, because a dot stands for any character only under regex
		// matching.
		MeasurementWithoutIO m = new MeasurementWithoutIO("Leaf (1)", new GroupWithoutIO());

		MatcherAssert.assertThat("Should be true if name contains the term", new Name("leaf (").matches(m), is(true));
		MatcherAssert.assertThat("Should be false if name does not contain the term", new Name("le.f").matches(m), is(false));
	}

	// Measurement stub whose data flag can be switched off to drive the Grayed filter; it always
	// reports non-RGB data.
	private static class MeasurementTest extends MeasurementWithoutIO {

		private boolean hasdata = true;
		@Override
		public boolean hasData() {
			return hasdata;
		}

		@Override
		public boolean isRgbData() {
			return false;
		}

		public void setHasdata(boolean hasdata) {
			this.hasdata = hasdata;
		}
	}



}
