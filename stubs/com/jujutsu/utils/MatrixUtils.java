/*
 * Stands in for the t-SNE library's matrix file reader com.jujutsu.utils.MatrixUtils (not served by
 * any registry).
 */
package com.jujutsu.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MatrixUtils {

    private MatrixUtils() {
    }

    /**
     * Reads a text file of numbers, one matrix row a line, the values parted by the separator (runs
     * of it count as one). Blank lines are skipped.
     */
    public static double[][] simpleRead2DMatrix(File file, String separator) {
        List<double[]> rows = new ArrayList<>();
        Pattern split = Pattern.compile("(" + Pattern.quote(separator) + ")+");
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String[] fields = split.split(trimmed);
                double[] row = new double[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = Double.parseDouble(fields[i].trim());
                }
                rows.add(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows.toArray(new double[0][]);
    }
}
