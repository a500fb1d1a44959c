package multipart;

import java.io.File;

import org.apache.http.entity.mime.content.FileBody;

/**
 * A file of a multipart/form-data body, sent under its own name.
 */
public final class FilePart extends ContentPart {

	public FilePart(String name, File file) {
		// FileBody sends the file's own name as the part's filename.
		super(name, new FileBody(file));
	}
}
