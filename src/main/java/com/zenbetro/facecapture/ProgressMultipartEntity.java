/*
 * Multipart HTTP request body that reports upload progress. writeTo wraps the target stream in
 * ProgressOutputStream, which forwards every write and passes the running byte total to the
 * ProgressListener. setListener must be called before the entity is written, because the stream
 * calls the listener on every write.
 */
package com.zenbetro.facecapture;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.protocol.HTTP;

public class ProgressMultipartEntity extends MultipartEntity implements Serializable {
	private ProgressListener listener;

	public ProgressMultipartEntity() {
		// Uses browser-compatible mode with UTF-8 for part headers; the null boundary lets the
		// library generate one.
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(HTTP.UTF_8));
	}

	public void setListener(final ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new ProgressOutputStream(outstream, listener));
	}

	public static class ProgressOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		/**
		 * Cumulative bytes written through this stream, including multipart boundaries and
		 * headers, not only file data.
		 */
		private long bytesWritten;

		public ProgressOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			bytesWritten = 0;
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			bytesWritten++;
			listener.onProgress(bytesWritten);
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			out.write(b, off, len);
			bytesWritten += len;
			listener.onProgress(bytesWritten);
		}

	}

	public interface ProgressListener {
		public void onProgress(long progress);
	}
}
