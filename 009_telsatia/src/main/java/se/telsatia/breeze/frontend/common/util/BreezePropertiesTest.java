/*
 * Slow JUnit tests that round-trip values through a BreezeProperties subclass backed by an XML
 * file in a temporary folder. Each test builds a DummyBreezeProperties and runs its assertions in
 * a lambda passed, together with that dummy, to withBreezeProperties on the shared instance. The
 * camera file tests check three things. The written file text must hold each path component, and
 * reading must return the absolute form of the stored file. An unset key and a stored null must
 * both read back as null.
 */
package se.telsatia.breeze.frontend.common.util;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.File;
import java.nio.file.Paths;

import org.hamcrest.CoreMatchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.util.StringFromFile;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.test.SlowTestCategory;

@Category(SlowTestCategory.class)
public class BreezePropertiesTest {

	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	@Test
	public void writesAndReadsMeasureLength() {
		DummyBreezeProperties properties = new DummyBreezeProperties();
		BreezeProperties.getInstance().withBreezeProperties(properties, () -> {
			properties.setMeasureLength(new MeasurementLength(554F));
			assertThat(properties.getMeasurementLength(), is(new MeasurementLength(554F)));
		});
	}

	@Test
	public void writesAndReadsCameraFile() {
		DummyBreezeProperties properties = new DummyBreezeProperties();
		BreezeProperties.getInstance().withBreezeProperties(properties, () -> {
			FakeCamera camera = new FakeCamera();
			// Paths.get joins the parts with the platform separator, and the expected value is the
			// absolute form of this file, so the check does not rely on the path already being
			// absolute.
			File file = Paths.get("/foo", "bar", "mp.txt").toFile();
			properties.setCameraFile(camera, "file", file);
			// Each component is checked on its own, so the test does not depend on which separator
			// appears in the written text.
			properties.assertContainsString("foo");
			properties.assertContainsString("bar");
			properties.assertContainsString("mp.txt");
			assertThat(properties.getCameraFile(camera, "file", null), is(file.getAbsoluteFile()));
		});
	}

	@Test
	public void cameraFileReturnsNullOnUnset() {
		DummyBreezeProperties properties = new DummyBreezeProperties();
		BreezeProperties.getInstance().withBreezeProperties(properties, () -> {
			assertThat(properties.getCameraFile(new FakeCamera(), "file", null), CoreMatchers.nullValue());
		});
	}

	@Test
	public void storesCameraFileNullCorrectly() {
		DummyBreezeProperties properties = new DummyBreezeProperties();
		BreezeProperties.getInstance().withBreezeProperties(properties, () -> {
			properties.setCameraFile(new FakeCamera(), "file", null);
			// Read through a second FakeCamera instance; after storing null the result must be
			// null.
			assertThat(properties.getCameraFile(new FakeCamera(), "file", null), CoreMatchers.nullValue());
		});
	}

	class DummyBreezeProperties extends BreezeProperties {

		public DummyBreezeProperties() {
			// The anonymous XmlProperties redirects the property file into the temporary folder;
			// as an inner class, the dummy can reach the test's tempFolder field.
			super(new XmlProperties() {
				@Override
				public File getPropertyFile() {
					return new File(tempFolder.getRoot(), "dummy.xml");
				}
			});
		}

		public void assertContainsString(String str) {
			// Reads the raw property file as one string so tests can check what was actually
			// written.
			String result = new StringFromFile(properties.getPropertyFile()).toString();
			assertThat(result, CoreMatchers.containsString(str));
		}
	}
}
