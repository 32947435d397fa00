/*
 * Checks that parseVariables stores category indices and property values on a sample, both when
 * the holder starts empty and when the factors already exist. Each test parses an inline variables
 * document through XmlDocumentRoot and then reads the values back with getValue, which returns
 * floats.
 */
package se.telsatia.breeze.entry.factor;

import static java.awt.Color.red;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Test;
import org.xml.sax.SAXException;

import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.util.XmlDocumentRoot;
import se.telsatia.breeze.entry.sample.Sample;

public class SampleVariableValueParserTest {
    @Test
    public void shouldParseStandardCaseAndCreateFactorsAsNeeded() throws SAXException, IOException, ParserConfigurationException {
        final Sample sample = new Sample();
        final FactorHolder holder = new FactorHolder();

        SampleVariableValueParser.parseVariables(holder,
                new XmlDocumentRoot("""
                        <variables>
                        <qualitative id="4c5b766d" name="Type">
                          <class>-</class>
                        </qualitative>
                        <quantitative id="6f90ccb2" name="Baking soda" unit="">
                          <value>0</value>
                        </quantitative>
                        <quantitative id="6f1b9c07" name="Vanilla" unit="">
                          <value>50</value>
                        </quantitative>
                        </variables>
                        """).node(), sample);

        // All three factors were absent beforehand, so these lookups find only what parseVariables
        // registered from the XML attributes.
        final CategoryFactor f1 = (CategoryFactor) holder.getFactorByUid("4c5b766d");
        final PropertyFactor f2 = (PropertyFactor) holder.getFactorByUid("6f90ccb2");
        final PropertyFactor f3 = (PropertyFactor) holder.getFactorByUid("6f1b9c07");

        // The - class gives index 0, the placeholder class every new category factor receives
        // first. The texts 0 and 50 come back as the floats 0 and 50.
        assertThat(sample.getSampleValues().getValue(f1), is(0f));
        assertThat(sample.getSampleValues().getValue(f2), is(0f));
        assertThat(sample.getSampleValues().getValue(f3), is(50f));
    }

    @Test
    public void shouldParseStandardCaseWithExistingFactors() throws SAXException, IOException, ParserConfigurationException {
        final Sample sample = new Sample();
        final FactorHolder holder = new FactorHolder();

        // Classes are added in the order -, A, B, C, so B has index 2, the value asserted below.
        // This factor is reused because its uid matches the XML id.
        final CategoryFactor f1 = new CategoryFactor("Type", "4c5b766d");

        f1.addNoClass("-", red);
        f1.addClass("A");
        f1.addClass("B");
        f1.addClass("C");
        holder.getCategoryFactors().add(f1);

        final PropertyFactor f3 = new PropertyFactor("Vanilla", "6f1b9c07");

        holder.getPropertyFactors().add(f3);

        // Baking soda is absent here, so only the two pre-registered factors are touched.
        SampleVariableValueParser.parseVariables(holder,
                new XmlDocumentRoot("""
                        <variables>
                        <qualitative id="4c5b766d" name="Type">
                          <class>B</class>
                        </qualitative>
                        <quantitative id="6f1b9c07" name="Vanilla" unit="">
                          <value>50</value>
                        </quantitative>
                        </variables>
                        """).node(), sample);

        assertThat(sample.getSampleValues().getValue(f1), is(2f));
        assertThat(sample.getSampleValues().getValue(f3), is(50f));
    }
}
