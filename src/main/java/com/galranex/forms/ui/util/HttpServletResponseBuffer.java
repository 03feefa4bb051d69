/*
 * Captures a response body in a caller-supplied stream while status and headers still reach the
 * wrapped response. getOutputStream lazily builds one ServletOutputStream that passes each write
 * to that stream. getWriter encodes onto the same ServletOutputStream. flushBuffer empties the
 * writer before the stream. Content-length and reset calls are dropped, so captured bytes stay.
 */
package com.galranex.forms.ui.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body goes to the given stream instead of the client; status and headers still
 * go to the wrapped response. Used to capture a forwarded or included rendering (XSL output, PDF,
 * cached XHTML).
 */
public class HttpServletResponseBuffer extends HttpServletResponseWrapper {

	private final OutputStream out;
	private ServletOutputStream stream;
	private PrintWriter writer;

	public HttpServletResponseBuffer(HttpServletResponse response, OutputStream out) {
		super(response);
		this.out = out;
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (stream == null) {
			stream = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					out.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					// Writes block straight into the target stream, so it is always ready and no
					// write listener is kept.
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
				}
			};
		}
		return stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			String encoding = getCharacterEncoding();
			// Without a response encoding the writer falls back to UTF-8.
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), encoding == null ? "UTF-8" : encoding));
		}
		return writer;
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			// The PrintWriter holds encoded text in its own buffer, so it is flushed first or that
			// text would miss the flush of out.
			writer.flush();
		}
		out.flush();
	}

	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void resetBuffer() {
	}

	@Override
	public void reset() {
	}
}
