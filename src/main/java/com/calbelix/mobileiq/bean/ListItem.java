/*
 * A serializable list row with a title, summary, icon name and three flags. The constructor picks
 * the icon name from the enabled flag.
 */
package com.calbelix.mobileiq.bean;

import java.io.Serializable;

public class ListItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The only constructor assigns title, summary and all three flags and then sets the icon, so
	 * these initial values never survive construction.
	 */
	private String title = "-";
	private String summary = "-";
	private String icon = "icon_narmal";
	private boolean selected = true;
	private boolean visible = true;
	private boolean enabled = true;
	
	public ListItem(String  title, String summary, boolean selected, boolean visible,boolean enabled){
		this.title = title;
		this.summary = summary;
		this.selected = selected;
		this.visible = visible;
		this.enabled = enabled;
		// The icon is chosen only here. A later setEnabled call does not update it, so a caller
		// that toggles enabled must also call setIcon to keep the two in step.
		if(enabled){
			this.setIcon("icon_narmal");
		}else {
			this.setIcon("icon_innormal");
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
