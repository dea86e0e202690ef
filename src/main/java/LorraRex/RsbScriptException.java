package LorraRex;

/**
 * An error of a script element, naming the element.
 */
public class RsbScriptException extends ProcessingException {
  public RsbScriptException(String elementName, String message, ScriptElement node) {
    // Element if, message "Missing value" and location a.rsb:4 give "if: Missing value (a.rsb:4)".
    super(elementName, elementName + ": " + message + (node != null && node.location != null ? " (" + node.location + ")" : ""));
  }
}
