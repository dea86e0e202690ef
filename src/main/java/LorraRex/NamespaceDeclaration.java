package LorraRex;

/**
 * A namespace declaration {@code prefix=uri} or {@code xmlns:prefix=uri}; prefix is null when the
 * text is not one.
 */
public class NamespaceDeclaration {
  public String prefix;
  public String uri;

  public NamespaceDeclaration() {
  }

  public NamespaceDeclaration(String declaration) {
    parse(declaration);
  }

  public void parse(String declaration) {
    prefix = null;
    uri = null;
    if (declaration == null) {
      return;
    }
    String d = declaration.startsWith("xmlns:") ? declaration.substring(6) : declaration;
    int eq = d.indexOf('=');
    // A prefix must be name-like and be followed by text, so xmlns:a=urn:x gives a and urn:x.
    if (eq > 0 && d.substring(0, eq).trim().matches("[A-Za-z_][\\w.-]*") && eq < d.length() - 1) {
      prefix = d.substring(0, eq).trim();
      uri = d.substring(eq + 1).trim();
    }
  }
}
