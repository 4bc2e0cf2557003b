/*
 * Holds a category with its id, name and list of groups. Each group has an id, name, description
 * and avatar URL. All values are read-only through getters.
 */
package com.lorvenia.crazysight.pad.model;

import java.util.List;

public class Category extends Bean {

	private int category_id;
	private String category_name;
	private List<Group> groups;

	public String getCategory_name() {
		return category_name;
	}

	public int getCategory_id() {
		return category_id;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller show here. Returns
	 * null if the list was never set.
	 */
	public List<Group> getGroups() {
		return groups;
	}

	public static class Group extends Bean {

		private int group_id;
		private String group_name;
		private String group_description;
		private String avatar_url;

		public String getGroup_name() {
			return group_name;
		}

		public int getGroup_id() {
			return group_id;
		}

		public String getGroup_description() {
			return group_description;
		}

		public String getAvatar_url() {
			return avatar_url;
		}
	}

}
