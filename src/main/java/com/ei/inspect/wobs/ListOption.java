package com.ei.inspect.wobs;

// One choice of a question: the member it sets, the value it sends and the label it shows.
public class ListOption {
	/**
	 * No getters: read directly within the package or by reflection.
	 */
	protected String member;
	protected String value;
	protected String label;
	
	public ListOption(String member, String value, String label) {
		this.member = member;
		this.value = value;
		this.label = label;
	}
}
