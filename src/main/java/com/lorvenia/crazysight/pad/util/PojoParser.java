/*
 * Turns JSON server responses into model objects with Gson, and adds two helpers that read fields
 * straight from the JSON tree. Most typed parsers go through parseResultType, which first pulls
 * the "result" member out of the response with getResult and then parses only that part. The
 * parsers built on parseType, such as parseRegister, parseSubmit, parseStatus and the *Direct
 * variants, parse the whole string as it is. parseCities also indexes the parsed cities into four
 * maps the caller passes in, and parseAddress writes the decoded city and province into fields of
 * the CrazySightApplication instance. Each Gson call makes a new Gson, so no parser state is
 * shared between calls.
 */
package com.lorvenia.crazysight.pad.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvenia.crazysight.pad.CrazySightApplication;
import com.lorvenia.crazysight.pad.model.AppendInfo;
import com.lorvenia.crazysight.pad.model.AskList;
import com.lorvenia.crazysight.pad.model.Category;
import com.lorvenia.crazysight.pad.model.Cities;
import com.lorvenia.crazysight.pad.model.Comment;
import com.lorvenia.crazysight.pad.model.Config;
import com.lorvenia.crazysight.pad.model.FeedbackComment;
import com.lorvenia.crazysight.pad.model.FoodInfo;
import com.lorvenia.crazysight.pad.model.Hotel;
import com.lorvenia.crazysight.pad.model.HotelComment;
import com.lorvenia.crazysight.pad.model.HotelDetail;
import com.lorvenia.crazysight.pad.model.HotelOrder;
import com.lorvenia.crazysight.pad.model.HotelOrderDetail;
import com.lorvenia.crazysight.pad.model.HotelStatus;
import com.lorvenia.crazysight.pad.model.LocationInfo;
import com.lorvenia.crazysight.pad.model.Login;
import com.lorvenia.crazysight.pad.model.Message;
import com.lorvenia.crazysight.pad.model.MyConfig;
import com.lorvenia.crazysight.pad.model.Order;
import com.lorvenia.crazysight.pad.model.OrderDetail;
import com.lorvenia.crazysight.pad.model.Page;
import com.lorvenia.crazysight.pad.model.Promo;
import com.lorvenia.crazysight.pad.model.Province;
import com.lorvenia.crazysight.pad.model.Register;
import com.lorvenia.crazysight.pad.model.Restaurant;
import com.lorvenia.crazysight.pad.model.RestaurantDetail;
import com.lorvenia.crazysight.pad.model.RoomInfo;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.model.SightDetail;
import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.model.SightReview;
import com.lorvenia.crazysight.pad.model.Status;
import com.lorvenia.crazysight.pad.model.Submit;
import com.lorvenia.crazysight.pad.model.Topic;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PojoParser {
	/**
	 * The anonymous TypeToken subclass keeps the generic type List<Promo> at run time, so Gson
	 * builds Promo objects rather than maps. The parsers below use the same pattern, and a
	 * response that is not a JSON object gives null.
	 */
	public static List<Promo> parsePromo(String json) {
		return parseResultType(json, new TypeToken<List<Promo>>() {});
	}

	public static List<Sight> parseSights(String json) {
		return parseResultType(json, new TypeToken<List<Sight>>() {});
	}

	/**
	 * Parses exactly the same shape as parseSights; the two differ only in name.
	 */
	public static List<Sight> parseHotSights(String json) {
		return parseResultType(json, new TypeToken<List<Sight>>() {});
	}

	public static List<Order> parseOrders(String json) {
		return parseResultType(json, new TypeToken<List<Order>>() {});
	}

	public static List<HotelOrder> parseHotelOrders(String json) {
		return parseResultType(json, new TypeToken<List<HotelOrder>>() {});
	}

	public static MyConfig parseMyConfig(String json) {
		return parseResultType(json, new TypeToken<MyConfig>() {});
	}

	public static LocationInfo parseLocationInfo(String json) {
		return parseResultType(json, new TypeToken<LocationInfo>() {});
	}

	public static Login parseLogin(String json) {
		return parseResultType(json, new TypeToken<Login>() {});
	}

	/**
	 * Reads the whole response rather than its result member, so Register fields map to the
	 * top-level keys of the response.
	 */
	public static Register parseRegister(String json) {
		return parseType(json, new TypeToken<Register>() {});
	}

	public static OrderDetail parseOrderDetail(String json) {
		return parseResultType(json, new TypeToken<OrderDetail>() {});
	}

	public static HotelOrderDetail parseHotelOrderDetail(String json) {
		return parseResultType(json, new TypeToken<HotelOrderDetail>() {});
	}

	public static Submit parseSubmit(String json) {
		return parseType(json, new TypeToken<Submit>() {});
	}

	public static Status parseStatus(String json) {
		return parseType(json, new TypeToken<Status>() {});
	}

	public static AppendInfo parseAppendInfo(String json) {
		return parseType(json, new TypeToken<AppendInfo>() {});
	}

	public static HotelStatus parseHotelStatus(String json) {
		return parseType(json, new TypeToken<HotelStatus>() {});
	}

	/**
	 * The four maps are filled in place and never cleared, so entries from earlier calls stay.
	 * Each map is keyed by city name, so a duplicate name overwrites the earlier entry, and the
	 * last group processed wins in pinyinMap and lmap.
	 */
	public static List<Cities> parseCities(String json,
			Map<String, Long> hmap, Map<String, Long> cmap, Map<String,Character> pinyinMap, Map<String,Cities.City> lmap) {
		List<Cities> ret = parseResultType(json, new TypeToken<List<Cities>>() {});
		if (ret == null) return null;
		for (int i = 0; i < ret.size(); ++i) {
			Cities cs = ret.get(i);
			// Each group must have a non-null city_list and a non-empty begin_key, since charAt(0)
			// below reads its first character.
			for (Cities.City c: cs.city_list) {
				// The "hot" group goes to hmap and every letter group goes to cmap. A city listed
				// in both ends up in both maps. For example, a city with id 5 in the "hot" group
				// gives hmap name→5 and pinyinMap name→'h'.
				if (cs.begin_key.equals("hot")) {
					hmap.put(c.city_name, c.city_id);
				} else {
					cmap.put(c.city_name, c.city_id);
				}
				pinyinMap.put(c.city_name, cs.begin_key.charAt(0));
				lmap.put(c.city_name, c);
			}
		}
		return ret;
	}

	/**
	 * Parses the complete text into the type captured by typeToken. A null json gives null from
	 * Gson, while malformed text makes Gson throw JsonSyntaxException to the caller.
	 */
	public static <T> T parseType(String json, TypeToken<T> typeToken) {
		Gson gson = new Gson();
		return gson.fromJson(json, typeToken.getType());
	}

	/**
	 * 这是一种特殊的解析方式，抽取"result"中的部分进行json解析
	 *
	 * @param json
	 * @param typeToken
	 * @return
	 */
	public static <T> T parseResultType(String json, TypeToken<T> typeToken) {
		// Replaces json with only its result member. When getResult returns null because the text
		// is not a JSON object, Gson receives null and returns null.
		json = getResult(json);
		Gson gson = new Gson();
		return gson.fromJson(json, typeToken.getType());
	}

	public static SightDetail parseSightDetail(String json) {
		return parseResultType(json, new TypeToken<SightDetail>() {});
	}

	public static List<Province> parseProvinces(String json) {
		return parseResultType(json, new TypeToken<List<Province>>() {});
	}

	public static SightDetailTicket parseSightDetailTicket(String json) {
		return parseResultType(json, new TypeToken<SightDetailTicket>() {});
	}

	public static List<SightReview> parseSightReview(String json) {
		return parseResultType(json, new TypeToken<List<SightReview>>() {});
	}

	public static List<Restaurant> parseRestaurant(String json) {
		return parseResultType(json, new TypeToken<List<Restaurant>>() {});
	}

	public static RestaurantDetail parseRestaurantDetail(String json) {
		return parseResultType(json, new TypeToken<RestaurantDetail>() {});
	}

	public static RestaurantDetail parseRestaurantFavStatus(String json) {
		return parseResultType(json, new TypeToken<RestaurantDetail>() {});
	}

	public static List<Hotel> parseHotel(String json){
		return parseResultType(json, new TypeToken<List<Hotel>>(){});
	}

	public static HotelDetail parseHotelDetail(String json){
		return parseResultType(json, new TypeToken<HotelDetail>(){});
	}

	public static List<RoomInfo> parseRoomInfo(String json){
		return parseResultType(json, new TypeToken<List<RoomInfo>>(){});
	}

	public static List<HotelComment> parseHotelComments(String json) {
		return parseResultType(json, new TypeToken<List<HotelComment>>() {});
	}

	public static List<FoodInfo> parseFoodInfo(String json){
		return parseResultType(json, new TypeToken<List<FoodInfo>>(){});
	}

	public static List<Category> parseCategories(String json) {
		return parseResultType(json, new TypeToken<List<Category>>() {});
	}

	public static List<Topic> parseTopics(String json) {
		return parseResultType(json, new TypeToken<List<Topic>>() {});
	}

	public static List<AskList> parseAskLists(String json) {
		return parseResultType(json, new TypeToken<List<AskList>>() {});
	}

	public static AskList parseAskListsDirect(String json) {
		return parseType(json, new TypeToken<AskList>() {});
	}

	public static List<FeedbackComment> parseFeedbackComments(String json) {
		return parseResultType(json, new TypeToken<List<FeedbackComment>>() {});
	}

	public static Topic parseTopicDirect(String json) {
		return parseType(json, new TypeToken<Topic>() {});
	}

	public static List<Message> parseMessages(String json) {
		return parseResultType(json, new TypeToken<List<Message>>() {});
	}

	public static List<Comment> parseComments(String json) {
		return parseResultType(json, new TypeToken<List<Comment>>() {});
	}

	public static List<FeedbackComment> parseFeedbackCommentsDirect(String json) {
		return parseType(json, new TypeToken<List<FeedbackComment>>() {});
	}

	public static List<Comment> parseCommentsDirect(String json) {
		return parseType(json, new TypeToken<List<Comment>>() {});
	}

	public static Config parseConfig(String json) {
		return parseResultType(json, new TypeToken<Config>() {});
	}

	public static List<String> parseStringList(String json){
		return parseResultType(json, new TypeToken<List<String>>() {});
	}

	/**
	 * 从json的大消息结构提取出"result"内容
	 *
	 * @param json
	 * @return
	 */
	public static String getResult(String json) {
		String resultContent = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// optString returns "" for a missing key. For an object or array value it returns that
			// value serialized back to JSON text, which is what lets it be parsed again. For
			// example, {"code":0,"result":[{"id":1}]} yields the text [{"id":1}]. A string value
			// is returned raw, so a result sent as escaped JSON text is parsed as well.
			resultContent = jsonObject.optString("result");
		} catch (JSONException e) {
		}
		return resultContent;
	}

	/**
	 * 提取page。json为空时返回null。
	 *
	 * @param json
	 * @return
	 */
	public static Page extractPage(String json) {
		// Unlike parseResultType, this parses the whole string into a Page. Null or empty input
		// skips Gson and returns null.
		Page page = null;
		if (!TextUtils.isEmpty(json)) {
			Gson gson = new Gson();
			page = gson.fromJson(json, new TypeToken<Page>(){}.getType());
		}
		return page;
	}

	/**
	 * 解析地址json串，取出city和province字段并保存到Application中
	 */
	public static void parseAddress(Context context, String response) {
		System.out.println("----------------------------------citypares adrees");
		// Both start empty, so a parse failure before they are assigned stores empty strings in
		// the application instead of keeping older values.
		String city = "";
		String province = "";
		if (response == null) {
			city = "";
		}
		try {
			JSONObject jsonobj = new JSONObject(response);
			// Walks result → addressComponent. If either object is absent, optJSONObject returns
			// null and the following call throws, which the catch below absorbs.
			JSONObject result = jsonobj.optJSONObject("result");
			JSONObject addressComponent = result
					.optJSONObject("addressComponent");
			city = addressComponent.optString("city");
			province = addressComponent.optString("province");
			if (city != null) {
				// Removes the first 市 character, so "杭州市" becomes "杭州".
				city = city.replaceFirst("市", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Kept in a separate try so the values are stored even after a parse failure. The cast
		// needs getApplicationContext to return a CrazySightApplication, and any exception from it
		// is only printed.
		try {
			((CrazySightApplication) context.getApplicationContext()).mMyCity = city;
			((CrazySightApplication) context.getApplicationContext()).mMyProvince = province;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
