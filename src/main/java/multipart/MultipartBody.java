/*
 * Wraps a multipart/form-data entity that MultipartEntityBuilder assembles from the parts in array
 * order, each under its own name, and passes every entity call on to it.
 */
package multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A multipart/form-data request body made of the given parts.
 */
public final class MultipartBody extends HttpEntityWrapper {

	public MultipartBody(ContentPart[] parts) {
		super(build(parts));
	}

	private static HttpEntity build(ContentPart[] parts) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (ContentPart part : parts) {
			builder.addPart(part.name, part.body);
		}
		return builder.build();
	}
}
