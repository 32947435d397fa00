/*
 * JSONObject that can be built with one or two key/value pairs already put, in argument order.
 */
package se.telsatia.breeze.util;

import org.json.JSONObject;

public class JSONObjectWith extends JSONObject {

  public JSONObjectWith(String key1, Object value1) {
    put(key1, value1);
  }

  public JSONObjectWith(String key1, Object value1, String key2, Object value2) {
    put(key1, value1);
    put(key2, value2);
  }

}
