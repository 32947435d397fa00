package se.telsatia.map.dataimport;

import java.io.File;

public interface ImportInterface
{
	/**
	 * Returns the preselected files that are imported
	 *
	 */
	public File[] getFiles();

	/**
	 * Type of merge for the imported files; the allowed values are defined by the implementations.
	 */
	public byte getMergeType();

	/**
	 * True if files information is to be imported
	 * 
	 */
	public boolean includeFileNames();
}
