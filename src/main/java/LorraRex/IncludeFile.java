/*
 * Copies a file's bytes into the script's output stream when the element runs. The constructor
 * reads the element's attributes: a "file" or "document" attribute becomes a value template, and
 * the containing template's directory is kept as the base for relative paths. execute wraps
 * includeFile in start, error and end events. includeFile evaluates the path, resolves it, and
 * streams the file through OutputEncoder into the output.
 */
package LorraRex;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class IncludeFile implements ExecutableElement {
	/**
	 * Accepted element names for the include, resolved per element in the constructor.
	 */
	final static ScopeResolver INCLUDE_NAMES = new ScopeResolver(
			"includec", 
			"rsb:includec",
			"api:includec",
			"arc:includec"
		);

	private ValueTemplate source;
	private String basePath = null;
	private String resolvedPath = null;
	private ScriptElement context;

	public IncludeFile(ScriptElement context) throws RsbScriptException {
		this.context = context;

		resolvedPath = INCLUDE_NAMES.resolveFor(context);

		basePath = this.context.template.directory;

		for (Enumeration e = this.context.attributes.elements(); e.hasMoreElements();) {
			ElementAttribute attribute = (ElementAttribute) e.nextElement();
			
			String key = attribute.getName();
			String value = attribute.getValue();

			// Attribute names are matched case-insensitively by prefix, and if several match, the
			// last one wins. Any other attribute fails construction.
			if (key.toLowerCase().startsWith("file") || key.toLowerCase().startsWith("document")) {
				this.source = new ValueTemplate(value, context);
			} else {
				throw new RsbScriptException(getResolvedPath(), "Unknown attribute " + key + ".", context);
			}

		}
	}
	
	@Override
	public void execute(ContextHolder exec) throws ProcessingException {

		// fireEnd always runs, and a ProcessingException is reported through fireError before it
		// is rethrown.
		exec.setPosition(context.location);
		exec.fireStart(this);
		try {
			includeFile(this, exec);
		} catch (ProcessingException e) {
			exec.fireError(this, e);
			throw e;
		} finally {
			exec.fireEnd(this);
		}
	}

	public static void includeFile(IncludeFile includeFile, ContextHolder exec) throws ProcessingException {
		OutputStream target = exec.getOutput();
		// With no output stream, the path is neither evaluated nor opened.
		if (target == null)
			return;

		String filePath = includeFile.source.evaluate(exec);
		try {
			if (filePath == null || filePath.equals("")) {
				return;
			}

			String basePath = includeFile.basePath;
			// A path containing '~' is expanded as a home path; otherwise it resolves against the
			// template directory when one exists, and both results then pass through mapPath.
			if (filePath.indexOf('~') != -1) {
				filePath = ScriptHelper.expandHomePath(exec, filePath);
			} else if (basePath != null) {
				filePath = ScriptHelper.resolveRelative(exec, basePath, filePath);
			}
			filePath = ScriptHelper.mapPath(exec, filePath).path;

			InputStream input = null;
			try {
				input = new FileOpener(exec).open(filePath, "r", false);

				int bufSize = 10240;
				int readSize = 0;
				byte[] buffer = new byte[bufSize];
				// Reads in blocks of 10240 bytes and encodes each block separately before writing.
				while ((readSize = input.read(buffer, 0, bufSize)) > 0) {
					target.write(OutputEncoder.encode(buffer, 0, readSize));
				}
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {
				} // Ignore
			}
		} catch (Exception e) {
			// Any failure, from resolving the path to encoding, becomes a script exception that
			// names the path. Errors raised while closing the input are swallowed.
			throw new RsbScriptException(includeFile.getResolvedPath(),
					"Could not include file " + filePath + ". " + StringUtil.describe(e),
					includeFile.context);
		}
	}

	public String getResolvedPath() {
		return resolvedPath;
	}
}
