/*
 * Keeps HTTP cookies in a map and mirrors every change into GeneralSettings. Each cookie is stored
 * as Gson JSON of a SerializableCookie under its own key, and a comma-joined list of keys is kept
 * alongside. The constructor reloads that list, decodes each entry and drops expired ones. Public
 * mutators are synchronized and update the map and storage together.
 */
package com.lorsatec.android.restapi;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixlevan.android.encryption.GeneralSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;

@SuppressWarnings("unused")
public class PersistentCookieStore implements CookieStore {
	private static final String TAG = "PersistentCookieStore";

	/**
	 * Keyed by getCookieName, which is name plus domain; for example, "sid" and ".host" become
	 * "sid.host".
	 */
	private final HashMap<String, Cookie> cookies;
	private final Comparator<Cookie> cookieComparator;
	private final Gson gson;
	private final GeneralSettings generalSettings;

	public PersistentCookieStore() {
		cookies = new HashMap<String, Cookie>();
		cookieComparator = new CookieIdentityComparator();
		gson = new Gson();
		generalSettings = GeneralSettings.getInstance();

		// Load any previously stored cookies into the store
		loadCookiesFromStorage();
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie != null) {
			// Remove the cookie if it already exists
			for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
				String name = entry.getKey();
				if (cookieComparator.compare(cookie, entry.getValue()) == 0) {
					removeCookieFromStorage(name);
					cookies.remove(name);
					break;
				}
			}

			// Then, if the cookie hasn't been expired, add it
			if (!cookie.isExpired(new Date())) {
				final String name = getCookieName(cookie);
				cookies.put(name, cookie);
				addCookieToStorage(cookie);
			}
		}
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		// Returns a copy, so callers cannot change the internal map.
		return new ArrayList<>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		if (date != null) {
			Iterator<Map.Entry<String, Cookie>> iterator = cookies.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Cookie> entry = iterator.next();
				final String name = entry.getKey();
				if (entry.getValue().isExpired(date)) {
					// Removal goes through the iterator, the only way to delete from the entry set
					// while iterating over it.
					iterator.remove();
					removeCookieFromStorage(name);
					removed = true;
				}
			}
		}

		return removed;
	}

	@Override
	public synchronized void clear() {
		// clearStorage iterates the current keys, so it must run before cookies.clear() empties
		// them.
		clearStorage();
		cookies.clear();
	}

	@Override
	public String toString() {
		return cookies.toString();
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private void loadCookiesFromStorage() {
		String cookieNames = generalSettings.getRcmCookieNames();
		if (!TextUtils.isEmpty(cookieNames)) {
			for (String name : TextUtils.split(cookieNames, ",")) {
				String encodedCookie = generalSettings.getRcmCookie(name);
				if (!TextUtils.isEmpty(encodedCookie)) {
					SerializableCookie cookie = gson.fromJson(encodedCookie, SerializableCookie.class);
					Cookie decodedCookie = cookie.toCookie();
					// Entries that fail to convert into a cookie are skipped rather than stored.
					if (decodedCookie != null) {
						cookies.put(name, decodedCookie);
					}
				}
			}

			// Cookies that expired while stored are purged on load, and their saved values are
			// deleted too.
			clearExpired(new Date());
		}
	}

	private void addCookieToStorage(Cookie cookie) {
		// The key list is rewritten from the whole map on each add, after the put, so it includes
		// the new cookie.
		generalSettings.setRcmCookieNames(TextUtils.join(",", cookies.keySet()));
		generalSettings.setRcmCookie(getCookieName(cookie), gson.toJson(new SerializableCookie(cookie)));
	}

	private void removeCookieFromStorage(String name) {
		generalSettings.removeRcmCookie(name);
	}

	private void clearStorage() {
		for (String name : cookies.keySet()) {
			generalSettings.removeRcmCookie(name);
		}
		generalSettings.setRcmCookieNames("");
	}

	private String getCookieName(Cookie cookie) {
		return cookie.getName() + cookie.getDomain();
	}
}
