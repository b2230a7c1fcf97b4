package com.garrovex.timelock.android.data;

/**
 * A folder of the safe: a row of the folders table, or one of the special folders.
 */
public class TimeLockFolder {

	private final int id;
	private String name;
	private final int parent;

	public TimeLockFolder(int id, String name, int parent) {
		this.id = id;
		this.name = name;
		this.parent = parent;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParent() {
		return parent;
	}
}
