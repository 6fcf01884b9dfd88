/*
 * Builds GET request URLs for a set of server scripts and returns each raw response body as a
 * string. The constructor picks a language-specific base path from Constants.LANGUAGE, then setURL
 * derives every endpoint field from it, so the fields only hold usable values once construction is
 * complete. Each public method appends its query pairs to one of those fields and passes the
 * finished URL to executeDBProcess, which makes the blocking request. Several methods also add an
 * fbid pair from AMLFunctions.getFirebaseID() while Constants.currentUser is non-null. A failed
 * request yields an empty string rather than an exception, and callers parse the body themselves.
 */
package com.valtevik.siirler.Functions;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

public class DBFunctions {
	/**
	 * Base path shared by every endpoint below; the constructor sets it before setURL reads it.
	 */
	public String url_functions ;
	/**
	 * Endpoint prefixes filled by setURL. All but url_categories end in '?', so the methods append
	 * name=value pairs directly after them.
	 */
	public String url_getPoemFullInfo;
	public String  url_setLikeFav;
	public String url_search;
	public String url_dailyQuotes;
	public String url_favorites;
	public String url_categories;
	public String url_moviesByCategory;
	public String url_setRegid;
	public String url_updateToken;
	public String url_getNotificationState;
	public String url_set_notif_state;
	public String url_trending;
	public String url_quote_images;
	public String url_set_comment;
	public String url_get_comments;
	public String url_get_comment_count;
	public String url_get_random_quote;
	public String url_del_comment;
	public String url_get_authors;
	public String url_get_poems_by_author;
	public String url_purchase;
	public String url_get_updates;
	public String url_get_ads_frequency;
	public String url_sign_in;
	public String url_update_device_info;
	public String url_get_main_user_info;
	public String url_get_user_comment_count;
	public String url_user_comments;
	public String url_change_notif_lang;
	public String url_set_device_info;
	public String url_set_notif_time;

	// The server's address: the system property "siirler.server", else the address written here.
	public static final String SERVER = System.getProperty("siirler.server", "https://203.0.113.10");

	/**
	 * Any LANGUAGE other than "tr" falls back to the en path, so "de" gives SERVER +
	 * "/siirler/en/dbf/". setURL must run after url_functions is set; otherwise every endpoint
	 * would begin with the text "null".
	 */
	public DBFunctions() {
		if (Constants.LANGUAGE.equals("tr")) {
			url_functions = SERVER + "/siirler/tr/dbf/";
		} else {
			url_functions = SERVER + "/siirler/en/dbf/";
		}
		setURL();
	}

	// Performs a GET request and returns the response body, or an empty string on failure.
	private String executeDBProcess(String url_to_call) {
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		String result = "";
		try {
			// openConnection with no request method set issues a GET. getInputStream throws on
			// connection failures and on HTTP error statuses, and the catch below turns that into
			// the empty result.
			urlConnection = (HttpURLConnection) new URL(url_to_call).openConnection();
			is = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so each line is re-terminated with \n. A body
				// "a\r\nb" therefore comes back as "a\nb\n", and a non-empty body always ends with
				// a newline.
				sb.append(line + "\n");
			}
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		if(result == null){
			result = "";
		}

		return result;
	}

	private void setURL() {
		url_getPoemFullInfo = url_functions + "get_single_poem_info.php?";
		url_setLikeFav = url_functions + "set_like_fav.php?";
		url_search = url_functions + "search.php?";
		url_dailyQuotes = url_functions + "get_daily_quotes.php?";
		url_favorites = url_functions + "get_favorites.php?";
		url_categories = url_functions + "categories.php";
		url_moviesByCategory = url_functions + "get_movies_by_categoryID.php?";
		url_setRegid = url_functions + "set_google_regid.php?";
		url_updateToken = url_functions + "update_token.php?";
		url_getNotificationState = url_functions + "get_notif_state.php?";
		url_set_notif_state = url_functions + "set_notif_state.php?";
		url_trending = url_functions + "get_trending.php?";
		url_quote_images = url_functions + "get_image_list.php?";
		url_set_comment = url_functions + "set_comment.php?";
		url_get_comments = url_functions + "get_comments.php?";
		url_get_comment_count = url_functions + "get_comment_count.php?";
		url_get_random_quote = url_functions + "get_random_quote.php?";
		url_del_comment = url_functions + "delete_comment.php?";
		url_get_authors = url_functions + "get_authors.php?";
		url_get_poems_by_author = url_functions + "get_poems_by_authorid.php?";
		url_purchase = url_functions + "purchase.php?";
		url_get_updates = url_functions + "get_updates.php?";
		url_get_ads_frequency = url_functions + "get_ads_frequency.php?";
		url_sign_in = url_functions + "sign_in2.php?";
		url_update_device_info = url_functions + "update_device_info.php?";
		url_get_main_user_info = url_functions + "get_main_user_info.php?";
		url_get_user_comment_count = url_functions + "get_user_comment_count.php?";
		url_user_comments = url_functions + "get_user_comments.php?";
		url_change_notif_lang = url_functions + "change_notif_language.php?";
		url_set_device_info = url_functions + "set_device_info.php?";
		url_set_notif_time = url_functions + "set_notif_time.php?";
	}

	/**
	 * po_id and dev_id are appended without encoding, so they must already be URL-safe. The fbid
	 * pair is added only while Constants.currentUser is non-null.
	 */
	public String getPoemData(String po_id, String dev_id) {
		String url_to_call = this.url_getPoemFullInfo + "poemid=" + po_id + "&devid=" + dev_id;
		if (Constants.currentUser != null) {
			url_to_call = url_to_call + "&fbid=" + AMLFunctions.getFirebaseID();
		}
		return executeDBProcess(url_to_call);
	}

	public String setComment(String dev_id, String po_id, String comment, String author) {
		// Trims, then percent-encodes the comment so that spaces, & or = inside it cannot split
		// the query; " a&b " is sent as "a%26b". author is appended as given.
		comment = Uri.encode(comment.trim());
		String url_to_call = this.url_set_comment + "devid=" + dev_id + "&poemid=" + po_id + "&comment=" + comment + "&author=" + author;
		if (Constants.currentUser != null) {
			url_to_call = url_to_call + "&fbid=" + AMLFunctions.getFirebaseID();
		}
		return executeDBProcess(url_to_call);
	}

	public String setLikeFav(String dev_id, String like_fav, String obj_type, String obj_id) {
		String url_to_call = this.url_setLikeFav + "devid=" + dev_id + "&objtype=" + obj_type + "&objid=" + obj_id + "&liketype=" + like_fav;
		if (Constants.currentUser != null) {
			url_to_call = url_to_call + "&fbid=" + AMLFunctions.getFirebaseID();
		}
		return executeDBProcess(url_to_call);
	}

	public String deleteComment(String co_id) {
		String url_to_call = this.url_del_comment + "comid=" + co_id;
		return executeDBProcess(url_to_call);
	}

	public String getSearchResults(String search, int function, String dev_id, int from, int count) {
		// Trims, lower-cases, then encodes, so "  Rose Garden " is sent as "rose%20garden". The
		// int function goes out as the type pair.
		search = Uri.encode(search.trim().toLowerCase());
		String url_to_call = this.url_search + "searchtext=" + search + "&type=" + function + "&devid=" + dev_id + "&from=" + String.valueOf(from) + "&count=" + String.valueOf(count);
		return executeDBProcess(url_to_call);
	}

	/**
	 * The ints are written with String.valueOf, so from 20 and count 10 append
	 * "&from=20&count=10".
	 */
	public String getTrending(int from, int count, int trendingType, String dev_id, int poemType) {
		String url_to_call = this.url_trending + "devid=" + dev_id + "&type=" + String.valueOf(trendingType) + "&from=" + String.valueOf(from) + "&count=" + String.valueOf(count) + "&poemtype=" + String.valueOf(poemType);
		if (Constants.currentUser != null) {
			url_to_call = url_to_call + "&fbid=" + AMLFunctions.getFirebaseID();
		}
		return executeDBProcess(url_to_call);
	}

	public String getDailyQuotes(int from, int count, String dev_id) {
		String url_to_call = this.url_dailyQuotes + "from=" + String.valueOf(from) + "&count=" + String.valueOf(count) + "&devid=" + dev_id;
		if (Constants.currentUser != null) {
			url_to_call = url_to_call + "&fbid=" + AMLFunctions.getFirebaseID();
		}
		return executeDBProcess(url_to_call);
	}

	/**
	 * fb_id is always sent here, whether or not Constants.currentUser is set.
	 */
	public String updateDeviceInfo(String dev_id, String fb_id) {
		String url_to_call = this.url_update_device_info + "devid=" + dev_id + "&fbid=" + fb_id;
		return executeDBProcess(url_to_call);
	}

	/**
	 * nonfavs is sent under the name type, and no fbid is added even while a user is set.
	 */
	public String getRandomQuote(int from, int count, int nonfavs, String dev_id) {
		String url_to_call = this.url_get_random_quote + "devid=" + dev_id + "&type=" + String.valueOf(nonfavs) + "&from=" + String.valueOf(from) + "&count=" + String.valueOf(count);
		return executeDBProcess(url_to_call);
	}

	public String getAuthors(String dev_id) {
		String url_to_call = this.url_get_authors + "devid=" + dev_id;
		return executeDBProcess(url_to_call);
	}

	public String getPoemsByAuthor(String authorID, String dev_id) {
		String url_to_call = this.url_get_poems_by_author + "authorid=" + authorID + "&devid=" + dev_id;
		if (Constants.currentUser != null) {
			url_to_call = url_to_call + "&fbid=" + AMLFunctions.getFirebaseID();
		}
		return executeDBProcess(url_to_call);
	}

	public String sendRegistrationID(String regid) {
		String url_to_call = this.url_setRegid + "regid=" + regid;
		return executeDBProcess(url_to_call);
	}

	/**
	 * language is sent under the name status, the same name setNotificationState uses for its
	 * state.
	 */
	public String updateToken(String token, String language) {
		String url_to_call = this.url_updateToken + "deviceToken=" + token + "&status=" + language;
		return executeDBProcess(url_to_call);
	}

	public String getNotificationState(String device_id) {
		String url_to_call = this.url_getNotificationState + "devid=" + device_id;
		return executeDBProcess(url_to_call);
	}

	public String setNotificationState(String deviceID, String state) {
		String url_to_call = this.url_set_notif_state + "devid=" + deviceID + "&status=" + state;
		return executeDBProcess(url_to_call);
	}

	/**
	 * time is appended as given, so a value such as "08:30" goes out unencoded as
	 * notificationtime.
	 */
	public String setNotifTime(String deviceID, String time) {
		String url_to_call = this.url_set_notif_time + "devid=" + deviceID + "&notificationtime=" + time;
		return executeDBProcess(url_to_call);
	}

	public String changeNotifLanguage(String deviceID, String fbid) {
		String url_to_call = this.url_change_notif_lang + "devid=" + deviceID + "&fbid=" + fbid;
		return executeDBProcess(url_to_call);
	}

	public String getCommentCount(String poemID) {
		String url_to_call = this.url_get_comment_count + "poemid=" + poemID;
		return executeDBProcess(url_to_call);
	}

	public String purchase(String dev_id, String type) {
		String url_to_call = this.url_purchase + "devid=" + dev_id + "&type=" + type;
		return executeDBProcess(url_to_call);
	}

	/**
	 * Neither this call nor getCommentCount adds devid or fbid; the poem ID alone selects the
	 * comments.
	 */
	public String getComments(String poemID, int from, int count) {
		String url_to_call = this.url_get_comments + "poemid=" + poemID + "&from=" + String.valueOf(from) + "&count=" + String.valueOf(count);
		return executeDBProcess(url_to_call);
	}

	/**
	 * The Firebase ID comes from the caller and is sent as myfbid, rather than read from
	 * AMLFunctions.
	 */
	public String getFavorites(int from, int count, int poemType, String deviceID, String firebaseID) {
		String url_to_call = this.url_favorites + "devid=" + deviceID + "&myfbid=" + firebaseID + "&type=" + String.valueOf(poemType) + "&from=" + String.valueOf(from) + "&count=" + String.valueOf(count);
		return executeDBProcess(url_to_call);
	}

	public String getUpdates() {
		String url_to_call = this.url_get_updates + "os=0";
		return executeDBProcess(url_to_call);
	}

	public String getAdsFrequency() {
		// The only call that sends nothing after the '?' of its endpoint.
		String url_to_call = this.url_get_ads_frequency;
		return executeDBProcess(url_to_call);
	}

	public String setDeviceInfo(String dev_id, String token, String country, String fbid) {
		// The default zone ID, such as "America/New_York", is read on each call, so a zone change
		// on the device shows up in the next request.
		String timeZone = TimeZone.getDefault().getID();
		String url_to_call = this.url_set_device_info + "devid=" + dev_id + "&token=" + token + "&country=" + country + "&fbid=" + fbid + "&timezone=" + timeZone;
		return executeDBProcess(url_to_call);
	}

	public String signIn(String dev_id, String mail, String username, String picUrl, String from, String fbid) {
		// Turkish letters are left unencoded in the name, for the replacements below.
		String url_to_call = this.url_sign_in + "mail=" + Uri.encode(mail) + "&devid=" + dev_id + "&username=" + Uri.encode(username, "şŞçüıİöğÇÜÖĞ") + "&image=" + Uri.encode(picUrl) + "&fbid=" + fbid;
		// The replacements run over the whole URL, so those letters, left unencoded in username,
		// become plain ASCII: the name "Çağ" reaches the server as "Cag". mail and picUrl were
		// fully encoded first and contain none of them.
		return executeDBProcess(url_to_call.replace("ş", "s").replace("Ş", "S").
				replace("ç", "c").replace("ü", "u").replace("ı", "i").replace("İ", "I")
				.replace("ö", "o").replace("ğ", "g").replace("Ç", "C").replace("Ü", "U")
				.replace("Ö", "O").replace("Ğ", "G").trim());
	}

	/**
	 * The same Firebase ID is sent as firebaseid here but as fbid in the two calls below.
	 */
	public String getMainUserInfo(String firebaseID) {
		String url_to_call = this.url_get_main_user_info + "firebaseid=" + firebaseID;
		return executeDBProcess(url_to_call);
	}

	public String getUserCommentCount(String firebaseID) {
		String url_to_call = this.url_get_user_comment_count + "fbid=" + firebaseID;
		return executeDBProcess(url_to_call);
	}

	public String getUserComments(String firebaseID) {
		String url_to_call = this.url_user_comments + "fbid=" + firebaseID;
		return executeDBProcess(url_to_call);
	}

}
