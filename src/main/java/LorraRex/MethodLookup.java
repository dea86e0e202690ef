package LorraRex;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Provides a class to speed up the lookup of methods.
 */
class MethodLookup
{
  public Class targetClass;
  private Hashtable methodCache = null;

  /**
   * Attempts to find a method with the specified name having n arguments. If
   * multiple methods with the same name and argument count are found, the one
   * found first is returned. A leading ProcedureRequest parameter is not counted.
   *
   * @param methodName The name of the method being requested.
   * @param args       The arguments some method requires.
   * @return The method object corresponding to the passed name and argument
   * count, or null if none can be found.
   */
  public Method findMethod(String methodName, String[] args)
  {
    // The cache is created on first use.
    if (methodCache == null)
      this.methodCache = new Hashtable();
    if (targetClass == null)
    {
      return null;
    }

    // Cache key is the name plus the argument count, for example "run:2". Overloads with the same
    // count share a key.
    String methodKey = methodName + ":" + args.length;

    if (methodCache.containsKey(methodKey))
    {
      return (Method)methodCache.get(methodKey);
    }
    else
    {
      // getMethods returns public methods, including inherited ones, in no guaranteed order, so
      // which overload counts as "first" can vary.
      Method[] methods = targetClass.getMethods();

      for (int i = 0; i < methods.length; i++)
      {
        Method m = (java.lang.reflect.Method)methods[i];

        if (m.getName().equals(methodName))
        {
          Class[] paramTypes = m.getParameterTypes();

          int methodParams = paramTypes.length;

          // A leading ProcedureRequest is not counted, so run(ProcedureRequest, String) matches a
          // call with one argument.
          if (paramTypes.length >= 1 && paramTypes[0].equals(ProcedureRequest.class))
            methodParams -= 1;
          if (methodParams == args.length)
          {
            methodCache.put(methodKey, m);
            return m;
          }
        }
      }
    }

    // Misses are not cached, so an unknown name rescans every method on each call.
    return null;
  }
}
