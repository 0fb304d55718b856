/*
 * Reads a flare description from an asset directory and builds drawable flare objects from it.
 * load parses flareinfo.xml with the DOM parser, then uses the root element's type attribute to
 * pick a line group with an optional head flare or a plain flare list. Any other type, or any
 * parse or number error, yields null. Both parse methods read the same per-flare children and
 * share a cache keyed by image path, so an image named by several flares is decoded once per load.
 */
package com.soltara.editimage.customview.flares;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.media.BitmapLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlareLoader {
	private static final String IMAGE_TAG = "image";
	private Context context;
	private String assetDir;
	/**
	 * Replaced with a new map on each load, so bitmaps from another asset directory are not
	 * reused.
	 */
	private Map<String, Bitmap> bitmapCache;

	/**
	 * Walks every flare element under the root in document order. Only type shapeflare is added;
	 * other flares are skipped, though their image is still cached.
	 */
	private FlareList parseDiscrete(Element config) {
		FlareList flareList = new FlareList();
		NodeList list = config.getElementsByTagName("flare");
		for (int i = 0; i < list.getLength(); i++) {
			Element flareNode = (Element) list.item(i);
			RectF location = new RectF();
			Bitmap img = null;
			int alpha, rotate;
			// These are the defaults when alpha or rotate is absent. A repeated child overwrites
			// the earlier value.
			alpha = 255;
			rotate = 0;
			NodeList elements = flareNode.getChildNodes();
			for (int j = 0; j < elements.getLength(); j++) {
				Node node = elements.item(j);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element el = ((Element) node);
					if ("location".equals(el.getNodeName())) {
						// Location is left,top,right,bottom, so "10,20,110,70" gives a 100 by 50
						// rectangle. Fewer than four fields, a non-number or an empty element
						// throws, and load's catch then returns null.
						String[] fields = el.getFirstChild().getNodeValue().split(",");
						location.left = Float.valueOf(fields[0]);
						location.top = Float.valueOf(fields[1]);
						location.right = Float.valueOf(fields[2]);
						location.bottom = Float.valueOf(fields[3]);
					} else if (IMAGE_TAG.equals(el.getNodeName())) {
						String imgPath = el.getFirstChild().getNodeValue();
						img = bitmapCache.get(imgPath);
						// A recycled bitmap can no longer be drawn, so it is decoded again and
						// replaces the cache entry.
						if (img == null || img.isRecycled()) {
							img = BitmapLoader.loadBitmap(context.getResources(), assetDir + imgPath);
							bitmapCache.put(imgPath, img);
						}
					} else if ("rotate".equals(el.getNodeName())) {
						rotate = Integer.valueOf(el.getFirstChild().getNodeValue());
					} else if ("alpha".equals(el.getNodeName())) {
						alpha = Integer.valueOf(el.getFirstChild().getNodeValue());
					}
				}
			}
			String type = flareNode.getAttribute("type");
			if (type.equals("shapeflare")) {
				ShapeFlare flare = new ShapeFlare(location, rotate, alpha);
				flare.setBitmap(img);
				flareList.addFlare(flare);
			}
		}
		return flareList;
	}

	/**
	 * Uses the same child parsing as parseDiscrete. A headflare becomes the head, and the last one
	 * wins if there are several; shapeflares join the group.
	 */
	private LineFlareGroup parseLine(Element config) {
		LineFlareGroup flareGroup = new LineFlareGroup();
		NodeList list = config.getElementsByTagName("flare");
		for (int i = 0; i < list.getLength(); i++) {
			Element flareNode = (Element) list.item(i);
			RectF location = new RectF();
			Bitmap img = null;
			int alpha, rotate;
			alpha = 255;
			rotate = 0;
			NodeList elements = flareNode.getChildNodes();
			for (int j = 0; j < elements.getLength(); j++) {
				Node node = elements.item(j);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element el = ((Element) node);
					if ("location".equals(el.getNodeName())) {
						String[] fields = el.getFirstChild().getNodeValue().split(",");
						location.left = Float.valueOf(fields[0]);
						location.top = Float.valueOf(fields[1]);
						location.right = Float.valueOf(fields[2]);
						location.bottom = Float.valueOf(fields[3]);
					} else if (IMAGE_TAG.equals(el.getNodeName())) {
						String imgPath = el.getFirstChild().getNodeValue();
						img = bitmapCache.get(imgPath);
						if (img == null || img.isRecycled()) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							// Requests decoding at half width and height, a quarter of the pixels,
							// so a 400 by 400 image becomes 200 by 200.
							options.inSampleSize = 2;
							img = BitmapLoader.loadBitmapWithOptions(context.getResources(),  assetDir + imgPath, options);
							bitmapCache.put(imgPath, img);
						}
					} else if ("rotate".equals(el.getNodeName())) {
						rotate = Integer.valueOf(el.getFirstChild().getNodeValue());
					} else if ("alpha".equals(el.getNodeName())) {
						alpha = Integer.valueOf(el.getFirstChild().getNodeValue());
					}
				}
			}
			String type = flareNode.getAttribute("type");
			if (type.equals("headflare")) {
				HeadFlare flare = new HeadFlare(location, rotate, alpha);
				flare.setBitmap(img);
				flareGroup.setHeadFlare(flare);
			} else if (type.equals("shapeflare")) {
				ShapeFlare flare = new ShapeFlare(location, rotate, alpha);
				flare.setBitmap(img);
				flareGroup.addFlare(flare);
			}
		}
		return flareGroup;
	}

	public FlareBase load(Context context, String assetDir) {
		this.context = context;
		this.assetDir = assetDir;
		if (bitmapCache != null) {
			bitmapCache.clear();
		}
		bitmapCache = new HashMap<String, Bitmap>();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// assetDir is used as a plain prefix, so it must end with a separator or be empty.
			InputStream is = context.getAssets().open(this.assetDir + "flareinfo.xml");
			Document doc;
			try {
				doc = dBuilder.parse(is);
			} finally {
				// Closes the stream even when parse throws; the exception still reaches the outer
				// catch.
				is.close();
			}
			Element rootElement = doc.getDocumentElement();
			FlareBase flare;
			String style = rootElement.getAttribute("type");
			if (style.equals("line")) {
				flare = parseLine(rootElement);
			} else if (style.equals("discrete")) {
				flare = parseDiscrete(rootElement);
			} else {
				if (bitmapCache != null) {
					bitmapCache.clear();
				}
				bitmapCache = null;
				return null;
			}
			return flare;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
