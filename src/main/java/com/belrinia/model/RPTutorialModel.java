/*
 * Plain holder for one tutorial step. It keeps the target view and its id, the screen it belongs
 * to, its order, whether it was shown, its heading and subheading text, and its padding.
 */
package com.belrinia.model;

import android.view.View;

public class RPTutorialModel {
	int viewId;
	String onScreen;
	/**
	 * Order starts at 0 until setOrder is called.
	 */
	int order = 0;
	boolean isShown;
	String constant;
	String heading;
	int padding;
	String subHeading;
	/**
	 * Keeps a direct reference to the View object, alongside the int viewId.
	 */
	View view;

	public int getViewId() {
		return viewId;
	}

	public void setViewId(int id) {
		this.viewId = id;
	}

	public String getOnScreen() {
		return onScreen;
	}

	public void setOnScreen(String onScreen) {
		this.onScreen = onScreen;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isShown() {
		return isShown;
	}

	public void setShown(boolean isShown) {
		this.isShown = isShown;
	}

	public String getConstant() {
		return constant;
	}

	public void setConstant(String name) {
		this.constant = name;
	}

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public String getSubHeading() {
		return subHeading;
	}

	public void setSubHeading(String subHeading) {
		this.subHeading = subHeading;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
}
