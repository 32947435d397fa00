/*
 * Exercises Description through its public methods: the static replaceKeyValue round trip of
 * parse, set and toString, plus append, insertion order, indentation, case-insensitive keys and
 * flattening of multi-line values. Each test builds its own Description from a string, so no state
 * is shared between tests. Assertions match substrings of the toString output, so they depend on
 * the " = " separator and the two-space indent that toString writes.
 */
package se.telsatia.breeze.common.util.type;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;

import org.junit.Test;

public class DescriptionTest {
	
	@Test
    public void replacesExistingValue() {
		// The parsed text already holds image option = RAW; set overwrites the value under the
		// lower-cased key while keyOrder keeps the original spelling, so the line keeps its place
		// and case.
		String r = Description.replaceKeyValue(
                "Breeze Record\nimage option = RAW\nData format = Reflectance\n",
                "image option", "HYSPEX_RAW_BP");

		assertThat(r, containsString("image option = HYSPEX_RAW_BP"));
        // Fails if set added a second entry instead of overwriting, because the old value would
        // then still be printed.
        assertThat(r, not(containsString("image option = RAW")));
	}
	
	@Test
	public void insertsValueWhenKeyExistsWithoutValue() {
		// A bare line with no equals sign is parsed as a key with an empty value.
		String r = Description.replaceKeyValue(
                "Breeze Record\nimage option\nData format = Reflectance\n",
                "image option",
                "RAW");
        
        assertThat(r, containsString("image option = RAW"));
        // An empty value is printed as the indented key followed directly by the line separator;
        // once the value is set, that bare form must no longer appear.
        assertThat(r, not(containsString("  image option" + System.lineSeparator())));
	}

	@Test
    public void appendsKeyIfNotPresent() {
		// The key is not in the parsed text, so setKeyValue adds it at the end of keyOrder.
		String res = Description.replaceKeyValue(
                "Breeze Record\nData format = Reflectance\n",
                "image option", "RAW");
        assertThat(res, containsString("image option = RAW"));
    }
	
    @Test
    public void appendMethodOnlyAddsNewKeys() {
        Description desc = new Description("ExistingKey = OldValue");
        Description other = new Description("ExistingKey = NewValue\nNewKey = AddedValue");
        
        // append walks other's keyOrder; existingkey is already present and is skipped, while
        // newkey is missing and is added with its value.
        desc.append(other);
        
        String result = desc.toString();
        // ExistingKey should keep "OldValue", but NewKey should be added
        assertThat(result, containsString("ExistingKey = OldValue"));
        assertThat(result, not(containsString("ExistingKey = NewValue")));
        assertThat(result, containsString("NewKey = AddedValue"));
    }
    
    @Test
    public void maintainsInsertionOrder() {
        Description desc = new Description("");
        desc.set("First", "1");
        desc.set("Second", "2");
        desc.set("Third", "3");
        
        String output = desc.toString();
        // The three names are distinct substrings, so their indexOf positions follow the order of
        // keyOrder.
        int firstPos = output.indexOf("First");
        int secondPos = output.indexOf("Second");
        int thirdPos = output.indexOf("Third");
        
        assertThat(firstPos, is(lessThan(secondPos)));
        assertThat(secondPos, is(lessThan(thirdPos)));
    }
    
    @Test
    public void ensuresTwoSpaceIndentOnAllLines() {
        // Breeze Record has no equals sign, so it becomes a key with an empty value and prints as
        // the key alone.
        Description desc = new Description("Breeze Record");
        desc.set("Key", "Value");
        
        String output = desc.toString();
        // Splitting on \R matches System.lineSeparator on any platform.
        String[] lines = output.split("\\R");
        
        assertThat(lines[0], startsWith("  Breeze Record"));
        assertThat(lines[1], startsWith("  Key = Value"));
    }
    
    @Test
    public void isCaseInsensitiveForKeyOperations() {
        Description desc = new Description("MyKey = Original");
        
        // Update using a different case for the key
        desc.set("mykey", "Updated");
        
        String output = desc.toString();
        // Should have replaced the original key's value
        assertThat(output, containsString("MyKey = Updated"));
        
        // Ensure we didn't create a duplicate line for "mykey"
        String[] lines = output.split("\\R");
        // A second entry for the key in any case would raise this count to 2.
        int occurrenceCount = 0;
        for (String line : lines) {
            if (line.toLowerCase().contains("mykey")) occurrenceCount++;
        }
        assertThat(occurrenceCount, is(1));
    }
    
    @Test
    public void formatsInternalNewlinesCorrect() {
        Description desc = new Description("");
        // Multi-line value
        desc.set("Comment", "Line1\nLine2");
        
        // formatValue turns each line break into two spaces, so Line1\nLine2 is printed as Line1
        // Line2 and stays a single line when parsed again.
        String output = desc.toString();
        // The value should have 2 spaces instead of line breaks
        assertThat(output, containsString("Comment = Line1  Line2"));
    }
	
    
}
