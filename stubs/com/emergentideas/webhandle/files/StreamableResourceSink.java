package com.emergentideas.webhandle.files;

import java.io.IOException;
import java.io.InputStream;

// Stand-in for the framework's StreamableResourceSink: a store of named content.
public interface StreamableResourceSink {
	void write(String name, InputStream content) throws IOException;
	
	StreamableResource get(String name);
	
	void delete(String name) throws IOException;
}
