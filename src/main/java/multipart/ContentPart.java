package multipart;

import org.apache.http.entity.mime.content.ContentBody;

/**
 * One named part of a multipart/form-data body.
 */
public abstract class ContentPart {

	final String name;
	final ContentBody body;

	/**
	 * Package-private, so subclasses can only come from this package.
	 */
	ContentPart(String name, ContentBody body) {
		this.name = name;
		this.body = body;
	}
}
