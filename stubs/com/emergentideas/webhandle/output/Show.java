package com.emergentideas.webhandle.output;

// Stand-in for the framework's Show: a redirect.
public class Show {
	protected String url;
	
	public Show(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
}
