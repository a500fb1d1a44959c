package transfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the upload's bytes on and reports how many went out as the owning task's progress.
 */
final class ProgressOutputStream extends FilterOutputStream {

	private final ProgressEntity entity;
	private long transferred = 0;

	ProgressOutputStream(ProgressEntity entity, OutputStream out) {
		super(out);
		this.entity = entity;
	}

	/**
	 * Overriding the array write keeps FilterOutputStream from passing it on one byte at a time.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Progress is counted only after the write returns, so bytes that failed are never
		// counted.
		out.write(b, off, len);
		transferred += len;
		entity.owner.reportProgress((int) transferred, (int) entity.contentLength);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		transferred++;
		entity.owner.reportProgress((int) transferred, (int) entity.contentLength);
	}
}
