/*
 * Holds an operator's display name and id as strings, both empty until set.
 */
package com.meltario.freeway.android.adapters;

public class OperatorItem {

	private String name = "";
	private String id = "";

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
