/*
 * Runs another servlet in place of, or inside, the current one by swapping the request's path
 * fields and the response's output state around that servlet's service call. forward discards
 * earlier output when inside a servlet chain, and otherwise refuses if an output stream or writer
 * was already chosen. include saves the caller's headers, content length and writer, lets the
 * target write with fresh headers, then restores them. Both go through dispatcher, which sets the
 * request URI fields from this object's fields and restores the caller's values afterwards.
 */
package stec.iws;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

public final class RequestDispatcherImpl implements RequestDispatcher
{
	protected String raw_request_uri;
	protected String request_uri;
	protected String path_info;
	protected String script_name;
	protected String query_string;
	protected ServletImpl servlet_instance;

	public final void forward(ServletRequest _request, ServletResponse _response)
		throws ServletException, IOException
	{
		Request request = (Request)_request;
		Response response = (Response)_response;

		// Inside a servlet chain the earlier output is reset. Outside one, forwarding after the
		// response has picked a stream or writer fails with IllegalStateException.
		if (response.handler.in_servlet_chain)
		{
			response.reset();
		}
		else
		{
			if (response.whichOutputStream != Response.NONE)
				throw new IllegalStateException(iws.local_strings.getLocalString("err.unable_to_use"));
		}
		dispatcher(request, response);
	}

	public final void include(ServletRequest _request, ServletResponse _response)
		throws ServletException, IOException
	{
		Request request = (Request)_request;
		Response response = (Response)_response;

		Hashtable o_response_headers = response.headers;
		int o_length = response.getContentLength();
		// Flushing before the swap writes out the caller's buffered output, so it comes before
		// anything the included servlet writes.
		response.flush();
		int o_whichOutputStream = response.whichOutputStream;
		PrintWriter o_responseWriter = response.responseWriter;
		// Setting NONE lets the included servlet get a stream or writer even though the caller
		// already holds one. The finally block puts the caller's choice back.
		response.whichOutputStream = Response.NONE;
		response.responseWriter = null;
		try
		{
			// The included servlet's headers go into a table that is thrown away afterwards. Only
			// its content length is carried over, merged into the outer length below.
			response.headers = new Hashtable<>();
			dispatcher(request, response);
		}
		finally
		{
			response.flush();
			response.whichOutputStream = o_whichOutputStream;
			response.responseWriter = o_responseWriter;
			int n_length = response.getContentLength();
			response.headers = o_response_headers;
			// A length set by the included servlet is added to the outer one, e.g. 100 + 40 gives
			// 140. With -1 on either side the outer headers keep their original length.
			if (n_length > -1 && o_length > -1)
				response.setContentLength(o_length + n_length);
		}
	}

	public final void dispatcher(Request request, Response response)
		throws ServletException, IOException
	{
		String o_raw_request_uri = request.raw_request_uri;
		String o_request_uri = request.request_uri;
		String o_path_info = request.path_info;
		String o_script_name = request.script_name;
		String o_query_string = request.query_string;
		Hashtable o_params = request.params;

		int o_whichOutputStream = response.whichOutputStream;
		PrintWriter o_responseWriter = response.responseWriter;

		request.raw_request_uri = this.raw_request_uri;
		request.request_uri = this.request_uri;
		request.path_info = this.path_info;
		request.script_name = this.script_name;
		request.query_string = this.query_string;

		// The caller's parameter table is set aside while the target runs and is put back in the
		// finally block.
		request.params = null;

		try
		{
			// SingleThreadModel servlets are serialized on the servlet object, so dispatches
			// through this code never run its service method concurrently.
			if (servlet_instance.servlet instanceof SingleThreadModel)
			{
				synchronized (servlet_instance.servlet)
				{
					servlet_instance.servlet.service(request, response);
				}
			}
			else
				servlet_instance.servlet.service(request, response);
		}
		catch (UnavailableException ex)
		{
			String name = servlet_instance.config.name;
			int delay = ex.getUnavailableSeconds();
			// The servlet is marked unavailable by name for the reported delay, and is also
			// unloaded when the exception is permanent. Callers see only a ServletException
			// carrying the message.
			ServletManager.unavailable_servlets.put(name, new Delay(delay));
			if (ex.isPermanent())
				ServletManager.unloadServlet(servlet_instance.config.context, name);
			throw new ServletException(ex.getMessage());
		}
		finally
		{
			// Restoring in finally means the caller's request gets its own path fields back even
			// when the target throws.
			request.raw_request_uri = o_raw_request_uri;
			request.request_uri = o_request_uri;
			request.path_info = o_path_info;
			request.script_name = o_script_name;
			request.query_string = o_query_string;

			request.params = o_params;
		}
	}
}
