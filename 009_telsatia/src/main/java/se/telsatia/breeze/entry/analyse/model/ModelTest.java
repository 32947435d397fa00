/*
 * Checks that TransformationProperties round-trips: two entries serialize to
 * "{key1=value1;key2=value2}", and parsing that string into a new instance gives back both values.
 */
package se.telsatia.breeze.entry.analyse.model;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class ModelTest {
	
	@Test
	public void testTransformationProperties() {
		ModelProperties.TransformationProperties tp = new ModelProperties.TransformationProperties(
				Model.Transformation.SNV, true);
		tp.getProperties().put("key1", "value1");
		tp.getProperties().put("key2", "value2");
		
		MatcherAssert.assertThat(tp.getPropertyString(), Matchers.is("{key1=value1;key2=value2}"));
		
		ModelProperties.TransformationProperties tp2 = new ModelProperties.TransformationProperties(
				Model.Transformation.SNV, true, tp.getPropertyString());
		MatcherAssert.assertThat(tp2.getProperties().getProperty("key1"), Matchers.is("value1"));
		MatcherAssert.assertThat(tp2.getProperties().getProperty("key2"), Matchers.is("value2"));
	}

}
