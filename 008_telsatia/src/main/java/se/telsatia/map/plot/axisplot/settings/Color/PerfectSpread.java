/*
 * Hands out distinct plot colors by ordinal: ordinals 0 to 11 come from a fixed table, and later
 * ones come from a 900-entry hue ramp read in a spread-out order. It also parses and formats color
 * strings and fades colors toward black or white. Setup fills both static arrays that ordinals
 * past the table read, so it must run before generateColor is asked for one.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import java.awt.Color;

import se.telsatia.map.common.color.ContinuousColorInterface;

public class PerfectSpread {

    // Some global variables

    final static int maxindx = 900;

    /**
     * Node of a binary tree over a value interval; number counts how often getValue has stepped
     * into it, which steers later walks to the less visited side.
     */
    private static class Node {
        public Node left;
        public Node right;
        public int number;
        public float value;

        public Node() {
            left = right = null;
            number = 0;
        }
    }

    static int colorscheme[][] = {
        {237,  32,  36}, //Red
        { 58, 210,  58}, //Green
        { 70, 100, 190}, //Blue
        {246, 247, 109}, //Yellow
        {115, 225, 250}, //Lt Blue
        {207,  75, 207}, //Purple
        {217, 145,  40}, //Orange
        {255, 255, 225}, //~White
        {128, 128, 128}, //Gray
        { 32,  32,  32}, //~Black
        {  0, 255, 153}, //Lt green
        {255, 176, 224}, //Pink
    };
    
    static float  PerfectIndex[]  = new float[maxindx];
    /**
     * RGB hue ramp of 900 entries; char serves as an unsigned 0 to 255 component.
     */
    static char   Rainbow[][]     = new char[maxindx][3];
    static int    ColorChunk  = maxindx / 6;

    /**
     * Builds six segments of 150 entries, each holding one channel fixed and sliding another by
     * 255/150 = 1.7 per step: red to yellow, yellow to green, green to cyan, cyan to blue, blue to
     * magenta, then back toward red; entry 75 is (255, 127, 0).
     */
    public static void createRainBox() {
        int nod = 0;
        float delta = 255f / ColorChunk;
        for (float i = 0; i < ColorChunk; ++i) {
            Rainbow[nod][0] = 255;
            Rainbow[nod][1] = (char)(i * delta);
            Rainbow[nod++][2] = 0;
        }
        for (float i = ColorChunk; i < ColorChunk * 2; ++i) {
            Rainbow[nod][0] = (char)(255 - (i - ColorChunk) * delta);
            Rainbow[nod][1] = 255;
            Rainbow[nod++][2] = 0;
        }
        for (float i = ColorChunk * 2; i < ColorChunk * 3; ++i) {
            Rainbow[nod][0] = 0;
            Rainbow[nod][1] = 255;
            Rainbow[nod++][2] = (char)((i - ColorChunk * 2) * delta);
        }

        for (float i = ColorChunk * 3; i < ColorChunk * 4; ++i) {
            Rainbow[nod][0] = 0;
            Rainbow[nod][1] = (char)(255 - (i - ColorChunk * 3) * delta);
            Rainbow[nod++][2] = 255;
        }
        for (float i = ColorChunk * 4; i < ColorChunk * 5; ++i) {
            Rainbow[nod][0] = (char)((i - ColorChunk * 4) * delta);
            Rainbow[nod][1] = 0;
            Rainbow[nod++][2] = 255;
        }
        for (float i = ColorChunk * 5; i < ColorChunk * 6 - 1; ++i) {
            Rainbow[nod][0] = 255;
            Rainbow[nod][1] = 0;
            Rainbow[nod++][2] = (char)(255 - (i - ColorChunk * 5) * delta);
        }
    }

    public static Color createTransparentColor(Color c, int alpha)
    {
      return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }    
    
    public static Color generateColor(int i) {
    	if (i < colorscheme.length)
    		return new Color(colorscheme[i][0],colorscheme[i][1],colorscheme[i][2]);
    	
    	// Ordinals past the table go through PerfectIndex, wrapping every 900: ordinal 12 reads
    	// PerfectIndex[0] = 0, pure red, and ordinal 15 reads PerfectIndex[3] = 150, which is
    	// yellow.
    	int j = (int)(PerfectIndex[(i - colorscheme.length) % maxindx]) % maxindx;
        return new Color(Rainbow[j][0], Rainbow[j][1], Rainbow[j][2]);
    }
    
    public static Color getColorFromString(String c)
    {
		if (c.length() == 0)
			return null;
		
		if (c.charAt(0) == '#')
			return Color.decode(c);
		
		// The text between "rgba(" and the last character is split on commas; channels must be
		// bare integers, since parseInt rejects spaces, and the alpha fraction is scaled, so ".5"
		// becomes 127.
		if (c.startsWith("rgba(")) { // rgba(0,0,255,.5)
			String[] rgba = c.substring(5, c.length()-1).split(",");
			return new Color(
					Integer.parseInt(rgba[0]),
					Integer.parseInt(rgba[1]),
					Integer.parseInt(rgba[2]),
					(int)(Double.parseDouble(rgba[3]) * 255));			
		}
		
		// Otherwise the text is matched, ignoring case, against the names in the shared colormap,
		// whose rows hold a name and a Color.
		for (Object[] o : ContinuousColorInterface.colormap) {
			if (c.equalsIgnoreCase(o[0].toString()))
				return (Color)o[1];
		}
		throw new RuntimeException("Illegal color option: " + c);
    }
    
    public static String generateStringColor(int i) {
    	Color c = generateColor(i);
    	return getColorToString(c);
    }
    
    /**
     * Formats as "#rrggbb" in lowercase hex and drops alpha; one-digit channels get a leading
     * zero, so red 10 gives "0a".
     */
    public static String getColorToString(Color c) {
		char[] cs = "#000000".toCharArray();
		String hp = Integer.toHexString(c.getRed());
		if (hp.length() == 1) {
			cs[1] = '0'; cs[2] = hp.charAt(0);
		} else {
			cs[1] = hp.charAt(0); cs[2] = hp.charAt(1);			
		}
		hp = Integer.toHexString(c.getGreen());
		if (hp.length() == 1) {
			cs[3] = '0'; cs[4] = hp.charAt(0);
		} else {
			cs[3] = hp.charAt(0); cs[4] = hp.charAt(1);			
		}
		hp = Integer.toHexString(c.getBlue());
		if (hp.length() == 1) {
			cs[5] = '0'; cs[6] = hp.charAt(0);
		} else {
			cs[5] = hp.charAt(0); cs[6] = hp.charAt(1);			
		}
		return String.valueOf(cs);
    }
    
    public static void Setup() {
        new PerfectSpread().generatePerfectIndex();
    }
    
    /**
     * Each value v found here becomes three ramp positions, v*300, v*300+300 and v*300+600, one in
     * each third of the ramp, so successive triples land far from earlier ones.
     */
    public void generatePerfectIndex() {
        // log2(901) is about 9.8, so the tree has 9 levels of splits.
        int nob = (int)(Math.log((double) maxindx + 1)/Math.log((double) 2));

        Node root = new Node();
        root.value = 0.5f;

        createRainBox();

        // Each node takes the midpoint of its interval within 0.1..0.9: root 0.5, children 0.3 and
        // 0.7, and so on.
        buildTree(root, 0, nob, 0.1f, 0.9f);

        int nod;
        int i, j;
        float v;

        nod = 0;
        v = 0;
        for (j = 0; j < 3; j++, nod++) {
            PerfectIndex[nod] = v * (maxindx / 3) + j * (maxindx / 3);
        }

        // Depth i gives 2^i walks; the visit counters persist between walks, so sides alternate:
        // depth 1 yields 0.3 then 0.7, and depth 2 yields 0.2 then 0.6 first.
        for (i = 0; i <= nob; i++) {
            for (int k = 0; k < (int)Math.pow(2, i); k++) {
                v = getValue(root, 0, i);
                for (j = 0; j < 3; j++, nod++) {
                    // The loops would yield 3 + 3 * 1023 positions; those past the 900th are
                    // dropped.
                    if (nod < maxindx) {
                        PerfectIndex[nod] = v * (maxindx / 3) + j * (maxindx / 3);
                    }
                }
            }
        }
    }

    private void buildTree(Node n, int level, int nob, float vmin, float vmax) {
        if (level == nob) {
            return;
        }

        Node left  = new Node();
        Node right = new Node();

        n.left = left;
        n.right = right;

        float splitt = (vmax - vmin)/2.0f;
        n.value = vmin + splitt;
        buildTree(left, level + 1, nob, vmin, vmin + splitt);
        buildTree(right, level + 1, nob, vmin + splitt, vmax);
    }

    /**
     * Descends nob levels from the root, each time taking the child visited fewer times, left on a
     * tie, and bumping its counter.
     */
    private float getValue(Node tree, int level, int nob) {
        if (level == nob || tree.left == null || tree.right == null) {
            return tree.value;
        }

        if (tree.left.number <= tree.right.number) {
            tree.left.number++;
            return getValue(tree.left, level + 1, nob);
        } else {
            tree.right.number++;
            return getValue(tree.right, level + 1, nob);
        }
    }

    public static Color blendDark(Color c, double frac, double p) {
        return new Color(
            blendDark(c.getRed(), frac, p),
            blendDark(c.getGreen(), frac, p),
            blendDark(c.getBlue(), frac, p)
            );
    }

    /**
     * Scales the channel by pc = p + (1 - p) * frac and truncates; with p 0.2 and frac 0.5, pc is
     * 0.6 and 200 becomes 120.
     */
    public static int blendDark(int clr, double frac, double p) {
        double pc = calcPercent(frac, p);
        double svar = (1 - pc) * 0 + pc * (double)clr;
        return (int)svar;
    }

    public static Color blendWhite(Color c, double frac, double p) {
        return new Color(
            blendWhite(c.getRed(), frac, p),
            blendWhite(c.getGreen(), frac, p),
            blendWhite(c.getBlue(), frac, p)
            );
    }

    /**
     * Mixes with white by the same pc: with pc 0.6, 200 becomes 120 + 102 = 222. A pc outside 0..1
     * yields channels the Color constructor rejects.
     */
    public static int blendWhite(int clr, double frac, double p) {
        double pc = calcPercent(frac, p);
        double svar = pc * (double)clr + (1 - pc) * 255;
        return (int)svar;
    }

    private static double calcPercent(double frac, double p) {
        return p + (1.0 - p) * frac;
    }
}
