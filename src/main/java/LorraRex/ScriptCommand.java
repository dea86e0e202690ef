package LorraRex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A script: XML whose elements with the prefix rsb:, api: or arc: (or none) are keywords, each run
 * by the handler its name stands for (if, else, select, case, default, unset, last, setc, call,
 * enum, includec); the root may be a script element holding the others. Elements of other
 * prefixes and the info section are left out, and text is not part of a run. Running it sends its rows to the current
 * callback, or to an HTML or JSONP formatter when the output settings ask for one (@format).
 */
public class ScriptCommand implements CommandExecutor {
  public static final int INITIAL_STATUS = 0;
  public static final int DONE_STATUS = 1;

  private interface Maker {
    ExecutableElement make(ScriptElement element) throws ProcessingException;
  }

  private static final ScopeResolver SCRIPT = new ScopeResolver("script", "rsb:script", "api:script", "arc:script");
  /** The info section, which describes the script (its inputs and outputs) and is no part of a run. */
  private static final ScopeResolver INFO = new ScopeResolver("info", "rsb:info", "api:info", "arc:info");
  /**
   * KEYWORDS and MAKERS are paired by index and the first match wins, so entries are added to both
   * at the same place.
   */
  private static final ScopeResolver[] KEYWORDS = {Condition.resolver, ElseElement.names, ValueSelector.ACTIONS,
      CaseBranch.names, DefaultBranch.names, ItemAttributeSetter.NAMES, LastElement.names,
      SetcCommandSource.SETC_ALIASES, CallElement.names, EnumElement.names, IncludeFile.INCLUDE_NAMES};
  private static final Maker[] MAKERS = {Condition::new, ElseElement::new, ValueSelector::new, CaseBranch::new,
      DefaultBranch::new, ItemAttributeSetter::new, LastElement::new, SetcCommandSource::new, CallElement::new,
      EnumElement::new, IncludeFile::new};
  private static final PrefixRegistry PREFIXES = new PrefixRegistry();

  static {
    // The prefixes are registered once, before any script is parsed.
    ScopeResolver.registerPrefixes(PREFIXES);
  }

  public int status;
  public boolean hasContextItem;
  public boolean cacheEnabled = true;
  /** The folder of the script, which relative paths in it start from. */
  public String directory;
  private String path;
  private String charset;
  private final Vector<ScriptElement> elements = new Vector<ScriptElement>();
  private Vector results;
  private final IncrementalReports reports = new IncrementalReports();
  /**
   * The response is the reports until a formatter replaces it in execute.
   */
  private ScriptOperation response = () -> reports;

  public ScriptCommand(String path) {
    this(path, null);
  }

  public ScriptCommand(String path, String charset) {
    this.path = path;
    this.charset = charset;
    if (path != null) {
      // With no path the directory stays null until loadSource sets one.
      this.directory = new File(path).getAbsoluteFile().getParent();
    }
  }

  /** Parses the script text; directory and path are where it comes from. */
  public void loadSource(String directory, String path, String text, Object options, Object reserved) throws ProcessingException {
    // A null directory keeps the current one.
    if (directory != null) {
      this.directory = directory;
    }
    this.path = path;
    parse(text);
  }

  /** Reads and parses the script file. */
  public void loadFile() throws ProcessingException {
    try {
      byte[] bytes = Files.readAllBytes(new File(path).toPath());
      // Without a charset the file is read as UTF-8.
      parse(new String(bytes, charset == null ? Charset.forName("UTF-8") : Charset.forName(charset)));
    } catch (IOException e) {
      throw new ProcessingException("rsb:script", "Cannot read the script " + path + ": " + StringUtil.describe(e));
    }
  }

  private static String prefixOf(String qName) {
    int colon = qName.indexOf(':');
    // The prefix has no colon and is empty when there is none: api:if gives api.
    return colon < 0 ? "" : qName.substring(0, colon);
  }

  private void parse(String text) throws ProcessingException {
    // Parsing again replaces the elements of an earlier parse.
    elements.clear();
    String source = path == null ? "script" : new File(path).getName();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // The parser is not namespace aware, so qName keeps the prefix as written and no xmlns
      // declaration is needed.
      factory.setNamespaceAware(false);
      factory.newSAXParser().parse(new ByteArrayInputStream(StringUtil.toBytes(text)), new DefaultHandler() {
        private Locator locator;
        private final Vector<ScriptElement> open = new Vector<ScriptElement>();
        private int skipped;
        private boolean root = true;

        @Override
        public void setDocumentLocator(Locator locator) {
          this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
          String prefix = prefixOf(qName);
          // Only the first element of the document is the root, even when it is left out.
          boolean isRoot = root;
          root = false;
          // skipped counts the depth inside a left-out element, so all of its descendants are left
          // out too. Elements of unknown prefixes and info elements of any known prefix are left
          // out.
          if (skipped > 0 || (!prefix.isEmpty() && !PREFIXES.contains(prefix + ":")) || INFO.matches(qName.substring(qName.indexOf(':') + 1))) {
            skipped++;
            return;
          }
          String local = qName.substring(qName.indexOf(':') + 1);
          ScriptElement parent = open.isEmpty() ? null : open.lastElement();
          ScriptElement node = new ScriptElement(prefix, local, parent, ScriptCommand.this, source + ":" + locator.getLineNumber());
          for (int i = 0; i < attrs.getLength(); i++) {
            // Namespace declarations are not kept as attributes.
            if (!attrs.getQName(i).startsWith("xmlns")) {
              node.attributes.add(new ElementAttribute(attrs.getQName(i), attrs.getValue(i)));
            }
          }
          try {
            // A script element that is not the root goes to make like any other.
            if (isRoot && SCRIPT.matches(local)) {
              node.handler = node::runChildren;
            } else {
              node.handler = make(node);
            }
          } catch (ProcessingException e) {
            // startElement can only throw SAXException, so the error is wrapped and unwrapped
            // again below.
            throw new SAXException(e);
          }
          if (parent == null) {
            elements.add(node);
          } else {
            parent.getChildren().add(node);
            // The node's handler is made before the parent's handler is told of it.
            if (parent.handler instanceof ElementHandler) {
              ((ElementHandler) parent.handler).addChild(node);
            }
          }
          open.add(node);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          if (skipped > 0) {
            skipped--;
          } else {
            // Only opened elements are popped, which keeps open in step with startElement.
            open.remove(open.size() - 1);
          }
        }
      });
    } catch (SAXParseException e) {
      throw new ProcessingException("rsb:script", "Cannot parse the script " + source + " (line " + e.getLineNumber() + "): " + e.getMessage());
    } catch (SAXException e) {
      if (e.getException() instanceof ProcessingException) {
        throw (ProcessingException) e.getException();
      }
      throw new ProcessingException("rsb:script", "Cannot parse the script " + source + ": " + StringUtil.describe(e));
    } catch (Exception e) {
      throw new ProcessingException("rsb:script", "Cannot parse the script " + source + ": " + StringUtil.describe(e));
    }
  }

  private static ExecutableElement make(ScriptElement node) throws ProcessingException {
    for (int i = 0; i < KEYWORDS.length; i++) {
      // Only the local name is matched here; the prefix was checked when the element was read. An
      // unknown <foo> fails as rsb:foo.
      if (KEYWORDS[i].matches(node.getValue())) {
        return MAKERS[i].make(node);
      }
    }
    String name = (node.getScheme().isEmpty() ? "rsb" : node.getScheme()) + ":" + node.getValue();
    throw new RsbScriptException(name, "Unknown keyword " + name + ".", node);
  }

  /**
   * Runs the script. Its rows go to the callback current on the context, or to the formatter of
   * the output format; they are also kept for getResults, after the root item as a header.
   */
  public void execute(ContextHolder context) throws ProcessingException {
    String format = context.outputSettings.format;
    // The format must be exactly html or jsonp.
    OutputFormatter formatter = "html".equals(format) ? new HtmlTableFormatter()
        : "jsonp".equals(format) ? new JsonpFormatter() : null;
    ItemCallback target = formatter != null ? formatter : context.peekCallback();
    if (formatter != null) {
      response = formatter;
      formatter.initResponse(context);
    }
    Vector kept = new Vector();
    // Slot 0 is held for the root item, which is filled in after the run.
    kept.add(null);
    context.pushCallback((ctx, item) -> {
      kept.add(BaseContext.copy(item, true));
      target.onItem(ctx, item);
    });
    try {
      // The run goes over a copy of the list, so changes to the elements during the run leave this
      // run's order as it was.
      for (ScriptElement e : new Vector<ScriptElement>(elements)) {
        e.handler.execute(context);
      }
    } catch (ExitSignal e) {
      // the script ends here
    } finally {
      // The callback is popped even on an error, so the context's stack stays balanced.
      context.popCallback();
    }
    if (formatter != null) {
      formatter.finish(context);
    }
    // The root item is taken after the run, so it holds what the script set.
    kept.set(0, BaseContext.copy(context.getRootItem(), true));
    results = kept;
    // On an error, results and status stay as they were before.
    status = DONE_STATUS;
  }

  /** Runs the script with the values of the item as its input. */
  public void runWith(ContextHolder context, BaseContext input) throws ProcessingException {
    // _input is filled before the run.
    context.ensureItem("_input").copyFrom(input);
    execute(context);
  }

  public Vector getResults() {
    return results;
  }

  public ScriptOperation getResponse() {
    return response;
  }
}
