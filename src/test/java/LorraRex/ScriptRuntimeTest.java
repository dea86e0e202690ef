/*
 * Runs rsb script markup through ScriptCommand against a ContextHolder whose callback copies every
 * pushed row into rows. The holder writes formatted output to out and raw bytes to raw, and reads
 * stored scripts from store. Scripts get two procedures to call: items, which pushes one row per
 * name, and echo, which pushes its input back. The tests check four things: the rows produced and
 * the attribute names each row kept, the text written for each output format, the bytes copied by
 * includec, and the exact messages for bad scripts, formatters, conditions and resources. Scripts
 * are run from inline text, from files, from resources, from a compiled class and from the store.
 */
package LorraRex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class ScriptRuntimeTest {
  final List<BaseContext> rows = new ArrayList<>();
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  final ByteArrayOutputStream raw = new ByteArrayOutputStream();
  final DataStore store = new DataStore();
  /**
   * Set by items; the info-mode test relies on it staying false.
   */
  boolean itemsRan;

  /** Pushes one row per name of its input's names attribute, with its index and x, y, z, w set. */
  final ProcedureInterface items = new ProcedureInterface() {
    public String getName() {
      return "items";
    }

    public void handleRow(ProcedureRequest request) throws ProcessingException {
      itemsRan = true;
      // split(",") drops trailing empty strings, so "a,b," gives two names.
      String[] names = request.getParameter("names").split(",");
      for (int i = 0; i < names.length; i++) {
        request.setOutput("name", names[i]);
        // Indexes are 1-based text, so "a,b,c" gives 1, 2 and 3.
        request.setOutput("index", String.valueOf(i + 1));
        for (String k : new String[]{"x", "y", "z", "w"}) {
          // x, y, z and w are written straight onto the current row rather than through setOutput,
          // and they still appear in the pushed rows.
          request.getRow().setValue(k, "1");
        }
        request.pushRow();
      }
    }
  };

  /** Pushes its input back as one row. */
  final ProcedureInterface echo = new ProcedureInterface() {
    public String getName() {
      return "echo";
    }

    public void handleRow(ProcedureRequest request) throws ProcessingException {
      ResultRow in = request.getInput();
      // Every input key is copied to the output under the same name.
      for (String k : in.getKeys()) {
        request.setOutput(k, in.getValue(k));
      }
      request.pushRow();
    }
  };

  /**
   * A null base gives an EngineFactory with no base directory. Both procedures are registered
   * under the names that scripts use in op.
   */
  ContextHolder holder(Path base) throws ProcessingException {
    ContextHolder ctx = new ContextHolder(new EngineFactory(base == null ? null : base.toString()),
        (c, item) -> rows.add(BaseContext.copy(item, true)), out, raw, store, 0);
    ctx.registerFunction(new FunctionDefinition("items", items, FunctionDefinition.FUNCTION));
    ctx.registerFunction(new FunctionDefinition("echo", echo, FunctionDefinition.FUNCTION));
    return ctx;
  }

  static ScriptCommand script(String body) throws ProcessingException {
    ScriptCommand s = new ScriptCommand(null);
    // The body is wrapped in a root element that binds the rsb prefix, and parsing happens here.
    // That is why the parse-error test calls only script.
    s.loadSource(null, "test.rsd", "<rsb:script xmlns:rsb=\"urn:script\">" + body + "</rsb:script>", null, null);
    return s;
  }

  void run(String body) throws ProcessingException {
    ContextHolder ctx = holder(null);
    // Format options are applied before execution, on a fresh holder for each run.
    ctx.applyFormatOptions();
    script(body).execute(ctx);
  }

  static String names(BaseContext row) {
    // Returns the row's attribute names joined by commas, in the row's own order.
    return String.join(",", (List<String>) row.getNames());
  }

  @Test
  void callRunsItsChildrenPerRowWithBranchesAndLast() throws Exception {
    run("<rsb:call op='items' names='a,b,c'>"
        + "<rsb:if attr='name' value='b' operator='equals'><rsb:unset attr='x'/><rsb:else><rsb:unset attr='y'/></rsb:else></rsb:if>"
        + "<rsb:select attr='name'><rsb:case value='a'><rsb:unset attr='z'/></rsb:case><rsb:default><rsb:unset attr='w'/></rsb:default></rsb:select>"
        + "<rsb:if exp='[index] * 2 &gt; 5'><rsb:unset attr='index'/></rsb:if>"
        + "<rsb:last><rsb:call op='echo' last='[name]'/></rsb:last>"
        + "</rsb:call>");
    // Trace for a: the if is false, so the else unsets y; case a unsets z; 1*2 > 5 is false. That
    // leaves name,index,x,w. For b: x and w are unset and 4 > 5 is false. For c: y and w are
    // unset, and 6 > 5 unsets index, leaving name,x,z. The last block runs once after c, and its
    // echo row is the fourth row.
    assertEquals(4, rows.size());
    assertEquals("name,index,x,w", names(rows.get(0)));
    assertEquals("name,index,y,z", names(rows.get(1)));
    assertEquals("name,x,z", names(rows.get(2)));
    assertEquals("c", rows.get(3).getAttribute("last"));
  }

  @Test
  void enumSetcAndFlowSignals() throws Exception {
    ContextHolder ctx = holder(null);
    ctx.ensureItem("_input").setValues("ids", new Vector<>(List.of("7", "8", "9")));
    // Trace: the break on 9 comes before that element's echo, so only 7 and 8 are echoed, with
    // _index 1 and 2. The last block still runs afterwards with _value 9. setc pushes the boxed
    // row and leaves an item named box. The continue on p skips the unset, so p keeps w while q
    // loses it.
    script("<rsb:enum attr='_input.ids'><rsb:if attr='_value' value='9' operator='equals' action='break'/>"
        + "<rsb:call op='echo' id='[_value]' n='[_index]'/><rsb:last><rsb:call op='echo' final='[_value]'/></rsb:last></rsb:enum>"
        + "<rsb:setc name='box'><rsb:call op='echo' tag='boxed'/></rsb:setc>"
        + "<rsb:call op='items' names='p,q'><rsb:if attr='name' value='p' operator='equals' action='continue'/><rsb:unset attr='w'/></rsb:call>").execute(ctx);
    assertEquals("7", rows.get(0).getAttribute("id"));
    assertEquals("2", rows.get(1).getAttribute("n"));
    assertEquals("9", rows.get(2).getAttribute("final"));
    assertEquals("boxed", rows.get(3).getAttribute("tag"));
    assertNotNull(ctx.lookupItem("box"));
    assertEquals("1", rows.get(4).getAttribute("w"));
    assertNull(rows.get(5).getAttribute("w"));
  }

  @Test
  void templatesApplyTheFormatterFunctions() throws Exception {
    ContextHolder ctx = holder(null);
    BaseContext in = ctx.ensureItem("_input");
    in.setValue("n", "-2.5");
    in.setValues("list", new Vector<>(List.of("a", "b")));
    // Worked values: abs of -2.5 is 2.5, and add(4) gives 1.5. atan2(0) applied to 2.5 must equal
    // Math.atan2(2.5, 0). The missing c formats as empty before the literal x, and 65 becomes A.
    // dateparts uses the value's year with month 2 and day 29. formatnumber(3) pads to three
    // decimals, and indexof is 1-based. Backslash-escaped brackets stay literal, and a missing
    // attribute renders as nothing.
    script("<rsb:call op='echo' abs='[_input.n | abs]' add='[_input.n | add(4)]' atan2='[_input.n | abs | atan2(0)]'"
        + " char='[_input.c | string]x' code='[_input.k | char]' check='[_input.g | checkdigit(GS1-128)]'"
        + " date='[_input.y | dateparts(2, 29)]' fmt='[_input.n | formatnumber(3)]' pos='[_input.list | indexof(b)]'"
        + " text='\\[literal\\] [_input.missing]!'/>").execute(withInput(ctx, "g", "629104150021", "y", "2024", "k", "65"));
    BaseContext r = rows.get(0);
    assertEquals("2.5", r.getAttribute("abs"));
    assertEquals("1.5", r.getAttribute("add"));
    assertEquals(String.valueOf(Math.atan2(2.5, 0)), r.getAttribute("atan2"));
    assertEquals("x", r.getAttribute("char"));
    assertEquals("A", r.getAttribute("code"));
    assertEquals("3", r.getAttribute("check"));
    assertEquals("2024-02-29", r.getAttribute("date"));
    assertEquals("-2.500", r.getAttribute("fmt"));
    assertEquals("2", r.getAttribute("pos"));
    assertEquals("[literal] !", r.getAttribute("text"));

    String[][] mistakes = {{"[_input.n | abs(1)]", "You must set one parameter."}, {"[_input.n | atan2]", "Two parameters are required."},
        {"[_input.n | atan2(-1)]", "must not be negative"}, {"[_input.n | char(1)]", "You must set one parameter."},
        {"[_input.g | checkdigit(EAN)]", "Unknown checksum type: EAN."}, {"[_input.y | dateparts(2)]", "You must set three parameters."},
        {"[_input.y | dateparts(x, 1)]", "Month is not a valid value."}, {"[_input.list | indexof]", "You must set one parameter."},
        {"[_input.g | nosuch]", "Unknown formatter nosuch."}};
    // Each bad template must fail at execution with a message containing the expected text,
    // covering wrong parameter counts, bad parameters, an unknown checksum type and an unknown
    // formatter.
    for (String[] m : mistakes) {
      ProcessingException e = assertThrows(ProcessingException.class, () -> script("<rsb:call op='echo' v='" + m[0] + "'/>").execute(ctx), m[0]);
      assertTrue(e.getMessage().contains(m[1]), e.getMessage());
    }
  }

  static ContextHolder withInput(ContextHolder ctx, String... pairs) throws ProcessingException {
    // Reads the arguments as name, value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pairs.length; i += 2) {
      ctx.ensureItem("_input").setValue(pairs[i], pairs[i + 1]);
    }
    return ctx;
  }

  @Test
  void conditionTestsAndTheirErrors() throws Exception {
    ContextHolder ctx = withInput(holder(null), "a", "10", "b", "9", "e", "");
    // The first test passes only if greaterthan compares numerically, since "10" sorts before "9"
    // as text. An empty e counts as having no value, and the missing nope counts as null. The
    // expression is true because 9 >= 10 is false.
    script("<rsb:if attr='a' value='[_input.b]' operator='greaterthan'><rsb:call op='echo' r='num'/></rsb:if>"
        + "<rsb:if attr='e' operator='hasvalue'><rsb:call op='echo' r='bad'/><rsb:else><rsb:call op='echo' r='empty'/></rsb:else></rsb:if>"
        + "<rsb:if attr='nope' operator='null'><rsb:call op='echo' r='null'/></rsb:if>"
        + "<rsb:if exp=\"'[_input.a]' == '10' &amp;&amp; !([_input.b] &gt;= 10)\"><rsb:call op='echo' r='exp'/></rsb:if>").execute(ctx);
    assertEquals(List.of("num", "empty", "null", "exp"), rows.stream().map(r -> r.getAttribute("r")).toList());

    ProcessingException e = assertThrows(ProcessingException.class,
        () -> script("<rsb:if attr='a' value='[_input.missing]' operator='equals'/>").execute(ctx));
    assertTrue(e.getMessage().contains("evaluates to null"), e.getMessage());
    e = assertThrows(ProcessingException.class, () -> script("<rsb:if attr='nope' value='1' operator='equals'/>").execute(ctx));
    assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
    e = assertThrows(ProcessingException.class, () -> script("<rsb:if exp='1 +'/>").execute(ctx));
    assertTrue(e.getMessage().contains("Cannot parse expression"), e.getMessage());
  }

  @Test
  void parseErrorsNameTheTag() {
    String[][] cases = {{"<rsb:if attr='x' bogus='1'/>", "rsb:if: Unknown attribute bogus."},
        {"<api:last xmlns:api='urn:a'/>", "api:last can only be within api:call or api:enum."},
        {"<rsb:select value='1' attr='x'/>", "Both value OR attr cannot be specified"},
        {"<rsb:unset item='x' bad='y'/>", "rsb:unset: Unknown attribute \"bad\"."},
        {"<rsb:frobnicate/>", "Unknown keyword rsb:frobnicate."},
        {"<rsb:call names='x'/>", "The attribute op must be specified"},
        {"<rsb:if attr='x'>", "Cannot parse the script"}};
    // These errors come from loadSource, before anything runs. Messages name the tag with whatever
    // prefix it was written with, such as api:last.
    for (String[] c : cases) {
      ProcessingException e = assertThrows(ProcessingException.class, () -> script(c[0]), c[0]);
      assertTrue(e.getMessage().contains(c[1]), e.getMessage());
    }
  }

  @Test
  void unsetRemovesAttributesAndItemsButNotReservedOnes() throws Exception {
    ContextHolder ctx = holder(null);
    ctx.getOrCreateItem("tmp").setValue("k", "v");
    ctx.getOrCreateItem("keep").setValue("a", "1");
    ctx.getOrCreateItem("keep").setValue("b", "2");
    // Removing the absent item gone raises no error, and the well-formed ns declaration p=urn:p is
    // accepted.
    script("<rsb:unset item='tmp'/><rsb:unset attr='keep.a' ns='p=urn:p'/><rsb:unset item='gone' ns='p=urn:p'/>").execute(ctx);
    assertNull(ctx.lookupItem("tmp"));
    // Unsetting keep.a removes only that attribute, leaving b.
    assertEquals("[b]", ctx.lookupItem("keep").getNames().toString());
    // _input is protected from removal, and a namespace declaration without prefix=uri form is
    // rejected.
    ProcessingException e = assertThrows(ProcessingException.class, () -> script("<rsb:unset item='_input'/>").execute(ctx));
    assertTrue(e.getMessage().contains("cannot delete"), e.getMessage());
    e = assertThrows(ProcessingException.class, () -> script("<rsb:unset attr='keep.b' ns='bad'/>").execute(ctx));
    assertTrue(e.getMessage().contains("Invalid namespace declaration: bad"), e.getMessage());
  }

  @Test
  void infoModeDescribesTheOperationInsteadOfRunningIt() throws Exception {
    ContextHolder ctx = withInput(holder(null), "@info", "");
    ctx.applyFormatOptions();
    // With @info present, the call describes the operation rather than running it: items never
    // runs, and the output is two description rows.
    script("<rsb:call op='items' names='a' columns='name, index'/>").execute(ctx);
    assertFalse(itemsRan);
    assertEquals(2, rows.size());
    assertEquals("items", rows.get(0).getAttribute("source"));
    assertEquals("index", rows.get(1).getAttribute("column"));
  }

  @Test
  void formatOptionsChooseTheOutput() throws Exception {
    // Setting "name as Name" renames the header, and columns that are not listed, x through w, are
    // left out of the table. "@ns:q" declares the namespace q on _input.
    ContextHolder ctx = withInput(holder(null), "@format", "html", "columns", "name as Name, index", "@ns:q", "urn:q");
    ctx.applyFormatOptions();
    assertEquals("urn:q", ctx.ensureItem("_input").getNamespace("q"));
    script("<rsb:call op='items' names='a,&lt;b&gt;'/>").execute(ctx);
    String html = out.toString("UTF-8");
    assertTrue(html.startsWith("<html>") && html.endsWith("</table>\n</body>\n</html>\n"), html);
    // The XML entity &lt;b&gt; in the script becomes <b> as a value and is escaped again in the
    // HTML cell.
    assertTrue(html.contains("<tr><th>Name</th><th>index</th></tr>\n<tr><td>a</td><td>1</td></tr>\n<tr><td>&lt;b&gt;</td><td>2</td></tr>"), html);

    out.reset();
    // @jsonp wraps the JSON in a call to cb. Afterwards _input has no readable "@other" attribute.
    ctx = withInput(holder(null), "@jsonp", "cb", "@ns:p", "urn:p", "@other", "x");
    ctx.applyFormatOptions();
    assertEquals("urn:p", ctx.ensureItem("_input").getNamespace("p"));
    assertNull(ctx.ensureItem("_input").getAttribute("@other"));
    script("<rsb:call op='echo' q='say \"hi\"'/>").execute(ctx);
    // The embedded quotes must appear backslash-escaped inside the data array of arrays.
    assertTrue(out.toString("UTF-8").matches("cb\\(\\{\"data\":\\[\\[.*\"say \\\\\"hi\\\\\"\".*\\]\\]\\}\\)"), out.toString("UTF-8"));

    out.reset();
    ctx = holder(null);
    // The pushed ResponseWriter prints each row as "name: value" lines followed by a blank line.
    // Because y, z and w are unset, only name, index and x are printed.
    ctx.pushCallback(new ResponseWriter(new ResponseFormatter()));
    script("<rsb:call op='items' names='z'><rsb:unset attr='y'/><rsb:unset attr='z'/><rsb:unset attr='w'/></rsb:call>").execute(ctx);
    assertEquals("name: z\nindex: 1\nx: 1\n\n", out.toString("UTF-8"));
  }

  @Test
  void includecCopiesAFileToTheRawOutput(@TempDir Path dir) throws Exception {
    // The bytes include 0 and 0xff, so the copy must be byte-exact rather than text.
    byte[] bytes = {0, 1, 2, (byte) 0xff, 'x'};
    Files.write(dir.resolve("data.bin"), bytes);
    ContextHolder ctx = holder(dir);
    ScriptCommand s = new ScriptCommand(dir.resolve("main.rsd").toString());
    Files.writeString(dir.resolve("main.rsd"), "<rsb:script xmlns:rsb='urn:s'><rsb:includec file='data.bin'/></rsb:script>");
    // loadFile re-reads main.rsd, so rewriting the file and loading again changes what execute
    // runs.
    s.loadFile();
    s.execute(ctx);
    assertArrayEquals(bytes, raw.toByteArray());
    Files.writeString(dir.resolve("main.rsd"), "<rsb:script xmlns:rsb='urn:s'><rsb:includec file='none.bin'/></rsb:script>");
    s.loadFile();
    // A missing include file fails at execute, not at load, and the message names the tag and the
    // file.
    ProcessingException e = assertThrows(ProcessingException.class, () -> s.execute(ctx));
    assertTrue(e.getMessage().startsWith("rsb:includec: Could not include file") && e.getMessage().contains("none.bin"), e.getMessage());
  }

  @Test
  void resourceLoaderRunsAScriptWithItsQueryParameters() throws Exception {
    ContextHolder ctx = holder(null);
    // The query string's who and extra parameters reach the script as input.
    new ResourceLoader(ctx, "resource://scripts/echo.rsd?who=world&extra=1").execute(ctx, true);
    assertEquals("hello world", rows.get(0).getAttribute("greeting"));
    assertEquals("1", rows.get(0).getAttribute("extra"));
    ctx.registerFunction(new FunctionDefinition("op", items, FunctionDefinition.FUNCTION));
    // runNamed splits "op?names=m,n", so items, registered as op, pushes m and n as rows 1 and 2.
    ctx.runNamed("op?names=m,n", new BaseContext(), null, new BaseContext(), null);
    assertEquals("n", rows.get(2).getAttribute("name"));
    Operation again = ScriptHelper.resolveOperation(ctx, null, "items?names=k");
    // One resolved operation can be executed twice, giving k as rows 3 and 4.
    again.execute(ctx, true);
    again.execute(ctx, true);
    assertEquals("k", rows.get(4).getAttribute("name"));
    // A missing resource fails in the constructor, before execute.
    ProcessingException e = assertThrows(ProcessingException.class, () -> new ResourceLoader(ctx, "resource://scripts/none.rsd"));
    assertTrue(e.getMessage().contains("was not found"), e.getMessage());
  }

  /** A script compiled to a class: it calls echo with a greeting. */
  public static class Compiled implements CommandExecutor {
    public void execute(ContextHolder context) throws ProcessingException {
      // Each run parses the inline script again and executes it on the given context.
      script("<rsb:call op='echo' greeting='compiled'/>").execute(context);
    }

    public ScriptOperation getResponse() {
      return null;
    }
  }

  @Test
  void compiledAndDatabaseSourcesRunTheirScripts() throws Exception {
    ContextHolder ctx = holder(null);
    new ResourceLoader(ctx, "compiled://LorraRex.ScriptRuntimeTest$Compiled").execute(ctx, true);
    store.put("scripts/stored.rsd", "<rsb:script xmlns:rsb='urn:s'><rsb:call op='echo' greeting='stored'/></rsb:script>");
    new ResourceLoader(ctx, "database://scripts/stored.rsd").execute(ctx, true);
    assertEquals(List.of("compiled", "stored"), List.of(rows.get(0).getAttribute("greeting"), rows.get(1).getAttribute("greeting")));
    // A class that is not a CommandExecutor is refused with this message, and a missing store key
    // fails in the constructor.
    ProcessingException e = assertThrows(ProcessingException.class, () -> new ResourceLoader(ctx, "compiled://LorraRex.DataStore").execute(ctx, true));
    assertEquals("The class LorraRex.DataStore is not a script.", e.getMessage());
    e = assertThrows(ProcessingException.class, () -> new ResourceLoader(ctx, "database://scripts/none.rsd"));
    assertTrue(e.getMessage().contains("was not found"), e.getMessage());
  }

  @Test
  void itemCollectorKeepsEachRowWithItsInput() throws Exception {
    ValueStore input = new ValueStore();
    input.setValue("names", "r,s");
    input.setValue("name", "ignored");
    ProcedureRequest request = new ProcedureRequest(input);
    ItemCollector collector = new ItemCollector();
    request.setRecordHandler(collector);
    // Calls the procedure directly, with no ContextHolder, collecting rows through ItemCollector.
    items.handleRow(request);
    assertEquals(2, collector.getItems().size());
    // Each kept row carries the input's names value as well as the outputs. The input name
    // "ignored" is replaced by the output s.
    assertEquals("s", collector.getItems().get(1).getValue("name"));
    assertEquals("r,s", collector.getItems().get(1).getValue("names"));
  }
}
