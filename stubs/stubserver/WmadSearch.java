// Stand-in for the app server's map search (the server is not available; StubServer routes
// POST /agiledroid/a/d/wmad_search.html here). Answers the points of the data file
// stubs/stubserver/wmad_points.json (read from the working directory, else the class path)
// lying inside the posted box and, when one is posted, of the posted orgtype. The box comes as
// lx/ly and rx/ry, two opposite corners (longitude x, latitude y) in either order; without a
// complete box nothing is found.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WmadSearch {
	static final String DATA_FILE = "stubs/stubserver/wmad_points.json";

	private WmadSearch() {
	}

	public static String search(Map<String, String> form) {
		List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		double[] box = box(form);
		String orgtype = form.get("orgtype");
		boolean anyType = orgtype == null || orgtype.trim().isEmpty() || "undefined".equals(orgtype);
		if (box != null) {
			for (Map<String, String> p : load()) {
				double lng, lat;
				try {
					lng = Double.parseDouble(p.get("gpsx"));
					lat = Double.parseDouble(p.get("gpsy"));
				} catch (RuntimeException e) {
					continue;
				}
				if (lng < box[0] || lng > box[1] || lat < box[2] || lat > box[3]) {
					continue;
				}
				if (!anyType && !orgtype.equals(p.get("orgtype"))) {
					continue;
				}
				Map<String, String> hit = new LinkedHashMap<String, String>();
				hit.put("gpsx", p.get("gpsx"));
				hit.put("gpsy", p.get("gpsy"));
				hit.put("simpleInfo", p.get("simpleInfo"));
				hit.put("acb210", p.get("acb210"));
				hits.add(hit);
			}
		}
		return new Gson().toJson(hits);
	}

	/** {minLng, maxLng, minLat, maxLat}, or null without a complete numeric box */
	private static double[] box(Map<String, String> form) {
		try {
			double lx = Double.parseDouble(form.get("lx"));
			double ly = Double.parseDouble(form.get("ly"));
			double rx = Double.parseDouble(form.get("rx"));
			double ry = Double.parseDouble(form.get("ry"));
			return new double[] { Math.min(lx, rx), Math.max(lx, rx), Math.min(ly, ry), Math.max(ly, ry) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static List<Map<String, String>> load() {
		try {
			File file = new File(DATA_FILE);
			InputStream in = file.isFile() ? Files.newInputStream(file.toPath())
					: WmadSearch.class.getResourceAsStream("/stubserver/wmad_points.json");
			if (in == null) {
				return new ArrayList<Map<String, String>>();
			}
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				return new Gson().fromJson(reader, new TypeToken<List<Map<String, String>>>() { }.getType());
			}
		} catch (IOException e) {
			return new ArrayList<Map<String, String>>();
		}
	}
}
