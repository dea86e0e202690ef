package LorraRex;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs one HTTP file operation chosen by mode, then marks the request with Status "Success" and
 * commits it.
 */
public class FileTransferHandler extends BaseProcedure
{

	// 0 = download (GET), 1 = upload (POST), 2 = delete
	protected int mode = 0;
	public StringBuilder body = new StringBuilder();
	public String accept = "*/*";
	public String contentType = "*/*";
	public String fileName = "";

	public void transfer(ProcedureRequest request) throws ProcessingException
	{
		// The body is set before prepareRequest, but content type and accept are set after it, so
		// those two override whatever prepareRequest assigns.
		HttpRequest fileRequest = new HttpRequest(connection, ProcedureParser.parseRequestType(request));
		fileRequest.setBody(body.toString());
		prepareRequest(fileRequest);
		HttpConnection conn = new HttpConnection(fileRequest);

		fileRequest.setContentType(contentType);
		fileRequest.setAccept(accept);

		if (mode == 0)
		{
			OutputStream ostream = (OutputStream) request.getObject("stream:FileStream");
			String folder = request.getParameter("FileLocation");
			String fileOperation = request.getParameter("operationName");
			boolean isBase64 = StringUtil.equalsIgnoreCase("BASE64", request.getParameter("encoding"));

			// 0 = save into the folder, 1 = write to the given stream, 2 = return as file data
			int type;
			// A non-empty FileLocation wins over a supplied stream, and only this disk path
			// requires the "diskio" permission.
			if (!StringUtil.isNullOrEmpty(folder))
			{
				type = 0;
				session.check("diskio", fileOperation);
			}
			else
			{
				if (ostream != null)
					type = 1;
				else
					type = 2;
			}

			if (type == 1)
				fileRequest.setOutputStream(ostream);

			byte[] buffer = new HttpExecutor().executeBytes(conn, "get");

			String disposition = StringUtil.asString(conn.getResponseHeaders().get("content-disposition"));
			// Only an "attachment" disposition sets fileName; for "attachment; filename=\"a.txt\""
			// the text after "=" loses its quotes and is cut at ";", giving a.txt.
			if (!StringUtil.isNullOrEmpty(disposition) && StringUtil.startsWith(disposition, "attachment", true))
			{
				String tokens[] = StringUtil.split(disposition, "=");
				if (tokens.length > 1)
				{
					tokens = StringUtil.split(StringUtil.replace(tokens[1], "\"", ""), ";");
					fileName = baseName(tokens[0]);
				}
			}

			if (type == 2)
			{
				if (isBase64)
					request.setOutput("filedata", StringUtil.toBase64(buffer));
				else
					request.setOutput("filedata", StringUtil.bytesToString(buffer));
			}

			else if (type == 0)
			{
				String folderName = folder;
				// The folder is non-empty here, so charAt cannot go out of range; "out" becomes
				// "out/" (the platform's separator) before the file name is added.
				char lastChar = folder.charAt(folder.length() - 1);
				if (lastChar != '\\' && lastChar != '/')
					folderName += File.separator;
				folderName += fileName;
				FileStore.write(request, buffer, folderName, 2);
			}
		}
		else if (mode == 1)
		{
			// The content stream is read from input, not from request, unlike the download path.
			InputStream istream = (InputStream) request.getObject("stream:Content");
			String folder = request.getParameter("FileLocation");
			String fileOperation = request.getParameter("operationName");

			if (!StringUtil.isNullOrEmpty(folder))
				session.check("diskio", fileOperation);

			byte[] buffer = new byte[0];
			// At least one source must be given; when both are given, the stream content replaces
			// the file read from the folder.
			if (StringUtil.isNullOrEmpty(folder) && istream == null)
				throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393219, "Column FilePath or Content is required."));
			if (!StringUtil.isNullOrEmpty(folder))
			{
				String folderName = folder;
				char end = folder.charAt(folder.length() - 1);
				if (end != '\\' && end != '/')
					folderName += File.separator;
				folderName += fileName;
				buffer = FileStore.read(request, folderName, 2);
			}

			if (istream != null)
				buffer = StringUtil.readAllBytes(istream);

			conn.setRequestBody(buffer);
			new HttpExecutor().execute(conn, "post");
		}
		else if (mode == 2)
		{
			new HttpExecutor().execute(conn, "delete");
		}

		request.setOutput("Status", "Success");
		request.pushRow();
	}

	/**
	 * Runs the transfer of mode on a path of the API under the host (and the api-version); the
	 * file is named by the input FileName, else by the name given, until the answer names it.
	 */
	protected void transfer(ProcedureRequest request, String host, String path, String name) throws ProcessingException
	{
		initialize(request);
		url = address(request, host, path) + (path.contains("?") ? "&" : "?") + "api-version=" + getApiVersion();
		fileName = StringUtil.defaultIfEmpty(request.getParameter("FileName"), name);
		transfer(request);
	}

	// The file name from the response header names a file only, never a folder.
	private static String baseName(String name)
	{
		// Both separators are checked, so "a/b\\c.txt" yields c.txt; a name with neither separator
		// is returned whole.
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(idx + 1);
		if (base.equals(".") || base.equals(".."))
			return "";
		return base;
	}

}
