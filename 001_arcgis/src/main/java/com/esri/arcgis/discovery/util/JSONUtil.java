package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class to make it easier to manipulate json objects.
 */
public final class JSONUtil
{
  public static Map<String, String> toMap(JSONObject obj)
  {
    Map<String, String> properties = new HashMap<String, String>();
    if (obj == null)
    {
      return properties;
    }

    for (Iterator<?> i = obj.keys(); i.hasNext();)
    {
      String pName = (String) i.next();
      String pVal = obj.getString(pName);
      properties.put(pName, pVal);
    }

    return properties;
  }

  @SuppressWarnings("unchecked")
  public static JSONArray toStringJsonArray(Collection<? extends String> coll)
  {
    if (coll == null)
    {      
      return new JSONArray();
    }

    JSONArray jsonArray = new JSONArray();
    for (String item : coll)
    {
      jsonArray.put(item);
    }

    return jsonArray;
  }

  public static Collection<String> fromStringJsonArray(JSONArray jsonArr)
  {
    if (jsonArr == null)
    {
      return Collections.emptyList();
    }

    int len = jsonArr.length();
    Collection<String> coll = new LinkedList<String>();
    for (int i = 0; i < len; i++)
    {
      String val = jsonArr.getString(i);
      coll.add(val);
    }

    return coll;
  }

  public static String formatArray(JSONArray objArray, String delimeter)
  {
    String result = "";

    if (objArray != null && objArray.length() > 0)
    {
      for (int i = 0; i < objArray.length(); i++)
      {
        Object obj = objArray.get(i);
        result += obj + delimeter;
      }

      if (result.length() > 0 && result.endsWith(delimeter))
      {
        result = result.substring(0, result.length() - delimeter.length());
      }
    }

    return result;
  }

  public static JSONArray convertStringArrayToJsonArray(String[] arr)
  {
    if (arr == null)
    {
      return null;
    }

    JSONArray jsonArray = new JSONArray();
    for (String s : arr)
    {
      if (s != null && s.trim().length() > 0)
      {
        jsonArray.put(s.trim());
      }
    }

    return jsonArray;
  }

  /**
   * Merge the contents of both json objects into one new json object, with contents from both objects. Values from
   * obj2 replace those of obj1 with the same key. If both objects are null or empty, null is returned.
   *
   * @param obj1 Object to merge, may be null.
   * @param obj2 Object to merge, may be null.
   * @return New object containing merged values from both objects, or null if both objects are null or empty.
   */
  public static JSONObject mergeJSON(JSONObject obj1, JSONObject obj2)
  {
    if ((obj1 == null || obj1.length() == 0)
        && (obj2 == null || obj2.length() == 0))
    {
      return null;
    }

    Map<String, Object> map = toObjMap(obj1);
    Map<String, Object> map2 = toObjMap(obj2);

    map.putAll(map2);

    return new JSONObject(map);
  }

  public static Map<String, Object> toObjMap(JSONObject obj)
  {
    Map<String, Object> properties = new TreeMap<String, Object>();
    if (obj == null)
    {
      return properties;
    }

    for (Iterator<?> i = obj.keys(); i.hasNext();)
    {
      String pName = (String) i.next();
      Object pVal = obj.get(pName);
      properties.put(pName, pVal);
    }

    return properties;
  }

  public static boolean getBooleanProperty(JSONObject requestedProperties, String pName)
  {
    boolean bVal = false;

    if (requestedProperties.has(pName))
    {
      bVal = requestedProperties.getBoolean(pName);
    }

    return bVal;
  }

  public static int getIntProperty(JSONObject requestedProperties, String pName)
  {
    int intVal = -1;

    if (requestedProperties.has(pName))
    {
      intVal = requestedProperties.getInt(pName);
    }

    return intVal;
  }

  public static String getStringProperty(JSONObject requestedProperties, String pName)
  {
    String strVal = "";

    if (requestedProperties.has(pName))
    {
      strVal = requestedProperties.getString(pName);
    }

    return strVal;
  }

  /**
   * Merge the contents of both json objects into one new json object, keeping key order. Values from obj2 replace
   * those of obj1 with the same key. If both objects are null or empty, null is returned.
   *
   * @param obj1 Object to merge, may be null.
   * @param obj2 Object to merge, may be null.
   * @return New object containing merged values from both objects, or null if both objects are null or empty.
   */
  public static JSONObject mergeJsonOrdered(JSONObject obj1, JSONObject obj2)
  {
    if ((obj1 == null || obj1.length() == 0)
        && (obj2 == null || obj2.length() == 0))
    {
      return null;
    }

    Map<String, Object> map = toOrderedMap(obj1);
    Map<String, Object> map2 = toOrderedMap(obj2);

    map.putAll(map2);

    return new JSONObject(map);
  }

  /**
   * Convert a json object to a map, preserving insertion order.
   *
   * @param obj JSON object to convert, may be null or empty.
   * @return Non-null map of the properties from the JSON object, preserving insertion order.
   */
  public static Map<String, Object> toOrderedMap(JSONObject obj)
  {
    Map<String, Object> properties = new LinkedHashMap<String, Object>();
    if (obj == null)
    {
      return properties;
    }

    for (Iterator<?> i = obj.keys(); i.hasNext();)
    {
      String pName = (String) i.next();
      Object pVal = obj.get(pName);
      properties.put(pName, pVal);
    }

    return properties;
  }

  private JSONUtil()
  {
  }
}
