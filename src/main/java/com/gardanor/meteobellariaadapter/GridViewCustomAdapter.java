/*
 * Binds three parallel lists to the cells of a grid. The number of titles sets the cell count, and
 * each cell shows the drawable, title and text at its position.
 */
package com.gardanor.meteobellariaadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardanor.meteobellaria.R;

import java.util.ArrayList;

/**
 * Adapter of the live data grid: cell i shows image i, title i and text i.
 */
public class GridViewCustomAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<String> titles;
	private ArrayList<String> texts;
	private ArrayList<Integer> images;

	/**
	 * The lists are held by reference; texts and images need at least as many entries as titles,
	 * or getView throws for the extra positions.
	 */
	public GridViewCustomAdapter(Activity activity, ArrayList<String> titles, ArrayList<String> texts, ArrayList<Integer> images) {
		this.activity = activity;
		this.titles = titles;
		this.texts = texts;
		this.images = images;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		// A recycled cell is reused as it is; the three setters below overwrite every field, so a
		// reused cell never shows data from its previous position.
		if (cell == null) {
			cell = activity.getLayoutInflater().inflate(R.layout.grid_item, parent, false);
		}
		((ImageView) cell.findViewById(R.id.gridImage)).setImageResource(images.get(position));
		((TextView) cell.findViewById(R.id.gridTitle)).setText(titles.get(position));
		((TextView) cell.findViewById(R.id.gridText)).setText(texts.get(position));
		return cell;
	}
}
