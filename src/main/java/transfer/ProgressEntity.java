/*
 * Wraps an HTTP entity so its body is written through a ProgressOutputStream built with this
 * wrapper, which carries the owning UploadTask and the wrapped entity's content length.
 */
package transfer;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

final public class ProgressEntity extends HttpEntityWrapper {
	final UploadTask owner;
	long contentLength;

	public ProgressEntity(UploadTask t, final HttpEntity entity) {
		super(entity);
		owner = t;
		contentLength = entity.getContentLength();
	}

	@Override
	final public void writeTo(final OutputStream out) throws IOException {
		wrappedEntity.writeTo(new ProgressOutputStream(this, out));
	}
}
