/*
 * Launches Evince with the given arguments plus an added -webstart flag.
 */
package se.telsatia.map.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Webstart {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        List<String> argsList = new ArrayList<>(Arrays.asList(args));
        argsList.add("-webstart");
        Evince.main(argsList.toArray(new String[argsList.size()]));
    }

}
