package com.lornero.vlearner.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the settings screen, declared by class name in activity_set.
 */
public class CornerListView extends ListView {
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
