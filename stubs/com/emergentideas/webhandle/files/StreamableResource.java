package com.emergentideas.webhandle.files;

import java.io.IOException;
import java.io.InputStream;

// Stand-in for the framework's StreamableResource: stored content.
public interface StreamableResource {
	InputStream getContent() throws IOException;
}
