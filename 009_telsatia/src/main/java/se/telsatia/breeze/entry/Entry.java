/*
 * Defines the contract for a workspace entry that lives in its own folder, with metadata,
 * properties, comments, save, delete and rename. The nested EntryType decides how many ancestor
 * folder names make up an entry's relative path, which BreezeRecycleBin uses to place recycled
 * folders. Defaults give an existence check, a group and measurement count, and a no-disk-I/O
 * flag.
 */
package se.telsatia.breeze.entry;

import java.io.File;
import java.io.IOException;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.EntryWithSave;
import se.telsatia.breeze.common.entry.ThingWithName;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.comment.CommentList;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;

public interface Entry extends BasicEntry, EntryWithSave, ThingWithName {

    /**
     * The number given to each constant is how many parent folders sit above the entry's own
     * folder in its relative path.
     */
    enum EntryType {

        Workflow(1),
        Group(2),
        Measurement(3),
        Analyse(1);

        private final int steps;

        EntryType(final int steps) {
            this.steps = steps;
        }

        /**
         * The result has steps + 1 folder names, outermost first, each followed by "/"; for a
         * Workflow (steps 1) with folder .../P/W it is "P/W/".
         */
        public String getPath(Entry entry) {
            StringBuffer sb = new StringBuffer();
            addPath(sb, entry.getFolder(), steps);
            return sb.toString();
        }

        private void addPath(StringBuffer sb, File folder, int step) {
            if (step > 0) {
                // The recursion goes up before appending, so ancestors come out before the entry's
                // own name.
                addPath(sb, folder.getParentFile(), step - 1);
            }
            sb.append(folder.getName() + "/");
        }

		@Override
		public String toString() {
			// Analyse is shown to users as "Model", while name() still gives "Analyse".
			if(this.equals(EntryType.Analyse)) {
				return "Model";
			}
			return super.toString();
		}
        
    }

    CommentList getComments();

    XmlProperties getProperties();

    void save();

    File getFolder();
	
	default boolean exists() {
		File folder = getFolder();
		// A null folder counts as not existing rather than throwing.
		return folder != null && folder.exists();
	}

    boolean applyChangesNeeded();

    /**
     * The groups and measurements this entry holds, e.g. "2 groups and 14 measurements"; a group
     * counts itself, a measurement counts itself.
     */
    default String formatNumberGroupsAndMeasurements() {
        int groups = 0;
        int measurements = 0;
        if (this instanceof Workflow workflow) {
            // Each group of a workflow counts once and adds its children to the measurement total.
            for (Group group : workflow.getChildList()) {
                groups++;
                measurements += group.getChildCount();
            }
        } else if (this instanceof Group group) {
            groups = 1;
            measurements = group.getChildCount();
        } else if (this instanceof Measurement) {
            measurements = 1;
        }
        return StringHelper.pluralize(groups, "group") + " and " + StringHelper.pluralize(measurements, "measurement");
    }

    /**
     * True for an entry that is never read from or written to disk (test scans, test stand-ins).
     */
    default boolean noIO() {
        return false;
    }

    String getUid();
    
    boolean delete(boolean moveToRecycle);

    File getCustomImageFile();
    
    EntryData getEntryData();

	boolean isGrayed();

	void rename(String newName) throws IOException;

	EntryType getEntryType();

    
}
