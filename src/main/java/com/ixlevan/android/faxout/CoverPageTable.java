/*
 * Holds cover pages as rows of ints and answers lookups by row or by page id. Subclasses decide
 * only the default row, which every page-id lookup that finds no match falls back to. Row
 * arguments are not range-checked, so callers keep them between 0 and getRowCount minus one.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class CoverPageTable {
	// Columns of each row
	static final int POS_ID = 0;
	static final int POS_NAME = 1;
	static final int POS_PREVIEW = 2;

	// Rows: 0-pageId, 1-titleResId, 2-previewResId
	private int[][] table;
	

	CoverPageTable(int[][] array){
		this.table = array;
	}

	/**
	 * Row used when no other cover page is chosen.
	 */
	public abstract int getDefaultRow();
	
	public int getRowCount(){
		return table.length;
	}
	
	// Return cover page id in the indexed row
	public int getPageId(int row){
		return table[row][POS_ID];
	}

	public int getRowByPageId(int pageId){
		for (int i = 0; i < table.length; i++)
			if (table[i][POS_ID] == pageId)
				return i;
		
		return getDefaultRow();
	}	
	
	public boolean containsPageId(int pageId){
		boolean ok = false;
		for (int i = 0; i < table.length; i++)
			if (table[i][POS_ID] == pageId){
				ok = true;
				break;
			}
		
		return ok;
	}	
	
	public String getName(Context context, int row){
		return context.getResources().getString(table[row][POS_NAME]);
	}	
	
	public String getNameByPageId(Context context, int pageId){
		int row = getRowByPageId(pageId);
		return context.getResources().getString(table[row][POS_NAME]);
	}	

	public Drawable getPreview(Context context, int row){
		int resId = table[row][POS_PREVIEW];
		// Ids of 0 or below, such as the -1 readPages stores for a missing item, yield null
		// instead of a resource lookup.
		return resId > 0 ? context.getResources().getDrawable(resId) : null;
	}
	
	public static boolean isNoCoverPage(int pageId){
		return pageId == CoverPageLoader.NO_COVER_PAGE_ID;
	}

}
