/*
 * Removes the continuum from each column, treating the column as a spectrum along its rows. A
 * convex hull is built over the rows between the two offsets. Each value is then divided by the
 * hull line above it.
 */
package se.telsatia.breeze.backend.realtime.module;

import java.util.ArrayList;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.map.datasetcontainer.transform.cr.ConvexHull;

public class ContinuumRemovalRtModule implements RtModule 
{
  private final int leftOffset;
  private final int rightOffset;
  
  public ContinuumRemovalRtModule(int leftOffset, int rightOffset)
  {
    this.leftOffset=leftOffset;
    this.rightOffset=rightOffset;
  }
    

  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    // Rows from leftOffset up to, but not including, maxRow are processed; the rows outside that
    // range are not divided.
    int maxRow = data.rows-rightOffset;
    
    for (int col=0;col<data.columns;col++)
    {
      //build hull over the rows between the offsets
      ArrayList<ConvexHull.Point> points = new ArrayList<>();
      for (int row=leftOffset;row<maxRow;row++)
      {
        points.add(new ConvexHull.Point(row, data.get(row, col)));
      }
      List<ConvexHull.Point> hull = ConvexHull.compute(points);

      for (int p=1;p<hull.size();p++)
      {
        ConvexHull.Point p1 = hull.get(p-1);
        ConvexHull.Point p2 = hull.get(p);
        int x1 = p1.X;
        int x2 = p2.X;
        float y1 = p1.Y;
        float y2 = p2.Y;

        // Line through two consecutive hull points; for (10,2) and (20,4), a=0.2 and b=0, so the
        // value at x=15 is divided by 3.
        float a = (y2-y1)/(x2-x1);
        float b = y1 - a*x1;
        
        //divide the spectrum by the hull line between the two points
        
        for (int x=x1;x<x2;x++)
        {
          float c = a*x + b;
          // A zero hull value gives 1 instead of a division by zero.
          if (c==0)
            data.put(x, col, 1);
          else
            data.put(x, col, data.get(x, col)/c);
        }
      }
      
      //last val should be 1
      data.put(maxRow-1, col, 1);
    }  
  }
  
  @Override 
  public String toString() {
    return "ContinuumRemoval";
  }
}
