package LorraRex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * An item of a script: named attributes, each with one or more values, and namespace
 * declarations. Attribute names ignore case. Reads of a missing attribute fall back to the source
 * item, when one is set. An item may hold named child items; after enter(path) the attribute
 * methods work on that child until exit().
 * <p>All reads and writes go through a few methods (getText, getList, getValue, getNames,
 * setValue, setValues, addValue) that subclasses override to give an item another backing.</p>
 */
public class BaseContext {
  public String name;
  private final LinkedHashMap<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
  private final HashMap<String, String> names = new HashMap<String, String>();
  private final HashMap<String, String> namespaces = new HashMap<String, String>();
  private final LinkedHashMap<String, BaseContext> children = new LinkedHashMap<String, BaseContext>();
  /**
   * The top is the child item the attribute methods work on; empty means this item.
   */
  private final Stack<BaseContext> entered = new Stack<BaseContext>();
  private BaseContext source;
  private BaseContext parent;

  public BaseContext() {
  }

  public void setName(String name) {
    this.name = name;
  }

  private BaseContext target() {
    return entered.isEmpty() ? this : entered.peek();
  }

  private Vector<String> stored(String key) {
    BaseContext t = target();
    // Keys are stored in lower case, so "Name" and "NAME" are one attribute.
    Vector<String> v = t.values.get(key.toLowerCase());
    if (v == null && t.source != null) {
      // Falls back only when the key is absent; an attribute holding an empty list does not read
      // the source.
      return t.source.getList(key, true);
    }
    return v;
  }

  private void store(String key, Vector<String> v) {
    BaseContext t = target();
    String k = key.toLowerCase();
    if (v == null) {
      t.values.remove(k);
      t.names.remove(k);
    } else {
      t.values.put(k, v);
      // The first spelling is kept: setting "Name" then "NAME" still lists "Name".
      if (!t.names.containsKey(k)) {
        t.names.put(k, key);
      }
    }
  }

  // The methods the others go through.

  /** The first value, or null (nullOk) or "" when there is none. */
  public String getText(String key, boolean nullOk) {
    Vector<String> v = stored(key);
    // An attribute with an empty list reads like a missing one.
    return v != null && !v.isEmpty() ? v.get(0) : (nullOk ? null : "");
  }

  /** All values, or null (nullOk) or an empty list when there are none. */
  public Vector getList(String key, boolean nullOk) {
    Vector<String> v = stored(key);
    return v != null ? new Vector<String>(v) : (nullOk ? null : new Vector<String>());
  }

  public String getValue(String name, boolean includeBuiltin) {
    return getText(name, true);
  }

  /** The names of the attributes, then those of the source item that this one lacks. */
  public ArrayList getNames() {
    ArrayList<String> result = new ArrayList<String>();
    BaseContext t = target();
    for (String k : t.values.keySet()) {
      result.add(t.names.get(k));
    }
    if (t.source != null) {
      for (Object n : t.source.getNames()) {
        // Own names hide source names regardless of case.
        if (!t.values.containsKey(((String) n).toLowerCase())) {
          result.add((String) n);
        }
      }
    }
    return result;
  }

  /** The attribute names that match the pattern (* matches any text; null matches all). */
  public Vector getNames(String pattern, boolean includeBuiltin) {
    Vector<String> result = new Vector<String>();
    for (Object n : getNames()) {
      if (matches(pattern, (String) n)) {
        result.add((String) n);
      }
    }
    return result;
  }

  static boolean matches(String pattern, String name) {
    if (pattern == null || pattern.equals("*")) {
      return true;
    }
    // The -1 limit keeps trailing empty parts: "a*" gives a regex matching "a" then any text. Text
    // between stars is quoted, so regex characters match literally.
    String[] parts = pattern.split("\\*", -1);
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
    }
    // The whole name must match: "Col*Id" matches "columnid" but not "ColumnIds".
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
  }

  public void setValue(String key, String value) throws ProcessingException {
    Vector<String> v = null;
    if (value != null) {
      v = new Vector<String>();
      v.add(value);
    }
    // A null value removes the attribute.
    store(key, v);
  }

  public void setValues(String key, Vector values) {
    Vector<String> v = null;
    if (values != null) {
      v = new Vector<String>();
      for (Object o : values) {
        v.add(o == null ? null : o.toString());
      }
    }
    store(key, v);
  }

  public void addValue(String key, String value) {
    // Reads only this item's own list, so adding to an attribute found only in the source starts a
    // new list without the source's values.
    Vector<String> v = target().values.get(key.toLowerCase());
    v = v == null ? new Vector<String>() : v;
    v.add(value);
    store(key, v);
  }

  // The other names of those methods.

  public String getValue(String name) {
    return getValue(name, true);
  }

  public String getAttribute(String name) {
    return getValue(name, true);
  }

  public String getAttribute(String name, boolean nullOk) {
    return getValue(name, nullOk);
  }

  public String lookup(String key) {
    return getValue(key, true);
  }

  /** All values of the attribute, or null (nullOk) or an empty list when it has none. */
  public Vector getAttributeValues(String name, boolean nullOk) {
    // A missing list still tries getValue, so a subclass that backs only getValue yields a
    // one-value list.
    Vector v = getList(name, true);
    if (v == null) {
      String single = getValue(name, true);
      if (single != null) {
        v = new Vector<String>();
        v.add(single);
      }
    }
    return v != null ? v : (nullOk ? null : new Vector<String>());
  }

  public Vector getValues(String name, boolean nullOk) {
    return getAttributeValues(name, nullOk);
  }

  public Vector getAttributeNames(String pattern) {
    return getNames(pattern, true);
  }

  public String getString(String name, boolean nullOk) throws ProcessingException {
    return getStringAt(name, nullOk, 0);
  }

  public String getStringAt(String name, boolean nullOk, int index) throws ProcessingException {
    // A negative index reaches Vector.get, which throws ArrayIndexOutOfBoundsException.
    Vector v = getAttributeValues(name, false);
    if (index < v.size()) {
      return (String) v.get(index);
    }
    if (nullOk) {
      return null;
    }
    throw new ProcessingException(name, "The attribute '" + name + "' has no value at index " + index + ".");
  }

  public int getCount(String name, boolean nullOk) throws ProcessingException {
    // nullOk has no effect; a missing attribute counts 0.
    return getAttributeValues(name, true) == null ? 0 : getAttributeValues(name, true).size();
  }

  public int getValueCount(String name) {
    Vector v = getAttributeValues(name, true);
    return v == null ? 0 : v.size();
  }

  public boolean hasValue(String path, String value) {
    Vector v = getAttributeValues(path, true);
    return v != null && v.contains(value);
  }

  public HashMap getMap() {
    HashMap<String, String> map = new HashMap<String, String>();
    for (Object n : getNames()) {
      // Only each attribute's first value goes into the map, keyed by its stored spelling.
      map.put((String) n, getValue((String) n, true));
    }
    return map;
  }

  public void setAttribute(String name, String value) throws ProcessingException {
    setValue(name, value);
  }

  public void set(String name, String value) throws ProcessingException {
    setValue(name, value);
  }

  public void putValue(String key, String value) {
    setValues(key, value == null ? null : new Vector<String>(Collections.singletonList(value)));
  }

  public void setText(String key, String text) throws ProcessingException {
    setValue(key, text);
  }

  public void setAttributeValues(String name, Vector values) {
    setValues(name, values);
  }

  public void removeAttribute(String name) {
    setValues(name, null);
  }

  // Copies.

  /**
   * Copies the attributes of the other item over those of this one; those starting with _ only
   * with includeBuiltin. Without it, the item takes the other as its row: of its own attributes,
   * only those starting with _ stay.
   */
  public void copyFrom(BaseContext other, boolean includeBuiltin) {
    // getNames returns a fresh list, so removing while iterating is allowed; with includeBuiltin
    // nothing is removed.
    for (Object n : includeBuiltin ? new Vector() : getNames(null, true)) {
      if (!((String) n).startsWith("_")) {
        removeAttribute((String) n);
      }
    }
    for (Object n : other.getNames(null, true)) {
      String key = (String) n;
      if (includeBuiltin || !key.startsWith("_")) {
        // The values list is never null here, so each copied attribute exists even with no values.
        setValues(key, other.getAttributeValues(key, false));
      }
    }
  }

  public void copyFrom(BaseContext other) {
    copyFrom(other, true);
  }

  /** Adds the values of the other item's attributes to those of this one. */
  public void addAll(BaseContext other) {
    for (Object n : other.getNames(null, true)) {
      for (Object v : other.getAttributeValues((String) n, false)) {
        addValue((String) n, (String) v);
      }
    }
  }

  /** A new item with the attributes whose names match the pattern. */
  public BaseContext filter(String pattern, boolean includeBuiltin) {
    BaseContext copy = new BaseContext();
    for (Object n : getNames(pattern, includeBuiltin)) {
      copy.setValues((String) n, getAttributeValues((String) n, false));
    }
    return copy;
  }

  public BaseContext withPattern(String pattern, boolean includeBuiltin) {
    return filter(pattern, includeBuiltin);
  }

  public static BaseContext copy(BaseContext item, boolean includeBuiltin) {
    // The copy has the attributes, the source's included, but no source, children or namespaces.
    BaseContext copy = item.filter(null, includeBuiltin);
    copy.name = item.name;
    return copy;
  }

  /** The item whose values are read when this one has none of its own. */
  public void setSource(BaseContext source) {
    this.source = source;
  }

  public void addNamespace(String prefix, String uri) {
    namespaces.put(prefix, uri);
  }

  public void declareNamespace(String prefix, String uri) {
    addNamespace(prefix, uri);
  }

  public String getNamespace(String prefix) {
    return namespaces.get(prefix);
  }

  // Child items.

  public void setParent(BaseContext parent) {
    this.parent = parent;
  }

  public BaseContext getChild(String path, boolean nullOk) throws ProcessingException {
    BaseContext c = target();
    for (String step : path.split("/")) {
      if (!step.isEmpty()) {
        // Empty steps are skipped, so "" returns the current item and "a//b" equals "a/b"; ".."
        // above the top gives null.
        c = step.equals("..") ? c.parent : c.children.get(step.toLowerCase());
      }
      if (c == null) {
        if (nullOk) {
          return null;
        }
        throw new ProcessingException(path, "The item has no child " + path + ".");
      }
    }
    return c;
  }

  public void addChild(BaseContext child, boolean addOnly) throws ProcessingException {
    // An unnamed child is kept under ""; without addOnly a child of the same name replaces the
    // earlier one.
    String key = child.name == null ? "" : child.name.toLowerCase();
    if (addOnly && target().children.containsKey(key)) {
      throw new ProcessingException(child.name, "The item already has a child " + child.name + ".");
    }
    target().children.put(key, child);
    // While a child is entered, new children hang under it.
    child.setParent(target());
  }

  public Vector listChildren(String path, boolean nullOk) {
    Vector<BaseContext> result = new Vector<BaseContext>();
    try {
      BaseContext c = getChild(path == null ? "" : path, true);
      if (c != null) {
        result.addAll(c.children.values());
      }
    } catch (ProcessingException e) {
      // getChild with nullOk does not throw
    }
    // With nullOk both a missing path and a childless item give null.
    return result.isEmpty() && nullOk ? null : result;
  }

  public void enter(String path) throws ProcessingException {
    // The path is relative to the item currently entered; a missing child throws and nothing is
    // pushed.
    entered.push(getChild(path, false));
  }

  public void exit() {
    // exit with nothing entered does nothing.
    if (!entered.isEmpty()) {
      entered.pop();
    }
  }
}
