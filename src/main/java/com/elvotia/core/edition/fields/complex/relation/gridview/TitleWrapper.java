package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.model.TitleLine;

/**
 * Holds a title row's view and fills it from a title line. The text is bold for first-level titles
 * and normal weight otherwise.
 */
public class TitleWrapper {

	private final View view;
	private TextView title;

	public TitleWrapper( View view) {
		this.view = view;
	}

	public void populate(TitleLine titleLine) {
		// The title view is looked up on first use and kept for later calls.
		if(title == null){
			title = view.findViewById(R.id.title);
		}
		title.setText(titleLine.getTitle());
		
		if(title == null){
			title = view.findViewById(R.id.title);
		}
		title.setTypeface(null, titleLine.isFirstLevel() ? Typeface.BOLD : Typeface.NORMAL);

	}


}
