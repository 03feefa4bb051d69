package com.obvefen.forms.insight.client;

/**
 * A field of the indexed submissions of a type, as offered to the submission query and task
 * list screens (written as JSON by TypeFieldsResource).
 */
public class SearchFieldType {

	/** The field's name in the index and in the result rows. */
	public String id;

	/** The label shown to the user. */
	public String name;

	/** The id of the control type the field holds the value of; null for submission metadata. */
	public String ctId;

	/** How the value is shown and compared: text, number, date or boolean. */
	public String displayType;

	public boolean sortable;

	public SearchFieldType() {
	}

	public SearchFieldType(String id, String name, String ctId, String displayType, boolean sortable) {
		this.id = id;
		this.name = name;
		this.ctId = ctId;
		this.displayType = displayType;
		this.sortable = sortable;
	}

	@Override
	public String toString() {
		return id + "(" + name + ")";
	}
}
