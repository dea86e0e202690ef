package LorraRex;

import java.util.HashMap;
import java.util.Vector;

/**
 * <p>This interface defines a Result Row, a row of values addressed by key.
 * Many functions on this interface may throw a {@link ProcessingException}.</p>
 */
public interface ResultRow {

  /**
   * Returns the value stored under the key. The exact lookup rules are up to the implementation.
   */
  public String getValue(String key) throws ProcessingException;

  /**
   * Indexed form, for keys that hold more than one value. See getCount and addValue.
   */
  public String getValue(String key, int index) throws ProcessingException;

  public int getIntValue(String key) throws ProcessingException;

  public String[] getKeys();

  public String[] getValues(String key);
  
  public void setValue(String key, String value) throws ProcessingException;

  public void setValue(String key, String value, int index) throws ProcessingException;

  public void removeValue(String key) throws ProcessingException;

  public void copyFrom(ResultRow resultRow) throws ProcessingException;

  /**
   * The dirty flag is set by the caller and does not follow value changes made through this
   * interface.
   */
  public void setDirty(boolean dirty);
  
  public boolean isDirty();
  
  public HashMap getMap() throws ProcessingException;

  public void setMap(HashMap map) throws ProcessingException;
  
  public Vector getList() throws ProcessingException;
  
  public void setList(Vector newList) throws ProcessingException;
  
  /**
   * Use this to bound the index passed to getValue(key, index) and setValue(key, value,
   * index).
   */
  public int getCount(String key) throws ProcessingException;
  
  public void addValue(String key, String value) throws ProcessingException;

  public void setValues(String key, Vector values) throws ProcessingException;

  public String getNameAt(int index) throws ProcessingException;
  
}
