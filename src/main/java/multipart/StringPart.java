package multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A text field of a multipart/form-data body.
 */
public final class StringPart extends ContentPart {

	public StringPart(String name, String value) {
		// Text is sent as UTF-8, so non-ASCII values keep their characters.
		super(name, new StringBody(value, ContentType.create("text/plain", "UTF-8")));
	}
}
