/*
 * Times named sections of code in wall-clock milliseconds and prints a nested report. A static map
 * holds one timing session per name: globalStart creates a session, start and stop record into it,
 * and globalEnd prints and then removes it. Within a session, sections form a tree from the order
 * of start calls, and a stack tracks the open sections, so each stop is expected to close the most
 * recently started one. The report sorts each level by total time and adds frames per second when
 * setFrames was given zero or more.
 */
package se.telsatia.map.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import se.telsatia.map.common.error.Logg;

/**
 *
 * Collection of time each method is used.
 * <p>
 * Example:
 * <pre>
 * PerformanceTime.globalStart();
   	Thread.sleep(523);
   	PerformanceTime.globalStart("first loop");
   	for(int i = 0; i < 20; i++) {
   		PerformanceTime.start("slow");
   		Thread.sleep(20);
   		PerformanceTime.stop("slow");
   		PerformanceTime.start("fast");
   		Thread.sleep(5);
   		PerformanceTime.stop("fast");
   	}
   	PerformanceTime.globalEnd("first loop");
	Thread.sleep(2200);

	PerformanceTime.globalStart("second loop");
   	for(int i = 0; i < 20; i++) {
   		PerformanceTime.start("slow");
   		Thread.sleep(20);
   		PerformanceTime.stop("slow");
   		PerformanceTime.start("fast");
   		Thread.sleep(5);
   		PerformanceTime.stop("fast");
   	}
   	PerformanceTime.globalEnd("second loop");
   	PerformanceTime.globalEnd();
 * </pre>
 *
 *
 */
public class PerformanceTime
{
    /**
     * Key used by the overloads that take no session name; it is stored in the map like any other
     * name.
     */
    private static final String DEFAULT_NAME = "";
    /**
     * Holds one entry per name from its globalStart until its globalEnd.
     */
    private static HashMap<String,PerformanceTimeInner> performanceTimeInnerHashMap = new HashMap<>();
    /**
     * The value -1 means no frame count, which leaves out every fps column in the report.
     */
    private static int frames = -1;

    /**
     * Number of frames in the simulation. Will print fps with the result
     */
    public static void setFrames(int frames){
        PerformanceTime.frames = frames;
    }

	public static void globalStart() {
	    globalStart(DEFAULT_NAME);
    }

	public static void globalStart(String name)
	{
        PerformanceTimeInner pti = performanceTimeInnerHashMap.get(name);

        // A second globalStart for an open name is ignored, so the first start time stands.
        if(pti!=null) {
            Logg.trace("Performance Time with name '" + name + "' already exists, skipping globalStart");
            return;
        }

        pti = new PerformanceTimeInner(name);
        performanceTimeInnerHashMap.put(name, pti);
        pti.globalStart();
	}

	public static boolean hasStarted(String name)
	{
	return performanceTimeInnerHashMap.get(name)!=null;
	}


    public static void globalEnd() {
        globalEnd(DEFAULT_NAME);
    }


	public static void globalEnd(String name)
	{
        PerformanceTimeInner pti = getPerformanceTime(name);

        if(pti==null) {
            Logg.warn("No performance time found with  name '{}', cant do globalEnd",name);
            return;
        }

        pti.globalEnd();

        // Removing the entry lets the same name be started again later.
        performanceTimeInnerHashMap.remove(name);
	}

    public static void start(String description) {
		start(DEFAULT_NAME, description);
	}

    public static void start(String name, String description)
	{
        PerformanceTimeInner pti = getPerformanceTime(name);

        if(pti==null) {
            Logg.warn("No performance time found with  name '{}', cant start '{}'",name, description);
            return;
        }

		pti.start(description);
	}

    public static void stop(String description) {
		stop(DEFAULT_NAME,description);

	}

	public static void stop(String name,String description)
	{
        PerformanceTimeInner pti = getPerformanceTime(name);

        if(pti==null) {
            Logg.warn("No performance time found with  name '{}', cant stop '{}'",name, description);
            return;
        }

        pti.stop(description);
	}

	private static PerformanceTimeInner getPerformanceTime(String name) {
		return performanceTimeInnerHashMap.get(name);
	}

	private static class PerformanceTimeInner
	{
		private static class PerformanceType
		{
			/**
			 * Kept in first-start order until print sorts the list in place.
			 */
			final private List<PerformanceType> children = new LinkedList<>();
			private String description;
			/**
			 * Sum over all stops; time holds the millisecond value of the latest start, and times
			 * counts the starts.
			 */
			private long totaltime;
			private long time;
			private int times;

			@Override
			public String toString() {
				return description;
			}
		}

		/**
		 * One node per description for the whole session, so starting the same description under
		 * another parent still adds to the node where it was first created.
		 */
		final private HashMap<String, PerformanceType> ptHashMap = new HashMap<>();
		private long globaltime;
		final private PerformanceType root = new PerformanceType();
		final private LinkedList<PerformanceType> stack = new LinkedList<>();
		final private String name;

		public PerformanceTimeInner(String name)
		{
			this.name = name;
		}

		public void globalStart()
		{
			globaltime = System.currentTimeMillis();
			// The root sits at the bottom of the stack, so sections started with nothing else open
			// become its children.
			stack.add(root);
		}

		public void globalEnd()
		{
			globaltime = System.currentTimeMillis() - globaltime;

			print();

	        ptHashMap.clear();
			stack.clear();
	        root.children.clear();
		}

		public void start(String description)
		{
			PerformanceType pt = ptHashMap.get(description);

			if (pt == null)
			{
				pt = new PerformanceType();
				pt.description = description;

				ptHashMap.put(description, pt);
				// The parent is whichever section is open at the first start of this description.
				stack.getLast().children.add(pt);
			}

			// A second start before its stop overwrites this, so the time since the earlier start
			// is never counted.
			pt.time=System.currentTimeMillis();
			pt.times++;
			stack.add(pt);
		}

		public void stop(String description)
		{
			PerformanceType pt = ptHashMap.get(description);

			// An unknown description adds no time but still pops the stack.
			if(pt!=null)
			    pt.totaltime+= System.currentTimeMillis() - pt.time;

			PerformanceType pop = null;
            try {
                pop = stack.removeLast();
            }
            catch(NoSuchElementException ex) {
                System.err.println("stack empty - could not remove last timer: "+pt);
            }

            // A mismatch is only reported; the popped node stays off the stack.
            if(pop!=pt) {
                System.err.printf("stopped timer with description %s - but top timer on stack was %s. will probably fail\n",pt, pop);
            }

		}

		private void print()
		{
		    System.out.println("Performance Result"  + (this.name!=null && this.name.length()!=0 ? (" - " + this.name) : ""));
			System.out.print("Total time = " + globaltime + " msek");

            // Example: 600 frames over 2000 ms gives 600 / 2000 * 1000 = 300 fps.
            if(frames>=0 && globaltime>0) {
                System.out.print("\tFps = " + NiceDataFormat.toString((float)frames/globaltime*1000,4));
            }


            Runtime runtime = Runtime.getRuntime();
            System.out.println("\tMemory usage: " + toMB(runtime.totalMemory() - runtime.freeMemory()) + " (" + toMB(runtime.totalMemory() )+") MB");

            System.out.println("--------------------------------------------");
			print(root, 0);
            System.out.println("");
		}

        private long toMB(long value) {
            return value /1024 / 1024;
        }

        private void print(PerformanceType root, int level) {
			// Largest total first; the sort changes the children list itself.
			Collections.sort(root.children, (x,y) -> Double.compare(y.totaltime,  x.totaltime));
			for(PerformanceType pt : root.children) {


				StringBuffer sb = new StringBuffer();
				final String indent = " ".repeat(Math.max(0,level));
                sb.append(indent);
				sb.append(" - ");
				sb.append(pt.description);
				// Pads the line so the "time =" column starts at the same position; descriptions
				// longer than 50 minus the level get no padding.
				sb.append(" ".repeat(Math.max(0, 50-(pt.description.length() + level))));
				sb.append("time =\t");
				sb.append(pt.totaltime);
				sb.append("\t\tnumber =\t");
				sb.append(pt.times);
				sb.append("\tpercent =\t");
				// Share of the whole session, for example 500 ms out of 2000 ms prints 25.
				sb.append(NiceDataFormat.toString((double) pt.totaltime/globaltime*100,4));
                sb.append("%");

                // The root is never started or stopped, so its total is zero and top-level lines
                // skip this bracket; deeper lines show their share of the parent.
                if(root.totaltime>0) {
                    sb.append(" (");
                    sb.append(NiceDataFormat.toString((double) pt.totaltime / root.totaltime * 100, 4));
                    sb.append("%)");
                }

                if(frames>=0) {
                    sb.append("\tfps =\t");
                    if(pt.totaltime>0)
                        sb.append(NiceDataFormat.toString((float) frames / pt.totaltime * 1000, 4));
                }



                System.out.println(sb);

				print(pt, level+1);
			}
		}

	}


}
