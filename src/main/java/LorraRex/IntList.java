package LorraRex;

/**
 * Integer parameter list with int lookups and a linear contains check.
 */
class IntList extends ParameterList<Integer> {
  public int valueAt(int index) {
    // Unboxing a null element would throw NullPointerException.
    return get(index);
  }
  
  public boolean containsValue(int value) {
    for (int i=0;i<size();++i) {
      if (valueAt(i)==value) return true;
    }
    return false;
  }
}
