package com.emergentideas.webhandle.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Stand-in for the framework's sink over a folder: a file a name.
public class FileStreamableResourceSink implements StreamableResourceSink {
	protected File folder;
	
	public FileStreamableResourceSink(File folder) {
		this.folder = folder;
		folder.mkdirs();
	}
	
	public void write(String name, InputStream content) throws IOException {
		Files.copy(content, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	public StreamableResource get(String name) {
		return () -> new FileInputStream(new File(folder, name));
	}
	
	public void delete(String name) throws IOException {
		Files.deleteIfExists(new File(folder, name).toPath());
	}
}
