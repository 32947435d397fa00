/*
 * Checks a field's text as a file path: blank input and paths that do not exist each give a
 * ValidatorResult with a message and border highlighting, while null means the input passed. The
 * nested subclass reuses these checks through super and adds a directory check, and
 * andNotDirectory returns an instance of it.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.util.FileHelper;

/**
 * Assumes input to be a file path
 */
public class FileExistsValidator extends AbstractValidator
{
    @Override
    public ValidatorResult validate(String input)
    {
        if (StringUtils.isBlank(input))
        {
            return ValidatorResult.of("File name cannot be empty").useBorderHighlighting(true);
        }

        if (FileHelper.notExists(new File(input)))
        {
            return ValidatorResult.of("File does not exist").useBorderHighlighting(true);
        }

        return null;
    }
    
    
    public static class FileIsNotDirectoryAndExistsValidator extends FileExistsValidator
    {
        @Override
        public ValidatorResult validate(String input)
        {
            // A null result from the parent is not an instance, so only a failure returns here;
            // past this point the input is non-blank and exists.
            if (super.validate(input) instanceof ValidatorResult result)
                return result;
            
            if (new File(input).isDirectory())
                return ValidatorResult.of("File must not be a directory").useBorderHighlighting(true);
            
            return null;
        }
    }
    
    /**
     * Factory, as in FileExistsValidator.andNotDirectory().
     */
    public static FileIsNotDirectoryAndExistsValidator andNotDirectory()
    {
        return new FileIsNotDirectoryAndExistsValidator();
    }
}
