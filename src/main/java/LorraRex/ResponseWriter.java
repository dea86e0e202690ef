/*
 * Streams formatted output as items arrive. Each item is formatted by the handler, appended to the
 * buffer, then written and flushed to the holder's output stream. finish writes the handler's
 * closing text in the same way.
 */
package LorraRex;

public class ResponseWriter implements ItemCallback
{
	private ResponseFormatter handler = null;
	private StringBuffer buffer = new StringBuffer();
	
	public ResponseWriter( ResponseFormatter handler  )
	{
		this.handler = handler;
	}
	
	@Override
	public void onItem( ContextHolder contextHolder, BaseContext context ) throws ProcessingException
	{
		// Each item is wrapped in a view marked as not root before formatting.
		ItemView rsrwp = new ItemView( context );
		rsrwp.setRoot(false);

		String data = handler.formatItem( rsrwp );
		
		// Null or empty formatted text causes no write.
		if (data!=null && !data.equals(""))
		{
			buffer.append( data );
			flushResponse(contextHolder);
		}
	}
	
	private void flushResponse( ContextHolder contextHolder ) throws ProcessingException
	{
	try
		{
			byte[]	out = StringUtil.toBytes(buffer.toString());
				
			// Without an output stream the text is dropped, because the buffer is reset below
			// anyway.
			if ((contextHolder.outputStream!=null))
			{
				contextHolder.outputStream.write(out);
				contextHolder.outputStream.flush();
			}
			
			// The buffer is replaced after each flush, so earlier text is never written twice.
			buffer = new StringBuffer();
		} 
		catch (Exception ex) 
		{
	    	// Any failure, from encoding or from the stream, surfaces as a ProcessingException
	    	// with the cause's description.
	    	throw new ProcessingException(	"rsb:repsonse",
                                       		"Unable to write to the response."
                                       		+ "The write failed because of the following error."
	                                   		+ StringUtil.describe(ex) );
		}
	}
	
	@Override
	public void finish( ContextHolder contextHolder ) throws ProcessingException
	{
		String data = handler.formatEnd( new ItemView(contextHolder.peekMeta()), null );
		
		if (data!=null && !data.equals(""))
		{
			buffer.append( data );
			flushResponse( contextHolder);
		}
	}
	
} // class ResponseWriter
