package com.emergentideas.webhandle.assumptions.oak;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the framework's RequestMessages: a request's error messages.
public class RequestMessages {
	protected List<String> errorMessages = new ArrayList<>();
	
	public List<String> getErrorMessages() {
		return errorMessages;
	}
}
