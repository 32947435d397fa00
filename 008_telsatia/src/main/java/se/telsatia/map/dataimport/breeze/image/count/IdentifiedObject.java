package se.telsatia.map.dataimport.breeze.image.count;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Vector;

import se.telsatia.map.common.jama.MatrixExtensions;
import se.telsatia.map.dataimport.image.Pixel;

/**
 * This class implements an identified object of the image. An object is
 * registered with an identification number and collects the pixels that
 * belong to it.
 * 
 * 
 */
public class IdentifiedObject implements SpatialObject, Cloneable {
	/**
	 * Upper bound on power-iteration steps per principal component in createPCA; the loop stops
	 * here even if not converged.
	 */
	private static final int	NITMAX		= 200;

	/**
	 * Convergence limit on the squared relative change of the score vector, about a relative
	 * change of 1e-6.
	 */
	private static final double	CONVCRITSQ	= 1.0e-12;

	public int					id;
	public List<Pixel>			pointList	= new LinkedList<Pixel>();
	public List<Pixel>			maxPointList= null;
	public int					min;
	public int					max;
	public double				radius;
	public double				areadivcirc;
	public double				ssx;
	
	private Pixel 				centerPixel = new Pixel();

	
	private Object				origObject;
	

	private float				resolution	= 1;
	protected int				width;
	protected int				height;
	protected int				area;
	protected int				circumference;
	protected double			regularity;
	protected double			roundness;
	protected double			orientation;
	protected double			d1;
	protected double			d2;
	
	private boolean				touchborder = false;
	
	private float				xcenter;
	private float				ycenter;
	
	private int					xmin;
	private int					xmax;
	private int					ymin;
	private int					ymax;

	private List<Pixel>			borderList;

	/**
	 * Constructor registering a new object with given identification number
	 * and already calculated properties. No pixels are added.
	 * 
	 * @param objectIdLong
	 *            Identification number of the object.
	 * @param minIntensity
	 *            Minimum intensity of the object.
	 * @param maxIntensity
	 *            Maximum intensity of the object.
	 */
	public IdentifiedObject(int objectIdLong, int minIntensity, int maxIntensity, int width, int height, double d1, double d2, int circumference, double regularity, double roundness, double orientation, double radius, double ssx, double areadivcirc, boolean fillPixelList){
		this.width = width;
		this.height = height;
		this.circumference = circumference;
		this.regularity = regularity;
		this.roundness = roundness;
		this.orientation = orientation;
		this.d1 = d1;
		this.d2 = d2;
		this.id = objectIdLong;
		this.min = minIntensity;
		this.max = maxIntensity;
		this.radius = radius;
		this.ssx = ssx;
		this.areadivcirc = areadivcirc;
	}

	/**
	 * Constructor registering a new object with given identification number
	 * and the position of its first pixel.
	 * 
	 * @param objectIdLong
	 *            Identification number of the object.
	 * @param workingImage
	 *            The image in which each pixel carries its object id.
	 * @param intensity
	 *            Value of first object pixel
	 * @param x
	 *            x-coordinate of first object pixel
	 * @param y
	 *            y-coordinate of first object pixel
	 */
	public IdentifiedObject(int objectIdLong, int[][] workingImage, int intensity, int x, int y){
		// The first pixel enters both lists: min and max equal its intensity, so addPixel also
		// records it as a maximum pixel.
		this.id = objectIdLong;
		this.min = intensity;
		this.max = intensity;
		// We need the maximum point list when dealing with intensity images
		this.maxPointList = new LinkedList<Pixel>();
		
		add(workingImage, x, y, intensity);
	}
	
	public IdentifiedObject(int objectIdLong){
		this.id = objectIdLong;
	}


	/**
	 * @return the orgObject
	 */
	@Override
	public Object getReference() {
		return origObject;
	}


	/**
	 * @param orgObject the orgObject to set
	 */
	public void setReference(Object orgObject) {
		this.origObject = orgObject;
	}


	/**
	 * This adds all points of the {@link IdentifiedObject} to the current object list.
	 * After adding a new object, the {@link #analyseObject(boolean)} method needs to
	 * be re-run.
	 * 
	 * @param rObj Object thet is to be added.
	 */
	public void add(IdentifiedObject rObj){
		for (Pixel px : rObj.getPointList()){
			addPixel(px);
		}
	}
	
	/**
	 * Adds a pixel to an already registered object, which is characterized by
	 * the object identification number.
	 * 
	 * @param workingImage
	 *            The image that is used for identification. This array is
	 *            updated for the pixel added to the object.
	 * @param x
	 *            x-coordinate of the pixel
	 * @param y
	 *            y-coordinate of the pixel
	 * @param intensity
	 *            Value of the pixel
	 */
	public Pixel add(int[][] workingImage, int x, int y, int intensity){
		// The image is indexed row first, so y selects the row; x and y must lie inside the image.
		workingImage[y][x] = id;

		Pixel p = new Pixel(x, y, intensity);
		addPixel(p);
		
		return p;
	}

	/**
	 * Adds a pixel with given coordinates to an object. The context of the
	 * image is not regarded here.
	 * 
	 * @param x
	 * @param y
	 */
	public void add(int x, int y){
		pointList.add(new Pixel(x, y));
	}


	public void analyseObject(boolean rotate) {
		// Order matters: the center is needed for the radius and the PCA, and xmin, ymin, width
		// and height are needed to trace the border.
		calculateWidhtHeightAndCenter();
		
		/*
		 * Need to calculate the radius and the roundness before we start playing
		 * with d1, d2, and orientation
		 */
		calculateMaxRadiusAndRoundness();
		
		if (rotate) {
			/*
			 * Perform a rotation using Principal component analysis
			 */
			rotateObjectUsingPCAandCalculateD1D2Orientation();
		}else{
			// Without rotation the axis-aligned box stands in for the extents, e.g. a 5x3 box
			// gives d1 = 5 and d2 = 3.
			this.d1 = Math.max(this.width, this.height);
			this.d2 = Math.min(this.width, this.height);
			//Can't know orientation without examining data
			this.orientation = 0;
		}

		// Calculate the circumference and the regularity
		calculateCircumferenceAndRegularity();
	}


	/**
	 * This method calculates the "radius" of the object. This is the smallest
	 * circle that covers the entire object and is centered at the center of the
	 * object. From this, also the roundness of the object is calculated as
	 * <br><b>roundness = area/(π·r²)</b>
	 */
	private void calculateMaxRadiusAndRoundness() {
		// Distances are measured from the stored pixel coordinates to the half-pixel-shifted
		// center; e.g. a 2x2 block at (0,0)..(1,1) has center (1,1), radius sqrt(2) = 1.414 and
		// roundness 4/(π·2) = 0.64.
		double maxDist2 = 0;
		for (Pixel p : pointList) {
			double dx = p.x - xcenter;
			double dy = p.y - ycenter;
			double dist2 = dx * dx + dy * dy;
			if (dist2 > maxDist2){
				maxDist2 = dist2;
			}
		}
		double area = getArea();
		radius = Math.sqrt(maxDist2);
		roundness = area / (Math.PI * radius * radius);
		// Capped so roundness never exceeds 1.
		if (roundness > 1) {
			roundness = 1;
		}
	}

	/**
	 * Method to calculate the center point and the box size
	 */
	private void calculateWidhtHeightAndCenter() {
		// Expects at least one pixel; the mean below divides by the pixel count.
		xmin = Integer.MAX_VALUE;
		xmax = 0;
		ymin = Integer.MAX_VALUE;
		ymax = 0;
		
		int hmax = 0;
		
		xcenter = 0;
		ycenter = 0;

		for (Pixel p : pointList) {
			if (p.x < xmin)
				xmin = p.x;
			if (p.x > xmax)
				xmax = p.x;
			if (p.y < ymin)
				ymin = p.y;
			if (p.y > ymax)
				ymax = p.y;
			// Only a strictly higher intensity moves centerPixel, so it holds the first pixel of
			// highest intensity, and stays unset when every intensity is 0 or less.
			if (p.z > hmax){
				hmax = p.z;
				centerPixel.x = p.x;
				centerPixel.y = p.y;
			}
			/*
			 * Let's find the center point (taking into account the size of each
			 * pixel in the image (x+1/2, y+1/2) )
			 */
			xcenter += (p.x + .5);
			ycenter += (p.y + .5);
		}

		/*
		 * Calculate the width and the height. Notice that we need to add one since
		 * the pixel at the coordinate is also a part of the object
		 */
		this.width = xmax - xmin + 1;
		this.height = ymax - ymin + 1;
		xcenter = xcenter / pointList.size();
		ycenter = ycenter / pointList.size();
	}

	private void calculateCircumferenceAndRegularity() {
		// The border is traced in box-relative coordinates; getPath adds xmin and ymin back.
		borderList = ObjectIdentificationHelper.followPixelBorder(
				pointList, xmin, ymin, width, height);

		// Add up the Manhattan distance between successive border pixels to
		// calculate the circumference.
		if (borderList == null)
			return;

		this.circumference = 0;
		// Each step adds its Manhattan length, so a diagonal step between border pixels counts 2.
		for (int i = 1; i < borderList.size(); i++) {
			Pixel p1 = borderList.get(i - 1);
			Pixel p2 = borderList.get(i);

			circumference += Math.abs(p2.x - p1.x) + Math.abs(p2.y - p1.y);
		}
		// The regularity of an object is calculated as 2 * r * pi / c, where
		// r = sqrt(a/pi) and a is the area and c is the circumference.
		double area = getArea();
		// E.g. area 16 and circumference 16 give 2π·sqrt(16/π)/16 ≈ 0.886.
		this.regularity = (2 * Math.PI * Math.sqrt(area / Math.PI) / circumference);
		if (circumference > 0){
			// Left unchanged when the circumference is 0.
			this.areadivcirc = area / circumference;
		}
		
	}

	private void rotateObjectUsingPCAandCalculateD1D2Orientation() {
		// create matrix to do the PCA, first collect all points into one
		// matrix
		DenseMatrix data = new DenseMatrix(pointList.size(), 2);
		Iterator<Pixel> itPointlist = pointList.iterator();
		int counter = 0;
		while (itPointlist.hasNext()) {
			Pixel p = itPointlist.next();
			double px = p.x - xcenter;
			double py = p.y - ycenter;
			data.set(counter, 0, px);
			data.set(counter, 1, py);
			counter++;
		}

		// do the PCA and take the loading of the first principal component
		DenseVector[][] asomething = createPCA(data, 1);
		// Loadings of the first component, a 2-vector giving the main axis direction.
		DenseVector vector = asomething[1][0];
		// the vector's sign is normalized before the orientation angle is
		// derived from its x component
		double xVec = vector.get(0);
		double yVec = vector.get(1);
		
		// Together the two flips leave y ≥ 0, and x ≥ 0 unless y was negative, so both signs of an
		// axis map to one half-plane.
		if (xVec < 0) {
			xVec = xVec * -1;
			yVec = yVec * -1;
		}
		if (yVec < 0) {
			xVec = xVec * -1;
			yVec = yVec * -1;
		}
		
		// acos returns 0..π, so alpha is never negative and the else branch is not reached; e.g.
		// loading (1,0) gives alpha = π, orientation 180, wrapped to 0.
		double cosalpha = xVec * -1;
		
		double alpha = Math.acos(cosalpha);
		
		if(alpha >= 0){
			this.orientation = (alpha / Math.PI) * 180;
			if(orientation >= 180){
				orientation -= 180;
			}
			if(orientation < 0){
				orientation += 180;
			}
		}else{
			orientation = 0;
		}

		double xMin = Integer.MAX_VALUE;
		double xMax = 0;
		double yMin = Integer.MAX_VALUE;
		double yMax = 0;
		double cosAlpha = Math.cos(alpha);
		double sinAlpha = Math.sin(alpha);
		Iterator<Pixel> pointit = pointList.iterator();
		while (pointit.hasNext()) {
			Pixel p = pointit.next();
			double px = p.x - xcenter;
			double py = p.y - ycenter;
			// Rotates each centered pixel by alpha; d1 and d2 become the extents along the rotated
			// x and y axes.
			double xrot = ((px * cosAlpha) - (py * sinAlpha));
			double yrot = ((py * cosAlpha) + (px * sinAlpha));

			// get the minimum x and y
			if (xrot < xMin) {
				xMin = xrot;
			}
			if (xrot > xMax) {
				xMax = xrot;
			}
			if (yrot < yMin) {
				yMin = yrot;
			}
			if (yrot > yMax) {
				yMax = yrot;
			}
		}
		d1 = xMax - xMin;
		if(d1 < 0){
			d1 = 0;
		}
		d2 = yMax - yMin;
		if(d2 < 0){
			d2 = 0;
		}
	}

	/**
	 * This method checks whether this object should be merged with the passed
	 * object. If yes, all points from the passed object are transfered to this one.
	 * 
	 * @param workingImage
	 *            Is the image in which each pixel carries its object id.
	 * @param ptObject
	 *            Is the object which is checked for intensity
	 * @param tolerance
	 *            Is the noise value, applied as a factor to this object's maximum.
	 * @return true, if the two objects are to be merged.           
	 */
	public boolean checkAndMergeObjects(int[][] workingImage, IdentifiedObject ptObject, double tolerance){
		// E.g. min 10, max 100 and tolerance 0.2 give 30, so objects whose maximum is at most 30
		// are merged.
		if (min + (max * tolerance) >= ptObject.getMax()){
			mergeObjects(workingImage, ptObject);
			
			return true;
		}
		return false;
	}
	
	/**
	 * This method merges the passed {@link IdentifiedObject} into this one. It updates the workingImage
	 * and adds all pixels to this object's point list. The other objects point list should be
	 * elimited from other data structures after running this method.
	 * 
	 * @param workingImage
	 * @param ptObject
	 */
	public void mergeObjects(int[][] workingImage, IdentifiedObject ptObject){
		for (Pixel p : ptObject.getPointList()){
			// Relabels the absorbed pixels so the working image keeps naming only the surviving
			// object.
			workingImage[p.y][p.x] = id;
		}
		pointList.addAll(ptObject.getPointList());
		
		if (ptObject.getMin() < min){
			min = ptObject.getMin();
		}
		if (ptObject.getMax() > max){
			max = ptObject.getMax();
			if (maxPointList != null){
				maxPointList.clear();
			}
		}
		
		// Maximum pixels are taken over only when both maxima are equal; a lower maximum adds
		// nothing, and the other object's list must be non-null then.
		if ((maxPointList != null) && (max == ptObject.getMax())) {
			maxPointList.addAll(ptObject.getMaxPointList());
		}
		
		// Touching the border is kept once either part touches.
		if(ptObject.touchborder){
			this.setTouchBorder(true);
		}
	}
	
	/**
	 * This method removes all image pixels from the workingImage. I.e all value
	 * is set to 0.
	 * @param workingImage
	 */
	public void clear(int[][] workingImage){
		for (Pixel p : pointList){
			// Only pixels in the point list are reset; other labels in the image are left alone.
			workingImage[p.y][p.x] = 0;
		}
	}
	
	/*
	 * We do a clone of the IdentifiedObject. This can be used when a new
	 * IdentifiedObject is to be created that has the same basic properties as
	 * another object
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {	
		IdentifiedObject ptClone = (IdentifiedObject) super.clone();
		
		if (pointList != null){
			ptClone.pointList = new LinkedList<Pixel>(this.pointList);
		}
		
		if (maxPointList != null){
			ptClone.maxPointList = new LinkedList<Pixel>(this.maxPointList);
		}
		
		ptClone.centerPixel = (Pixel) this.centerPixel.clone();	
		return ptClone;
	}
	
	/**
	 * Compares this object against the specified object.<br>
	 * The result is <tt>true</tt> if and only if the object identification
	 * number is equal and the parents class method does return true.
	 * 
	 * @param another The object to compare this object to.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object another){
		if (!(another instanceof IdentifiedObject)){
			return super.equals(another);
		}else{
			return (id == ((IdentifiedObject) another).getId()) && super.equals(another);
		}
	}

	
	@Override
	public int [] getBoundingBox(){		
		return new int[]{xmin, ymin, xmax-xmin+1, ymax-ymin+1};
	}
	
	/**
	 * This method returns the border of the object in the picture as an array
	 * of x,y coordinate pairs. This may be used for painting an outline of the
	 * object.<br>
	 * <br>
	 * <b>Note:	</b> The border is traced in {@link #analyseObject(boolean)},
	 * which has to be called before this method.
	 * 
	 * @return The border of this object in pixel coordinates.
	 */
	@Override
	public int[][] getPath(){
		// Needs analyseObject to have run and found a border; borderList is otherwise unset.
		int [][] path = new int[borderList.size()][2];
		
		for (int i=0; i < borderList.size(); ++i){
			path[i][0] = borderList.get(i).x + xmin;
			path[i][1] = borderList.get(i).y + ymin;
		}
		
		return path;
	}
	
	/**
	 * This method returns the size of the area being the area (i.e the number
	 * of pixels) of this object.
	 * 
	 * @return The area (i.e. the number of pixels) of this object.
	 */
	@Override
	public int getArea(){
		return pointList.size();
	}

	/**
	 * 
	 * @return The area divided by the circumference.
	 */
	public double getAreadivcirc(){
		return areadivcirc;
	}
	
	/**
	 * 
	 * @return true if any pixel of this object touches the border, otherwise false.
	 */
	public boolean isTouchborder() {
		return touchborder;
	}

	/**
	 * This method returns the number of pixels of this object that lie within
	 * the given rectangle (lower bounds inclusive, upper bounds exclusive).
	 * 
	 * @return The number of pixels of this object inside the rectangle.
	 */
	public int getAreaIn(int minx, int maxx, int miny, int maxy){
		int count = 0;
		for (Pixel p : pointList){
			if ((p.x >= minx) && (p.x < maxx) && (p.y >= miny) && (p.y < maxy)){
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * The geometric center point may differ from the center of mass and 
	 * not be a point of the object.
	 * @return The geometric center point of this object in pixel coordinates.
	 */
	@Override
	public float [] getCenterPoint(){
		return new float[] {xcenter, ycenter};
	}
	
	/**
	 * The center point of the object used for drawing the object number into
	 * the image. It is the mean position of the maximum pixels of the object,
	 * or of all pixels if there are no maximum pixels. The calculation is done
	 * without floating point precision.
	 * 
	 * @return The center point of the object in pixel coordinates, or null if
	 *         the object has no pixels.
	 */
	public Pixel getCenterPoint2(){
		int xcenter = 0;
		int ycenter = 0;
		
		// Falls back to all pixels when there are no recorded maximum pixels.
		List<Pixel> centerPixels = maxPointList;
		if ((centerPixels == null) || centerPixels.isEmpty()){
			centerPixels = pointList;
		}
		
		if (!centerPixels.isEmpty()){
			for (Pixel ptPx: centerPixels){
				xcenter += ptPx.x;
				ycenter += ptPx.y;
			}
			
			// Integer division truncates, e.g. x values 1 and 2 give 1.
			return new Pixel(xcenter / centerPixels.size(), ycenter / centerPixels.size());
		}else{
			return null;
		}
	}
	
	/**
	 * @return object integer code of the object (unique integer id).
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return maximum intensity of the object.
	 */
	public int getMax() {
		return max;
	}

	/**
	 * 
	 * @return the first pixel of this object.
	 */
	public Pixel getMaxPoint(){
		// The first pixel added, not necessarily one of highest intensity.
		return pointList.get(0);
	}
	
	/**
	 * @return list of the maximum points of this object.
	 */
	public List<Pixel>	getMaxPointList(){
		return maxPointList;
	}
		
	/**
	 * @return the minimum intensity of the object.
	 */
	public int getMin() {
		return min;
	}

	/**
	 * The list of the pixels which are part of this object. In case of the
	 * implementation of IdentifiedObject, this is a list of Pixel objects.
	 * 
	 * @return List of Pixels.
	 */
	public List<Pixel> getPointList() {
		return pointList;
	}

	/**
	 * The "radius" of the object. This is the smallest circle that covers the
	 * entire object and is centered at the center of the object.
	 * 
	 * 
	 * @return Is the radius of a circle that covers the entire object.
	 * @see #getRoundness()
	 */
	public double getRadius(){
		return radius;
	}

	/**
	 * 
	 * @return Fraction of the sum of squares explained by the principal component.
	 */
	public double getSsx(){
		return ssx;
	}
	
	
	/**
	 * The result is true, if the own maximum is larger than <b>compareTo</b>
	 * IdentifiedObject's maximum.
	 * 
	 * @param compareTo
	 * @return If object is considered to be a maximum.
	 * 
	 */
	public boolean isMaximum(IdentifiedObject compareTo){
		return max > compareTo.getMax();
	}

	/**
	 * Set the object set touches border.
	 * @param touchborder value to be assigned
	 */
	public void setTouchBorder(boolean touchborder) {
		this.touchborder = touchborder;
	}

	/**
	 * This object clean up the lists of pixels and release as much memory as
	 * possible.
	 */
	public void cleanUp(){
		// After this the object no longer holds pixels; area and pixel methods cannot be used.
		if (pointList != null){
			pointList.clear();
			pointList = null;
		}
		
		if (maxPointList != null){
			maxPointList.clear();
			maxPointList = null;
		}
		centerPixel = null;
	}
	
	private void addPixel(Pixel p){
		// Bounds update before the maximum check, so a new higher pixel is recorded as a maximum;
		// pixels recorded under a lower earlier maximum stay in the list.
		if (min > p.z){
			min = p.z;
		}
		if (max < p.z){
			max = p.z;
		}
		pointList.add(p);

		// Pixels with the current maximum intensity are also kept in the
		// maximum point list, if there is one.
		if (maxPointList != null){
			if (p.z == max){
				maxPointList.add(p);
			}
		}
	}

	/**
	 * This method returns the selected object as an image.<br><br>
	 * 
	 * @return Image containing a black pixel at the positions of the object.
	 */
	public BufferedImage createObjectImage(){
		int minx = Integer.MAX_VALUE;
		int maxx = 0;
		int miny = Integer.MAX_VALUE;
		int maxy = 0;
		
		for (Pixel p : pointList){
			if (p.x < minx)
				minx = p.x;
			if (p.x > maxx)
				maxx = p.x;
			if (p.y < miny)
				miny = p.y;
			if (p.y > maxy)
				maxy = p.y;
		}

		/*
		 * Bildobjekt erzeugen
		 */
		BufferedImage pImage = new BufferedImage(maxx-minx+1, maxy-miny+1, BufferedImage.TYPE_INT_ARGB);
		
		for (Pixel p : pointList){
			pImage.setRGB(p.x-minx, p.y-miny, Color.black.getRGB());
		}

		return pImage;
	}

	/**
	 * Principal component analysis. Method determines the principal component.
	 * To determine more, change the value of numberOfVectors.
	 * 
	 * @param input_array
	 *            Matrix to do the PCA on.
	 * @param numberOfVectors
	 *            The number of principal components that is desired.
	 * @return [i][j] where i is either the scores(0) or the loadings(1), and j
	 *         is the number of the principal component. In this method, only
	 *         one vector is determined, so j should always be 0
	 */
	@SuppressWarnings("null")
	private DenseVector[][] createPCA(DenseMatrix input_array, int numberOfVectors) {

		// No copy is made: the deflation below overwrites the caller's matrix.
		DenseMatrix matrix = input_array;

		// Total sum of squares of the centered data, the base for the explained fraction.
		double ssx = 0.0;
		for (int i = 0; i < matrix.numRows(); i++) {
			for (int j = 0; j < matrix.numColumns(); j++) {
				double value = matrix.get(i, j);
				ssx += value * value;
			}

		}

		int size = numberOfVectors;
		DenseVector[] eigenvectors = new DenseVector[size];
		DenseVector[] loadings = new DenseVector[size];

		// For every principal component to calculate
		for (int i = 0; i < size; i++) {

			// store previous eigenvector
			DenseVector eigenvector_old = null;

			// The starting eigenvector is the mean of the first two columns
			int row = matrix.numRows();
			DenseVector vec = eigenvectors[i] = new DenseVector(row);

			for (int r = 0; r < row; r++) {
				// Assumes at least two columns; the starting scores are the mean of the first two.
				vec.set(r, (matrix.get(r, 0) + matrix.get(r, 1)) / 2);
			}

			{
				eigenvector_old = new DenseVector(matrix.numRows());
			}

			DenseVector loading = loadings[i] = new DenseVector(matrix.numColumns());

			// iteration counter
			int nit = 0;

			// Any value above CONVCRITSQ works; it only makes the loop run at least once.
			double conv2 = 42.0;

			DenseVector tmpvector, eigenvector;

			eigenvector = vec;

			while (nit < NITMAX && conv2 > CONVCRITSQ) {

				// the current eigenvector becomes the previous one
				tmpvector = eigenvector_old;
				// The two score buffers swap roles, so each step writes into the previous step's
				// array without allocating.
				eigenvector_old = eigenvector;
				eigenvector = tmpvector;

				// 1) Update loading
				MatrixExtensions.transMult(loading, matrix, eigenvector_old);
				// 2) Normalize loading
				loading.scale(1.0 / loading.norm(Vector.Norm.Two));
				// 3) Update eigenvector
				MatrixExtensions.mult(eigenvector, matrix, loading);

				// 6) Check convergence
				conv2 = 0;

				{
					double[] _v1 = eigenvector_old.getData();
					double[] _v2 = eigenvector.getData();

					double _sum1 = 0;
					double _sum2 = 0;

					for (int iii = 0; iii < row; iii++) {
						double value = _v2[iii];
						_sum2 += value * value;

						value -= _v1[iii];
						conv2 += value * value;

					}

					// squared change relative to the squared norm of the new eigenvector
					conv2 = conv2 / _sum2;
				}

				nit++;

			}

			// remove the found component from the matrix
			for (int j = 0; j < matrix.numRows(); j++)
				for (int k = 0; k < matrix.numColumns(); k++) {
					// Deflation: removes t·pᵀ so a further component would be found in the
					// remainder.
					matrix.set(j, k, matrix.get(j, k) - eigenvector.get(j) * loading.get(k));
				}

			double ssx2 = 0.0;
			for (int j = 0; j < matrix.numRows(); j++)
				for (int k = 0; k < matrix.numColumns(); k++) {
					double value = matrix.get(j, k);
					ssx2 += value * value;
				}

			// Zero data is treated as fully explained; otherwise the fraction is 1 -
			// residual/total, e.g. 100 total and 10 left gives 0.9.
			if (ssx == 0.0) {
				this.ssx = 1.0;
			} else {
				this.ssx = (ssx - ssx2) / ssx;
			}
		}

		return new DenseVector[][] { eigenvectors, loadings };
	}
	
	
	@Override
	public void forEveryPixel(ForEveryPixelCallback callback) {
		for (Pixel p : pointList){
			callback.withPixel(p.x, p.y, p.z);
		}
	}

	@Override
	public void setResolution(float resolution) {
		this.resolution  = resolution;
	}

	@Override
	public float getResolution() {
		return this.resolution;
	}
	
	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getCircumference() {
		return circumference;
	}

	@Override
	public double getRegularity() {
		return regularity;
	}

	@Override
	public double getRoundness() {
		return roundness;
	}

	@Override
	public double getOrientation() {
		return orientation;
	}

	@Override
	public double getD1() {
		return d1;
	}

	@Override
	public double getD2() {
		return d2;
	}
}
