/*
 * Supplies a RecyclerView item decoration that reserves a fixed gap below every item view;
 * createDecoration wraps the given pixel count in the nested decoration class, which returns it as
 * the bottom offset for each item.
 */
package com.fenroza.app;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class BottomSpacing {

	public static RecyclerView.ItemDecoration createDecoration( int bottomSpacing )
	{
		return new BottomSpacingDecoration( bottomSpacing );
	}

	static final class BottomSpacingDecoration extends RecyclerView.ItemDecoration
	{
		private final int bottomSpace;

		public BottomSpacingDecoration( int bottomSpace )
		{
			this.bottomSpace = bottomSpace;
		}

		@Override
		public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
		{
			// Only the bottom edge is written, so the left, top and right offsets stay as they
			// were passed in.
			outRect.bottom = bottomSpace;
		}
	}
}
