/*
 * Starts the program as Webstart does, after adding arguments taken from webstart.properties in
 * the settings folder when that file exists.
 */
package se.telsatia.map.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import se.telsatia.map.common.error.ErrorHandler;

public class WebstartProperties {

   public static void main(String[] args) {
      List<String> argsList = new ArrayList<>(Arrays.asList(args));
      loadProperties(argsList);
      Webstart.main(argsList.toArray(new String[argsList.size()]));
   }

   private static void loadProperties(List<String> argsList) {
      Properties props = new Properties();
      InputStream in = null;
      try {
         File file = IniManager.getEvinceSettingsFile("webstart.properties");
         if (file.exists()) {
            in = new FileInputStream(file);
            props.load(in);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
               String key = entry.getKey().toString();
               String value = entry.getValue().toString();
               // templatefile becomes its own argument; all other pairs join one argument, in the
               // order the Properties map yields them, e.g. a=1 and b=2 give -variables=a=1;b=2;.
               if (key.equals("templatefile")) {
                  argsList.add("-templatefile=" + value);
               } else {
                  sb.append(key + "=" + value + ";");
               }
            }
            if (sb.length() > 0) {
               argsList.add("-variables=" + sb);
            }
         }
      } catch (IOException ex) {
         // A read failure is reported and the launch goes on with whatever arguments were already
         // added.
         ErrorHandler.logAndReportException(ex);
      } finally {
         // Closed here so the stream is released whether or not loading failed.
         if (in != null) {
            try {
               in.close();
            } catch (IOException ex) {
               ErrorHandler.logAndReportException(ex);
            }
         }
      }
   }
}
