/*
 * Asserts that two directory trees hold the same files with the same contents. It lists every
 * non-directory entry under each root as a relative path, sorts both lists, then checks the count
 * and the names pairwise and compares each pair's lines through AssertFile.
 */
package se.telsatia.breeze.common.util.test.asserts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class AssertDirectory
{

	public static void assertDirectoriesEqual(Path expected, Path actual)
	{
		try
		{
			ArrayList<String> expectedList = getRelativeFileNamesRecursive(expected);
			ArrayList<String> actualList = getRelativeFileNamesRecursive(actual);
			// Sorting makes the pairing independent of the order in which the tree was walked.
			expectedList.sort(String::compareTo);
			actualList.sort(String::compareTo);


			MatcherAssert.assertThat(actualList.size(), Matchers.is(Matchers.equalTo(expectedList.size())));

			for(int i = 0; i < expectedList.size(); i++)
			{
				String expectedStr = expectedList.get(i);
				String actualStr = actualList.get(i);

				MatcherAssert.assertThat(actualStr, Matchers.is(Matchers.equalTo(expectedStr)));

				AssertFile.assertFilesEqual(Paths.get(expected + "/" + expectedStr), Paths.get(actual + "/" + actualStr));
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static ArrayList<String> getRelativeFileNamesRecursive(Path path) throws IOException
	{
		int pathLength = path.toString().length();
		ArrayList<String> fileNames = new ArrayList<>();

		try(Stream<Path> paths = Files.walk(path))
		{
			for(Path p : paths.toList())
			{
				if(p.equals(path))
					continue;
				// Files.walk already visits the files inside subdirectories
				if(!Files.isDirectory(p))
				{
					String fullString = p.toString();
					// For the root '/tmp/out' (length 8), '/tmp/out/a/b.txt' becomes 'a/b.txt',
					// because the +1 skips the separator; directories are left out, so empty
					// subdirectories play no part in the comparison.
					fileNames.add(fullString.substring(pathLength + 1, fullString.length()));
				}
			}
		}

		return fileNames;
	}

}
