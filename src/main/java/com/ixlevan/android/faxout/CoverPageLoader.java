/*
 * Builds the CoverPageTable of selectable cover pages from array resources and remembers a default
 * page per mailbox. selectPages picks a page list and a default entry from the locale and the REST
 * server version, readPages turns the chosen list into int rows of page id, name resource and
 * preview resource, and load wraps them with the default's position in a SizedGrid. The saved
 * default is a page id plus a locale string in shared preferences named after the current mailbox,
 * and getDefaultCoverPageIndex turns it back into a row of a given table.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.Pair;

import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.ixlevan.android.DisplayConfig;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.AppVersion;

import java.util.Locale;

public class CoverPageLoader {
        
    public static CoverPageTable load(Context context) {    
    	// Uses the locale of LocaleManager's current language.
    	return load(context, LocaleManager.getInstance().getCurrentLanguage().getLocale());
    }
    
    public static CoverPageTable load(Context context, Locale locale) {  
       	// first holds the rows, second the default's position, or -1 when the default array is not
       	// in the list.
       	Pair<int[][], Integer> res = selectPages(context, locale);
    	return new SizedGrid(res.first, res.second);
    } 
    
	private static Pair<int[][], Integer> selectPages(Context context, Locale locale) {
		// Fixed variant; the other cases are not reached
		int version = 1;
		// Servers older than VERSION_8_1 get the base list for Locale.US and the none list for
		// every other locale; newer servers get a per-locale foreign list, and locales without a
		// match fall back to the base list.
		AppVersion serverVersion = AppVersion.parse(RcmProviderHelper.getRestServerVersion(context));

		Pair<int[][], Integer> res;
		switch(version){
		case 1:
			// A null locale skips the server check and gets the base list with the US contempo
			// page as default.
			if (locale == null){
				res = readPages(context, R.array.fax_cover_pages_for_base, R.array.fax_cover_page_us_contempo);
			} else if (serverVersion.compareParts(DisplayConfig.VERSION_8_1) < 0) {
				if (Locale.US.equals(locale))
					res = readPages(context, R.array.fax_cover_pages_for_base, R.array.fax_cover_page_us_contempo);
				else
					res = readPages(context, R.array.fax_cover_pages_contains_none, R.array.fax_cover_page_none);	
			} else if(Locale.FRANCE.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_france_french);
			else if (Locale.CANADA_FRENCH.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_canada_french);
			else if(Locale.UK.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_britain_english);
			else if (Locale.GERMANY.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_germany);
			else if (LocaleManager.SPAIN_SPANISH.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_spanish_spanish);
			else if (LocaleManager.LATIN_AMERICA_SPANISH.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_spanish_latam);
			else if (LocaleManager.ITALIAN.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_italian);
			else if (LocaleManager.AUSTRALIA_ENGLISH.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_australia_english);
			else if (LocaleManager.BRAZIL_PORTUGUESE.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_brazilian_portuguese);
			else if (LocaleManager.JAPANESE.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_japanese);
			else if (LocaleManager.SIMPLIFIED_CHINESE.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_simplified_chinese);
			else if (LocaleManager.TRADITIONAL_CHINESE_TAIWAN.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_traditional_chinese_tw);
			else if (LocaleManager.TRADITIONAL_CHINESE_HONG_KONG.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_rc_foreign, R.array.fax_cover_page_traditional_chinese_hk);
			else
				res = readPages(context, R.array.fax_cover_pages_for_base, R.array.fax_cover_page_us_contempo);
			break;
		case 3:
			res = readPages(context, R.array.fax_cover_pages_for_base, R.array.fax_cover_page_us_contempo);
			break;
		case 4:
			if (Locale.CANADA_FRENCH.equals(locale))
				res = readPages(context, R.array.fax_cover_pages_for_base, R.array.fax_cover_page_canada_french);
			else
				res = readPages(context, R.array.fax_cover_pages_for_base, R.array.fax_cover_page_american_english);
			break;
		case 5:
			if (serverVersion.compareParts(DisplayConfig.VERSION_8_1) < 0)
				res = readPages(context, R.array.fax_cover_pages_contains_none, R.array.fax_cover_page_none);		
			else
				res = readPages(context, R.array.fax_cover_pages_for_base, R.array.fax_cover_page_britain_english);
			break;
			
		default:
			res = readPages(context, R.array.fax_cover_pages_for_base, R.array.fax_cover_page_us_contempo);
			break;
		}

		return res;
	}

	/**
	 * Each item of the commonPagesId array is itself a typed array holding an int page id, a name
	 * string resource and a preview drawable resource, at the CoverPageTable column positions;
	 * missing items come back as -1.
	 */
	private static Pair<int[][], Integer> readPages(Context context, int commonPagesId, int defaultId) {
		TypedArray commonPages = context.getResources().obtainTypedArray(commonPagesId);
		int[][] pageRes = new int[commonPages.length()][];
		int defaultPos = -1;
		
		for (int i = 0; i < commonPages.length(); i++) {
			TypedArray page = context.getResources().obtainTypedArray(commonPages.getResourceId(i, -1));
			
			pageRes[i] = new int[3];
			pageRes[i][CoverPageTable.POS_ID] = page.getInt(CoverPageTable.POS_ID, -1);
			pageRes[i][CoverPageTable.POS_NAME] = page.getResourceId(CoverPageTable.POS_NAME, -1);
			pageRes[i][CoverPageTable.POS_PREVIEW] = page.getResourceId(CoverPageTable.POS_PREVIEW, -1);
			
			// The default is found by comparing each item's resource id with defaultId, so
			// defaultId must name one of the arrays in the list; example: if the US contempo array
			// is item 2, defaultPos becomes 2.
			if (defaultId == commonPages.getResourceId(i, -1)) 
				defaultPos = i;

			// Each TypedArray is recycled once read: the inner one on every pass, the outer one
			// after the loop.
			page.recycle();
		}
		commonPages.recycle();
		
		return new Pair<int[][], Integer>(pageRes, defaultPos);		
	}
	
	
	// ---------------------------------------------------------------------- 
	// default cover page memory
	// ---------------------------------------------------------------------- 	
	public static final String SHARED_PREF_COVER_PAGE_PREFIX = "user_pref_cover_page_";
	private static final String DEFAULT_FAX_COVER_PAGE_LANG = "default_fax_cover_page_lang";
	private static final String DEFAULT_FAX_COVER_PAGE_ID = "default_fax_cover_page_id";	
	
	/**
	 * Stores a page id, not a row, with a language string; getDefaultCoverPageIndex honours it
	 * only while that string equals the current locale's toString. commit writes synchronously.
	 */
	public static void saveDefaultCoverPage(Context context, String lang, int pageId){
		// The preferences file name appends the current mailbox id to
		// SHARED_PREF_COVER_PAGE_PREFIX, so each mailbox keeps its own default.
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREF_COVER_PAGE_PREFIX + UserSettings.getInstanceFor(context).getCurrentMailboxId(),
				Context.MODE_PRIVATE);
		
		prefs.edit()
			.putString(DEFAULT_FAX_COVER_PAGE_LANG, lang)
			.putInt(DEFAULT_FAX_COVER_PAGE_ID, pageId)
			.commit();
	}

	public static int getDefaultCoverPageIndex(Context context, CoverPageTable coverPageTable, ExemptActivity exemptActivity) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREF_COVER_PAGE_PREFIX + UserSettings.getInstanceFor(context).getCurrentMailboxId(),
				Context.MODE_PRIVATE);		

		String prevLang = prefs.getString(DEFAULT_FAX_COVER_PAGE_LANG, null);
		int prevPageId = prefs.getInt(DEFAULT_FAX_COVER_PAGE_ID, -1);
		
		int coverPageIndex;
		// Example: saved lang en_US with page id 5 and a current locale of en_US gives the row
		// holding id 5, or the default row when the table no longer has that id.
		if (prevLang != null && prevLang.equals(exemptActivity.getLocale().toString()) && prevPageId != -1){
			coverPageIndex = coverPageTable.getRowByPageId(prevPageId);
		} else {
			// No coverpage language set or its not the current language, set it as default
			coverPageIndex = coverPageTable.getDefaultRow();
			// A saved language that differs is removed, since putString with null removes the key;
			// the page id stays stored but is ignored until a new language is saved.
			if (prevLang != null && !prevLang.equals(exemptActivity.getLocale().toString()))
				prefs.edit().putString(DEFAULT_FAX_COVER_PAGE_LANG, null).commit();
		}
		
		return coverPageIndex;
	}

	
	/**
	 * Upper bound in chars on the note, enforced by CoverPageActivity.validateNote.
	 */
	public static final int NOTE_MAX_LENGTH = 1024;

	/**
	 * A page id, not a row, tested by CoverPageTable.isNoCoverPage.
	 */
	public static final int NO_COVER_PAGE_ID = 0;
	
}
