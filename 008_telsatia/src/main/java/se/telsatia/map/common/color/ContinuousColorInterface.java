/*
 * Declares a color scheme that returns a color per row index, can set one color by position, and
 * tracks a total color count apart from a visible count. It also covers a selection color,
 * reversal, alpha, cloning, a class index and persistence to a RandomOutputStream. A shared table
 * maps lowercase names to Color values, with "none" and "transparent" both mapping to fully
 * transparent white.
 */
package se.telsatia.map.common.color;

import java.awt.Color;
import java.io.IOException;

import se.telsatia.map.common.RandomOutputStream;

/**
 * Interface for coloring of groups in Score plot
 *
 */
public interface ContinuousColorInterface {

    Color getColor(int row);

    int getNoVisibleColors();

    void setColor(int pos, Color col);

    int getNrColors();

    void setNoVisibleColors(int nrColors);

    /**
     * Writes to the given RandomOutputStream; IOException from the stream reaches the caller.
     */
    void Save(RandomOutputStream f) throws IOException;

    int getType();

    void setSelectionColor(Color col);

    Color getSelectionColor();

    void reverseColors();

    boolean isReversed();

    void setAlpha(float alpha);

    ContinuousColorInterface cloneColors();

    int getClassIndex();

    void setClassIndex(int classIndex);

    // Basic named colors
    static final Object[][] colormap={
		{"red",         Color.red},
		{"green",       Color.green},
		{"blue",        Color.blue},
		{"yellow",      Color.yellow},
		{"orange",      Color.orange},
		{"white",       Color.white},
		{"black",       Color.black},
		{"cyan",        Color.cyan},
		{"darkgray",    Color.darkGray},
		{"gray",        Color.gray},
		{"lightgray",   Color.lightGray},
		{"magenta",     Color.magenta},
		{"pink",        Color.pink},
		{"brown",       Color.decode("#A52A2A")},
		{"purple",      new Color(255,0,255)},
		{"none",        new Color(255,255,255,0)},
		{"transparent", new Color(255,255,255,0)}
	};

}
