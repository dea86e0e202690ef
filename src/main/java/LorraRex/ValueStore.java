package LorraRex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The row and settings bag behind {@link ResultRow}: keys that ignore case, each holding one or
 * more string values, in the order they were first set. A row may also be given as a map of names
 * to indexes together with a list of values (setMap and setList); its values are then read through
 * the map.
 */
public class ValueStore implements ResultRow {
  private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
  private final HashMap<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
  private HashMap indexes;
  private Vector list;
  private boolean dirty;

  private static String key(String name) {
    return name.toLowerCase();
  }

  private ArrayList<String> slot(String name) {
    ArrayList<String> v = values.get(key(name));
    if (v == null) {
      v = new ArrayList<String>();
      values.put(key(name), v);
      names.put(key(name), name);
    }
    return v;
  }

  private Object listValue(String name) {
    if (indexes == null || list == null) {
      return null;
    }
    for (Object k : indexes.keySet()) {
      if (k != null && k.toString().equalsIgnoreCase(name)) {
        int i = ((Number) indexes.get(k)).intValue();
        return i < list.size() ? list.get(i) : null;
      }
    }
    return null;
  }

  public String getValue(String key) {
    ArrayList<String> v = values.get(key(key));
    if (v != null && !v.isEmpty()) {
      return v.get(0);
    }
    Object o = listValue(key);
    return o == null ? null : o.toString();
  }

  public String getValue(String key, int index) {
    ArrayList<String> v = values.get(key(key));
    if (v != null && index < v.size()) {
      return v.get(index);
    }
    return index == 0 ? getValue(key) : null;
  }

  public int getIntValue(String key) throws ProcessingException {
    String v = getValue(key);
    try {
      return Integer.parseInt(v.trim());
    } catch (RuntimeException e) {
      throw new ProcessingException(key, "The value of " + key + " is not an integer: " + v + ".");
    }
  }

  public String[] getKeys() {
    ArrayList<String> keys = new ArrayList<String>(names.values());
    if (indexes != null) {
      for (Object k : indexes.keySet()) {
        if (!values.containsKey(key(k.toString()))) {
          keys.add(k.toString());
        }
      }
    }
    return keys.toArray(new String[0]);
  }

  public String[] getValues(String key) {
    ArrayList<String> v = values.get(key(key));
    if (v == null) {
      String single = getValue(key);
      return single == null ? new String[0] : new String[]{single};
    }
    return v.toArray(new String[0]);
  }

  public void setValue(String key, String value) {
    ArrayList<String> v = slot(key);
    v.clear();
    v.add(value);
  }

  public void setValue(String key, String value, int index) throws ProcessingException {
    ArrayList<String> v = slot(key);
    if (index < v.size()) {
      v.set(index, value);
    } else if (index == v.size()) {
      v.add(value);
    } else {
      throw new ProcessingException(key, "Index " + index + " is past the " + v.size() + " values of " + key + ".");
    }
  }

  public void removeValue(String key) {
    values.remove(key(key));
    names.remove(key(key));
  }

  public void copyFrom(ResultRow row) throws ProcessingException {
    for (String k : row.getKeys()) {
      setValues(k, new Vector<String>(Arrays.asList(row.getValues(k))));
    }
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public boolean isDirty() {
    return dirty;
  }

  public HashMap getMap() {
    return indexes;
  }

  public void setMap(HashMap map) {
    this.indexes = map;
  }

  public Vector getList() {
    return list;
  }

  public void setList(Vector newList) {
    this.list = newList;
  }

  public int getCount(String key) {
    ArrayList<String> v = values.get(key(key));
    return v != null ? v.size() : (listValue(key) != null ? 1 : 0);
  }

  public void addValue(String key, String value) {
    slot(key).add(value);
  }

  public void setValues(String key, Vector values) {
    ArrayList<String> v = slot(key);
    v.clear();
    for (Object o : values) {
      v.add(o == null ? null : o.toString());
    }
  }

  public String getNameAt(int index) {
    String[] keys = getKeys();
    return index < keys.length ? keys[index] : null;
  }
}
