/*
 * Base adapter whose subclasses take appended batches and report a total count.
 */
package com.belrinia.views;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class EndlessAdapter extends BaseAdapter{
	public abstract void addAll(List<Object> moreElements);
	public abstract int getTotalItemCount();
}
