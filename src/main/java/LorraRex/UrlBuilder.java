package LorraRex;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds request addresses: a base with query parameters, or a path from address templates with
 * {name} placeholders.
 */
public class UrlBuilder {
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");
  private final StringBuilder url;

  public UrlBuilder(String base) {
    this.url = new StringBuilder(base);
  }

  /** Adds the query parameter, or sets it when the address already has it. */
  public void addQueryParameter(String name, String value) {
    Matcher m = Pattern.compile("([?&]" + Pattern.quote(name) + "=)[^&]*").matcher(url);
    if (m.find()) {
      url.replace(m.start(), m.end(), m.group(1) + StringUtil.urlEncode(value));
      return;
    }
    url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(StringUtil.urlEncode(value));
  }

  @Override
  public String toString() {
    return url.toString();
  }

  private static Filter find(Hashtable filters, String name) {
    for (Object k : filters.keySet()) {
      Filter f = (Filter) filters.get(k);
      if ((((String) k).equalsIgnoreCase(name) || (f != null && f.getColumn() != null && f.getColumn().getName().equalsIgnoreCase(name)))
          && f != null && f.getValue() != null) {
        return f;
      }
    }
    return null;
  }

  private static int fillable(Hashtable filters, String template) {
    Matcher m = PLACEHOLDER.matcher(template);
    int count = 0;
    while (m.find()) {
      if (find(filters, m.group(1)) == null) {
        return -1;
      }
      count++;
    }
    return count;
  }

  /** The template with the most placeholders that the filters can all fill; null when there is none. */
  static String bestTemplate(Hashtable filters, String[] templates) {
    String best = null;
    int bestCount = -1;
    for (String t : templates) {
      int n = fillable(filters, t.trim());
      if (n > bestCount) {
        best = t.trim();
        bestCount = n;
      }
    }
    return best;
  }

  /** The template with its placeholders filled; the filters used are added to used. */
  static String fill(Hashtable filters, String template, boolean encode, Hashtable<String, Filter> used) {
    if (template == null) {
      return null;
    }
    Matcher m = PLACEHOLDER.matcher(template);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      Filter f = find(filters, m.group(1));
      for (Object k : filters.keySet()) {
        if (filters.get(k) == f && used != null) {
          used.put((String) k, f);
        }
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(encode ? StringUtil.urlEncode(f.getValue()).replace("+", "%20") : f.getValue()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** The path of the templates filled from the filters. */
  public static String buildPath(Hashtable filters, String[] templates, boolean encode, boolean flag2, boolean flag3, boolean flag4,
      ConnectionInfo connection) throws ProcessingException {
    String path = fill(filters, bestTemplate(filters, templates), encode, null);
    if (path == null) {
      throw ErrorFactory.create(ErrorType.SQL, 393218, "A value is needed for each of {0}.", new Object[]{String.join(" or ", templates)});
    }
    return path;
  }
}
