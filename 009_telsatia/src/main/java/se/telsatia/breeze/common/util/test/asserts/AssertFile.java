/*
 * Asserts that two text files match line by line and wraps read failures in RuntimeException;
 * readAllLines decodes UTF-8 and splits on any line terminator, so files that differ only in line
 * endings count as equal.
 */
package se.telsatia.breeze.common.util.test.asserts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class AssertFile
{

	public static void assertFilesEqual(Path expected, Path actual)
	{
		try
		{
			MatcherAssert.assertThat(Files.readAllLines(actual), Matchers.is(Matchers.equalTo(Files.readAllLines(expected))));
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

}
