/*
 * Stand-in for the geocoding web service (GET /maps/api/geocode/json): a small gazetteer of world
 * cities and Tokyo/Osaka districts. ?address= finds the places whose English or Japanese name holds
 * every word, least specific first; ?latlng= finds the places whose viewport holds the point, most
 * specific first. The answer's formatted_address is in Japanese when language=ja.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers geocoding queries from a fixed in-memory list: the static block turns each row into a
 * Place whose half-viewport in latitude is size/2 km over 111.32 km per degree, widened in
 * longitude by 1/cos(latitude), and answer filters, orders and renders that list as JSON.
 */
final class Geocoder {
	/** English name | Japanese name | latitude | longitude | viewport size in km. */
	private static final String PLACES = """
			Tokyo, Japan|日本、東京都|35.6895|139.6917|80
			Shibuya, Tokyo, Japan|日本、東京都渋谷区|35.6640|139.6982|5
			Shinjuku, Tokyo, Japan|日本、東京都新宿区|35.6938|139.7034|5
			Ginza, Chuo, Tokyo, Japan|日本、東京都中央区銀座|35.6717|139.7650|2
			Akihabara, Taito, Tokyo, Japan|日本、東京都台東区秋葉原|35.6984|139.7731|1.5
			Asakusa, Taito, Tokyo, Japan|日本、東京都台東区浅草|35.7148|139.7967|2
			Roppongi, Minato, Tokyo, Japan|日本、東京都港区六本木|35.6628|139.7314|2
			Ikebukuro, Toshima, Tokyo, Japan|日本、東京都豊島区池袋|35.7295|139.7109|3
			Osaka, Japan|日本、大阪府大阪市|34.6937|135.5023|25
			Umeda, Kita, Osaka, Japan|日本、大阪府大阪市北区梅田|34.7025|135.4959|2
			Namba, Chuo, Osaka, Japan|日本、大阪府大阪市中央区難波|34.6659|135.5013|2
			Shinsaibashi, Chuo, Osaka, Japan|日本、大阪府大阪市中央区心斎橋筋|34.6745|135.5012|1.5
			Tennoji, Osaka, Japan|日本、大阪府大阪市天王寺区|34.6470|135.5136|3
			Kyoto, Japan|日本、京都府京都市|35.0116|135.7681|25
			Yokohama, Kanagawa, Japan|日本、神奈川県横浜市|35.4437|139.6380|30
			Nagoya, Aichi, Japan|日本、愛知県名古屋市|35.1815|136.9066|25
			Sapporo, Hokkaido, Japan|日本、北海道札幌市|43.0618|141.3545|30
			Fukuoka, Japan|日本、福岡県福岡市|33.5904|130.4017|25
			Kobe, Hyogo, Japan|日本、兵庫県神戸市|34.6901|135.1955|25
			Sendai, Miyagi, Japan|日本、宮城県仙台市|38.2682|140.8694|30
			Hiroshima, Japan|日本、広島県広島市|34.3853|132.4553|25
			Naha, Okinawa, Japan|日本、沖縄県那覇市|26.2124|127.6809|10
			Seoul, South Korea|大韓民国 ソウル特別市|37.5665|126.9780|40
			Busan, South Korea|大韓民国 釜山広域市|35.1796|129.0756|30
			Beijing, China|中国 北京市|39.9042|116.4074|60
			Shanghai, China|中国 上海市|31.2304|121.4737|60
			Hong Kong|香港|22.3193|114.1694|50
			Taipei, Taiwan|台湾 台北市|25.0330|121.5654|25
			Bangkok, Thailand|タイ バンコク|13.7563|100.5018|50
			Singapore|シンガポール|1.3521|103.8198|45
			Manila, Philippines|フィリピン マニラ|14.5995|120.9842|15
			Jakarta, Indonesia|インドネシア ジャカルタ|-6.2088|106.8456|40
			New Delhi, Delhi, India|インド デリー ニューデリー|28.6139|77.2090|40
			Mumbai, Maharashtra, India|インド ムンバイ|19.0760|72.8777|40
			Dubai, United Arab Emirates|アラブ首長国連邦 ドバイ|25.2048|55.2708|50
			Istanbul, Turkey|トルコ イスタンブール|41.0082|28.9784|60
			Moscow, Russia|ロシア モスクワ|55.7558|37.6173|50
			Cairo, Egypt|エジプト カイロ|30.0444|31.2357|40
			Nairobi, Kenya|ケニア ナイロビ|-1.2921|36.8219|30
			Cape Town, South Africa|南アフリカ ケープタウン|-33.9249|18.4241|40
			London, UK|イギリス ロンドン|51.5074|-0.1278|50
			Paris, France|フランス パリ|48.8566|2.3522|20
			Berlin, Germany|ドイツ ベルリン|52.5200|13.4050|40
			Rome, Italy|イタリア ローマ|41.9028|12.4964|40
			Madrid, Spain|スペイン マドリード|40.4168|-3.7038|35
			Amsterdam, Netherlands|オランダ アムステルダム|52.3676|4.9041|25
			New York, NY, USA|アメリカ合衆国 ニューヨーク州 ニューヨーク|40.7128|-74.0060|50
			Los Angeles, CA, USA|アメリカ合衆国 カリフォルニア州 ロサンゼルス|34.0522|-118.2437|70
			San Francisco, CA, USA|アメリカ合衆国 カリフォルニア州 サンフランシスコ|37.7749|-122.4194|15
			Chicago, IL, USA|アメリカ合衆国 イリノイ州 シカゴ|41.8781|-87.6298|40
			Honolulu, HI, USA|アメリカ合衆国 ハワイ州 ホノルル|21.3069|-157.8583|25
			Toronto, ON, Canada|カナダ オンタリオ州 トロント|43.6532|-79.3832|40
			Mexico City, Mexico|メキシコ メキシコシティ|19.4326|-99.1332|50
			São Paulo, Brazil|ブラジル サンパウロ|-23.5505|-46.6333|60
			Buenos Aires, Argentina|アルゼンチン ブエノスアイレス|-34.6037|-58.3816|30
			Sydney NSW, Australia|オーストラリア ニューサウスウェールズ州 シドニー|-33.8688|151.2093|70
			Melbourne VIC, Australia|オーストラリア ビクトリア州 メルボルン|-37.8136|144.9631|60
			Auckland, New Zealand|ニュージーランド オークランド|-36.8485|174.7633|40
			""";

	private record Place(String en, String ja, double lat, double lng, double dLat, double dLng) {
	}

	private static final List<Place> GAZETTEER = new ArrayList<>();
	static {
		for (String line : PLACES.split("\n")) {
			String[] f = line.split("\\|");
			double lat = Double.parseDouble(f[2]), half = Double.parseDouble(f[4]) / 2 / 111.32;
			GAZETTEER.add(new Place(f[0], f[1], lat, Double.parseDouble(f[3]), half,
					half / Math.cos(Math.toRadians(lat))));
		}
	}

	private Geocoder() {
	}

	/** The answer to the query parameters address or latlng (lat,lng), and language. */
	static JSONObject answer(Map<String, String> p) throws JSONException {
		// No key parameter is read here, whereas Google's Geocoding API refuses requests without a
		// valid key with REQUEST_DENIED.
		List<Place> found = new ArrayList<>();
		if (p.get("address") != null) {
			String[] words = p.get("address").toLowerCase(Locale.ROOT).split("[\\s,、　]+");
			for (Place place : GAZETTEER) {
				String names = (place.en + "\n" + place.ja).toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String w : words) {
					all &= names.contains(w);
				}
				if (all) {
					found.add(place);
				}
			}
			found.sort(Comparator.comparingInt(place -> place.en.length()));
		} else if (p.get("latlng") != null) {
			String[] ll = p.get("latlng").split(",");
			double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
			for (Place place : GAZETTEER) {
				if (Math.abs(lat - place.lat) <= place.dLat && Math.abs(lng - place.lng) <= place.dLng) {
					found.add(place);
				}
			}
			found.sort(Comparator.comparingDouble(place -> place.dLat));
		} else {
			return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
		}
		JSONArray results = new JSONArray();
		for (Place place : found) {
			JSONObject viewport = new JSONObject()
					.put("northeast", point(place.lat + place.dLat, place.lng + place.dLng))
					.put("southwest", point(place.lat - place.dLat, place.lng - place.dLng));
			// Each result carries only formatted_address and geometry, whereas the real API also
			// returns address_components, place_id and types.
			results.put(new JSONObject()
					.put("formatted_address", "ja".equals(p.get("language")) ? place.ja : place.en)
					.put("geometry", new JSONObject().put("location", point(place.lat, place.lng))
							.put("viewport", viewport)));
		}
		return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
	}

	private static JSONObject point(double lat, double lng) throws JSONException {
		return new JSONObject().put("lat", lat).put("lng", lng);
	}
}
