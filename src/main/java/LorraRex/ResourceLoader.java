/*
 * Loads a script from a source name whose prefix (resource, jar, compiled, database, template or a
 * plain path) decides how it is read, and keeps it as a CommandExecutor. execute runs that command
 * in a child context that shares the parent's output settings, state, selected shared items and
 * merged input, and registers this loader as the child's item callback. onItem copies each
 * produced item into the parent's current input and passes it to the parent callback, collecting
 * rows for incremental reports that are written after the run. onItem uses fields that execute
 * sets, so it relies on execute having started.
 */
package LorraRex;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ResourceLoader implements ItemCallback, Operation {
	private String resolvedPath = null;
	private ItemCallback parentSource = null;
	private ContextHolder parentContext = null;
	private BaseContext inputValue = null;
	private BaseContext parentInput = null;
	private BaseContext currentInput = null;
	/**
	 * Set once any item has been passed up during a run; execute then reinitializes the parent's
	 * data source.
	 */
	private boolean failed = false;
	private String sourceName = "";

	protected CommandExecutor source;
	/**
	 * Rows collected for incremental reports: the parent row first, then each item, reset at the
	 * start of every run.
	 */
	protected Vector results = new Vector();
	/**
	 * Passed to parseSourceName, then merged into the child's _input ahead of the parent's scope
	 * values.
	 */
	protected BaseContext parameters = new BaseContext();

	public ResourceLoader(ContextHolder context, String sourceName) throws ProcessingException {
		this(context, sourceName, null);
	}

	public ResourceLoader(ContextHolder context, String sourceName, String cp) throws ProcessingException {
		boolean isResource = false;
		boolean isJar = false;
		boolean isCompiled = false;
		boolean isDB = false;
		boolean isTemplate = false;

		if (sourceName.startsWith("resource://")) {
			isResource = true;
			this.sourceName = sourceName.substring("resource://".length());
		} else if (sourceName.startsWith("jar://")) {
			isJar = true;
			this.sourceName = sourceName.substring("jar://".length());
		} else if (sourceName.startsWith("compiled://")) {
			isCompiled = true;
			this.sourceName = sourceName.substring("compiled://".length());
		} else if (sourceName.startsWith("database://")) {
			isDB = true;
			this.sourceName = sourceName.substring("database://".length());
		} else if (sourceName.startsWith("template://")) {
			isTemplate = true;
			this.sourceName = sourceName.substring("template://".length());
		} else
			this.sourceName = sourceName;

		this.resolvedPath = ScriptHelper.parseSourceName(this.sourceName, this.parameters);

		// A path ending in ".xlsx" or ".xltx" is treated as a template even without the template
		// prefix.
		if (!isTemplate && this.resolvedPath != null
				&& (this.resolvedPath.endsWith(".xlsx") || this.resolvedPath.endsWith(".xltx")))
			isTemplate = true;

		if (isCompiled)
			this.source = new CompiledCommand(this.resolvedPath, cp);
		else if (isDB) {
			this.source = new ScriptCommand(null);
			((ScriptCommand) this.source).loadSource(null, this.resolvedPath, ScriptHelper.readDatabaseScript(context, this.sourceName), null, null);
		} else if (isTemplate) {
			// A stream from the context takes priority and uses the path's parent directory as its
			// base; otherwise the template loads through cp.
			InputStream xlsxInputStream = (context == null) ? null : context.readStream(resolvedPath);

			if (xlsxInputStream != null) {
				TemplateCommand xlsxSource = new TemplateCommand(resolvedPath, new File(resolvedPath).getParent());
				xlsxSource.loadFrom(xlsxInputStream);

				this.source = xlsxSource;
			} else {
				this.source = new TemplateCommand(resolvedPath, cp);
				((TemplateCommand) this.source).load();
			}
		} else if (isJar) {
			this.source = new ScriptCommand(null);
			((ScriptCommand) this.source).cacheEnabled = false;
			((ScriptCommand) this.source).loadSource(null, resolvedPath, ScriptHelper.readJarScript(resolvedPath), null, null);
		} else if (!isResource) {
			// A plain path is tried in three places: first the context's own content, then a file
			// on disk, then a compiled class in the registry under the name from toCompiledName.
			String source = (context == null) ? null : context.readString(this.resolvedPath);

			if (source != null) {
				String sourcePath = new File(this.resolvedPath).getParent();

				this.source = new ScriptCommand(null);
				((ScriptCommand) this.source).loadSource(sourcePath, this.resolvedPath, source, null, null);
			} else {
				// An empty resolved path skips the file check and goes straight to the registry
				// lookup.
				if (this.resolvedPath.length() > 0 && new File(this.resolvedPath).exists()) {
					this.source = ScriptHelper.isBlank(cp) ? new ScriptCommand(this.resolvedPath) : new ScriptCommand(this.resolvedPath, cp);
					((ScriptCommand) this.source).loadFile();
				} else {
					String alt = ScriptHelper.toCompiledName(this.resolvedPath);

					if (context != null && context.getRegistry().lookup(NameUtil.getPackageName(alt) + "." + NameUtil.getSimpleName(alt), 5) != null)
						this.source = new CompiledCommand(alt, cp);
					else {
						// If neither a file nor a registered class is found, the path is still
						// loaded as a script file.
						this.source = ScriptHelper.isBlank(cp) ? new ScriptCommand(this.resolvedPath) : new ScriptCommand(this.resolvedPath, cp);
						((ScriptCommand) this.source).loadFile();
					}
				}
			}
		} else {
			this.source = new ScriptCommand(null);
			((ScriptCommand) this.source).loadSource(null, this.resolvedPath, ScriptHelper.readResourceScript(this.resolvedPath), null, null);
		}
	}

	@Override
	public void execute(ContextHolder sourceContext, boolean scope) throws ProcessingException {
		// A compiled source is prepared only once, on its first run.
		prepareSource(sourceContext);

		OutputStream sourceStream = null;
		OutputStream targetStream = null;

		// These snapshots of the parent's stacks are what onItem works with for the rest of the
		// run.
		this.currentInput = sourceContext.peekContext();
		this.inputValue = sourceContext.peekScope();
		this.parentSource = sourceContext.peekCallback();
		this.parentInput = sourceContext.peekMeta();
		this.parentContext = sourceContext;
		// Pushed here and popped in the finally block, which keeps the response stack balanced
		// even when the run fails.
		this.parentContext.outputSettings.responseStack.push(this.source.getResponse());

		// When scoped, the child writes to the parent's streams, and the parent takes them back
		// from the child afterwards.
		if (scope) {
			sourceStream = sourceContext.outputStream;
			targetStream = sourceContext.getOutputStream();
		}

		ContextHolder child = this.parentContext.createChild(this, sourceStream, targetStream, null);

		child.outputSettings = this.parentContext.outputSettings;

		// Only shared keys whose parent value is non-null are copied into the child.
		for (int i = 0; i < child.outputSettings.sharedKeys.size(); i++) {
			String currKey = (String) this.parentContext.outputSettings.sharedKeys.get(i);

			if (this.parentContext.items.get(currKey) != null)
				child.items.put(currKey, this.parentContext.items.get(currKey));
		}

		BaseContext childInput = child.ensureItem("_input");
		childInput.addAll(this.parameters);
		childInput.addAll(this.inputValue);
		child.applyFormatOptions();
		// The child shares the caller's state object.
		child.state = sourceContext.state;

		this.results = new Vector();
		// Only a row handled in this run reinitializes the parent.
		this.failed = false;

		try {
			this.source.execute(child);

			// Collected rows are written through this source's incremental reports against the
			// calling context.
			if (this.results != null && this.results.size() > 0) {
				this.source.getResponse().getIncrementalReports().write(sourceContext, this.results);
			}
		} finally {
			// After a row was handled, reinitialize the parent's data source
			if (this.failed)
				this.parentContext.initDataSource();

			this.parentContext.outputSettings.responseStack.pop();

			if (scope) {
				sourceContext.outputStream = child.outputStream;
				sourceContext.setRawOutput(child.getOutputStream());
			}
		}
	}

	@Override
	public void onItem(ContextHolder context, BaseContext item) throws ProcessingException {
		this.currentInput.setName((String) null);
		// The item's values are copied into the parent's current input, so the parent callback
		// sees them there.
		this.currentInput.copyFrom(item, false);

		BaseContext root = context.getRootItem();
		BaseContext meta = context.peekMeta();
		// Meta values are merged into the root unless both are the same object.
		if (root != meta)
			root.addAll(meta);

		this.parentContext.setCurrentRow(root);

		this.failed = true;

		// Push the result up to the containing source
		this.parentSource.onItem(this.parentContext, this.currentInput);
		this.currentInput.setName((String) null);

		if (source.getResponse() != null && source.getResponse().getIncrementalReports() != null) {
			IncrementalReports incrementalReportsData = source.getResponse().getIncrementalReports();

			// Rows are recorded only when the reports hold data and inline errors are on, and the
			// parent row is added once per run, before the first item.
			if (!incrementalReportsData.isEmpty() && incrementalReportsData.inlineErrors) {
				// Add the parent row grouping first
				if (results.size() == 0) {
					results.add(BaseContext.copy(parentInput, false));
				}
				results.add(BaseContext.copy(item, false));
			}
		}
	}

	/**
	 * Only a CompiledCommand needs preparing; every other source is ready once loaded.
	 */
	private void prepareSource(ContextHolder context) throws ProcessingException {
		if (this.source instanceof CompiledCommand) {
			CompiledCommand compiled = (CompiledCommand) this.source;

			if (!compiled.isPrepared())
				compiled.prepare(context);
		}
	}
}
