/*
 * Slow JUnit tests that write values through a BreezeProperties subclass backed by a temporary
 * file and read them back. Each test builds a DummyBreezeProperties and runs its assertions in the
 * callback passed with it to withBreezeProperties. The value-correction tests first write a
 * Settings.ini listing chosen entries under [Settings] and initialize IniFileReader with it. They
 * then check the default of isApplyValueCorrection and that the setter overrides it.
 */
package se.telsatia.breeze.frontend.common.util;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.util.StringFromFile;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.map.register.IniFileReader;

@Category(value = {SlowTestCategory.class})
public class BreezePropertiesTest {
	// TemporaryFolder gives each test a fresh folder, so one test's property file never carries
	// values into another.
	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	@Test
	public void writesAndReadsMeasureLength() {
		DummyBreezeProperties properties = new DummyBreezeProperties();

        BreezeProperties.getInstance().withBreezeProperties(properties, () ->
		{
            // A float of 554 stored and read back must compare equal as a MeasurementLength.
            properties.setMeasureLength(new MeasurementLength(554f));
            MatcherAssert.assertThat(properties.getMeasurementLength(), is(new MeasurementLength(554F)));
		});
	}

	@Test
	public void writesAndReadsCameraFile() {
		DummyBreezeProperties properties = new DummyBreezeProperties();

        BreezeProperties.getInstance().withBreezeProperties(properties, () ->
        {
            FakeCamera camera = new FakeCamera();
            // Builds /foo/bar/mp.txt; the getter is expected to return the absolute form of that
            // path.
            File file = Paths.get("/foo", "bar", "mp.txt").toFile();
            properties.setCameraFile(camera, "file", file);
            // Checks the raw file text segment by segment, so the assertion does not depend on the
            // separator written.
            properties.assertContainsString("foo");
			properties.assertContainsString("bar");
			properties.assertContainsString("mp.txt");
            MatcherAssert.assertThat(properties.getCameraFile(camera, "file", null), is(file.getAbsoluteFile()));
        });
	}


    @Test
    public void cameraFileReturnsNullOnUnset() {
        DummyBreezeProperties properties = new DummyBreezeProperties();

        BreezeProperties.getInstance().withBreezeProperties(properties, () ->
        {
            // Reading a camera key that was never written gives the null default.
            MatcherAssert.assertThat(properties.getCameraFile(new FakeCamera(), "file", null), nullValue());
        });
    }

    @Test
    public void storesCameraFileNullCorrectly() {
        DummyBreezeProperties properties = new DummyBreezeProperties();

        BreezeProperties.getInstance().withBreezeProperties(properties, () ->
        {
            // Storing null must leave no value behind, so the read falls back to the null default.
            properties.setCameraFile(new FakeCamera(), "file", null);
            MatcherAssert.assertThat(properties.getCameraFile(new FakeCamera(), "file", null), nullValue());
        });
    }


    @Test
    public void defaultValueCorrectionDisabledWithHySpexInstalled() throws IOException {
        // create Settings.ini
        File dummySettings = createDummySettigsIni();
        Files.writeString(dummySettings.toPath(),"""
                	[Settings]
                	HySpex SDK=1
                """);
        // With only the HySpex SDK entry listed, value correction defaults to false.
        IniFileReader.initialize(dummySettings);
        
        DummyBreezeProperties properties = new DummyBreezeProperties();

        BreezeProperties.getInstance().withBreezeProperties(properties,
        () ->
        {
            MatcherAssert.assertThat(properties.isApplyValueCorrection(), CoreMatchers.is(false));
            properties.setApplyValueCorrection(true);
            MatcherAssert.assertThat(properties.isApplyValueCorrection(), CoreMatchers.is(true));
        });
        
        deleteDummySettingsIni(dummySettings);
    }

    @Test
    public void defaultValueCorrectionDisabledWithNoCamerasInstalled() throws IOException {
        // create a settings.ini
        File dummySettings = createDummySettigsIni();
        Files.writeString(dummySettings.toPath(),"""
                	[Settings]
                	Rgb USB Camera=1
                	Telsatia Data Server=1
                	Telsatia Simulator Camera=1
                """);
        // Entries for the USB, data server and simulator cameras alone also give a false default.
        IniFileReader.initialize(dummySettings);

        DummyBreezeProperties properties = new DummyBreezeProperties();

        BreezeProperties.getInstance().withBreezeProperties(properties,
        () ->
        {
            MatcherAssert.assertThat(properties.isApplyValueCorrection(), CoreMatchers.is(false));
            properties.setApplyValueCorrection(true);
            MatcherAssert.assertThat(properties.isApplyValueCorrection(), CoreMatchers.is(true));
        });
        
        deleteDummySettingsIni(dummySettings);
    }


    @Test
    public void defaultValueCorrectionEnabledWithSpecimIDSInstalled() throws IOException {
        // create a dummy settings.ini
        File dummySettings = createDummySettigsIni();
        Files.writeString(dummySettings.toPath(),"""
                	[Settings]
                	Specim LUMO SDK=1
                	IDS Camera=1
                	Rgb USB Camera=1
                	Telsatia Data Server=1
                	Telsatia Simulator Camera=1
                """);
        // Adding Specim LUMO SDK and IDS Camera makes the default true; the setter then turns it
        // off.
        IniFileReader.initialize(dummySettings);
        
        DummyBreezeProperties properties = new DummyBreezeProperties();

        BreezeProperties.getInstance().withBreezeProperties(properties,
        () ->
        {
            MatcherAssert.assertThat(properties.isApplyValueCorrection(), CoreMatchers.is(true));
            properties.setApplyValueCorrection(false);
            MatcherAssert.assertThat(properties.isApplyValueCorrection(), CoreMatchers.is(false));
        });
        
        deleteDummySettingsIni(dummySettings);
    }
    
    private File createDummySettigsIni() throws IOException{
    	File tempIniFile = File.createTempFile("Settings", ".ini");
    	// Removes the file at JVM exit as well, since deleteDummySettingsIni is not reached when
    	// an assertion throws first.
    	tempIniFile.deleteOnExit();
    	// Clears any earlier IniFileReader instance before the caller initializes it with this
    	// file.
    	IniFileReader.clearInstance();
    	return tempIniFile;
    	
    }
    private void deleteDummySettingsIni(File dummySettings){
    	if(dummySettings != null && dummySettings.exists())
    		dummySettings.delete();
    	// Cleared again so later tests start without this file's settings.
    	IniFileReader.clearInstance();
    }

	// Properties whose backing file lives in the test's temporary folder, created by the anonymous
	// FileProperties on first use.
	class DummyBreezeProperties extends BreezeProperties {
		public DummyBreezeProperties() {
			super(new FileProperties()
			{
				private File file;

				@Override
				public File getPropertyFile() {
					try {
						// Created once on the first call, so every read sees the file written
						// earlier.
						if (file == null)
							file = tempFolder.newFile();
						return file;
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			});
		}
		
		
		public void assertContainsString(String s) {
            // Loads the whole property file as text, so tests check what was written rather than
            // what the getters return.
            MatcherAssert.assertThat(new StringFromFile(properties.getPropertyFile()).toString(), containsString(s));
		}
	}
}
