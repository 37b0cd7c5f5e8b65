/*
 * Lazily decodes and caches bitmaps through one shared instance. Resource images go in a sparse
 * array keyed by drawable ID, each tagged with whether it was requested as an SD image. Images
 * decoded from raw bytes go in a hashtable keyed by lower-cased name. Name lookups check the byte
 * cache first, then strip an "sd_" prefix and resolve a drawable ID. When bitmap options are on,
 * IDs in nonAlphaImageIds decode as RGB_565 and others as ARGB_8888. freeSDImages() drops the byte
 * cache and recycles SD-tagged or listed resource images, while dealloc() recycles every resource
 * image.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.telvator.android.bigcity.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class ImageController {
	
	final static String SD_PREFIX = "sd_";

	// images decoded without alpha channel
	final static int[] nonAlphaImageIds = {
		R.drawable.bfglogo, R.drawable.cwireless, R.drawable.jollybear, R.drawable.loading_bg,
		
		R.drawable.bigfinish, R.drawable.bottom, R.drawable.cloud1, R.drawable.cloud2,
		R.drawable.cloud3, R.drawable.edgejigsaw, R.drawable.explodegroup, R.drawable.explwood,
		R.drawable.group, R.drawable.hintgroup, R.drawable.hinttiles, R.drawable.jigsaw,
		R.drawable.left, R.drawable.list, R.drawable.mainmapscreen, R.drawable.matchbg,
		R.drawable.matchsmallbox, R.drawable.memorygamegrid, R.drawable.memorygoal, R.drawable.memoryhelp,
		R.drawable.memorymatch, R.drawable.mid, R.drawable.mpsummarybg, R.drawable.newplayer2bg,
		R.drawable.newplayerbg, R.drawable.optionsbg, R.drawable.puzzlebg, R.drawable.right,
		R.drawable.sisterani, R.drawable.skytop, R.drawable.smdlgbg, R.drawable.submenubg,
		R.drawable.submenu1bg, R.drawable.summarybg, R.drawable.tileface, R.drawable.tilegrid,
		R.drawable.tilememorylast, R.drawable.tiles, R.drawable.time, R.drawable.top,
		R.drawable.uimiddle, R.drawable.brotherani, R.drawable.btnmenupause, R.drawable.strikes,
		R.drawable.upgradebg, R.drawable.chi_background, R.drawable.ccc_background, R.drawable.bab_background,
		R.drawable.vih_background, R.drawable.alc_background, R.drawable.ccm_background, R.drawable.cih_background,
		R.drawable.cof_background, R.drawable.fiw_background, R.drawable.ggb_background, R.drawable.haa_background,
		R.drawable.jtg_background, R.drawable.los_background, R.drawable.mar_background, R.drawable.mis_background,
		R.drawable.nob_background, R.drawable.nor_background, R.drawable.som_background, R.drawable.uns_background,
		R.drawable.wmt_background
	};
	
	/**
	 * Returns false only for a non-negative ID found by linear search in nonAlphaImageIds; any
	 * other ID, including a negative one, counts as alpha.
	 */
	private static boolean isAlpha(int ID) {
		boolean result = true;
		if (ID >= 0) {
			int n = nonAlphaImageIds.length;
			for (int i = 0; i < n; i++) {
				if (ID == nonAlphaImageIds[i]) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	private Context context;
	/**
	 * Created by get() with the first context passed; any context given to later calls is ignored.
	 */
	private static ImageController controller;
	/**
	 * Resource bitmaps, keyed by drawable ID.
	 */
	private SparseArray<BitmapContainer> images;
	/**
	 * Bitmaps decoded from byte data, keyed by lower-case name; every entry is tagged as SD.
	 */
	private Hashtable<String, BitmapContainer> imagesByName;
	
	// resource images released together with the SD images
	private static int[] clearedIds = new int []{R.drawable.bfglogo, R.drawable.cwireless, R.drawable.jollybear, R.drawable.loading_bg,
		R.drawable.chi_painting, R.drawable.ccc_painting, R.drawable.bab_painting,
		R.drawable.vih_painting, R.drawable.alc_painting, R.drawable.ccm_painting, 
		R.drawable.cih_painting, R.drawable.cof_painting, R.drawable.fiw_painting,
		R.drawable.ggb_painting, R.drawable.haa_painting, R.drawable.jtg_painting,
		R.drawable.los_painting, R.drawable.mar_painting, R.drawable.mis_painting,
		R.drawable.nob_painting, R.drawable.nor_painting, R.drawable.som_painting,
		R.drawable.uns_painting, R.drawable.wmt_painting
		};
	
	private ImageController(Context context) {
		this.context = context;
		images = new SparseArray<ImageController.BitmapContainer>();
		imagesByName = new Hashtable<String, ImageController.BitmapContainer> ();
	}
	
	public static ImageController get(Context context) {
		if (controller == null) {
			controller = new ImageController(context);
		}
		return controller;
	}
	
	public Bitmap getBitmap(int ID) {
		return getBitmap(ID, false);
	}
	
	/**
	 * Returns the cached bitmap if one exists, otherwise decodes it and caches it with the given
	 * SD flag. The flag is recorded only on first load, so a cached entry keeps its original tag.
	 * A failed decode returns null and caches nothing, so the next call tries again.
	 */
	public Bitmap getBitmap(int ID, boolean sd) {
		Bitmap result;

		int index = images.indexOfKey(ID);
		if (index >= 0) {
			BitmapContainer container = images.valueAt(index);
			result = container.bitmap;
		} else {
			
			result = createBitmap(context, ID, isAlpha(ID));
			if (result != null) {
				images.append(ID, new BitmapContainer(result, sd));
			}
			else result = null;
		}
		return result;
	}
	
	private Bitmap getCachedBitmap(int ID) {
		Bitmap bitmap = null;
		
		int index = images.indexOfKey(ID);
		if (index >= 0) {
			BitmapContainer container = images.valueAt(index);
			bitmap = container.bitmap;
		}
		
		return bitmap;
	}
	
	/**
	 * Recycles the bitmap and forgets its ID; an uncached ID is ignored. A recycled bitmap must
	 * not be drawn afterwards.
	 */
	public void freeBitmap(int ID) {
		Bitmap b = getCachedBitmap(ID);
		if (b != null) {
			b.recycle();
			images.remove(ID);
		}
	}
	
	public void freeSDImages() {
		if (imagesByName.size() > 0) {
			// Not recycled: an animation still running from the scene may draw them once more;
			// dropping them from the cache lets them go.
			for (BitmapContainer b : imagesByName.values()) {
				b.bitmap = null;
			}
			imagesByName.clear();
		}
		
		// Keys are collected first and removed afterwards, because removing entries during
		// index-based iteration would shift later entries. An entry is chosen if it is tagged SD
		// or its ID is in clearedIds.
		ArrayList<Integer> keys = new ArrayList<Integer>();
		int id = 0;
		boolean adding = false;
		int n = images.size();
		int n2 = clearedIds.length;
		
		for (int i = 0; i < n; i++) {
			adding = false;
			if ( !images.valueAt(i).sd ) {
				id = images.keyAt(i);
				
				for (int j = 0; j < n2; j++) {
					if ( id == clearedIds[j] ) {
						adding = true;
						break;
					}
				}
			} else adding = true;
			
			if (adding) keys.add(new Integer(images.keyAt(i)));
		}
		
		Bitmap b;
		for (Integer key : keys) {
			// Each key came from the cache, so getBitmap returns the cached bitmap and does not
			// decode it again.
			b = getBitmap(key.intValue());
			if (b != null) b.recycle();
			images.remove(key);
		}
		
		keys.clear();
	}
	
	public Bitmap getBitmap(String name) {
		Bitmap result = null;
		int ID = 0;
		
		if (name != null) {
			boolean sd = false;
			String validName = Utils.getValidResName(name);
			
			System.out.println("getBitmap "+name + " "+validName);
			
			if (validName != null) {
				String lowCaseName = validName.toLowerCase();
				if (imagesByName.size() > 0)
					if ( imagesByName.containsKey(lowCaseName) ) {
						result = imagesByName.get(lowCaseName).bitmap;
						return result;
					}
			}
			
			// A name such as "sd_map" is resolved as drawable "map" and cached with the SD flag,
			// so freeSDImages() will release it.
			if (Utils.hasPrefix(validName, SD_PREFIX)) {
				sd  = true;
				int index = validName.indexOf(SD_PREFIX) + SD_PREFIX.length();
				validName = validName.substring(index);
			}
			ID = Utils.getResourceIdByName(context, "drawable", validName);
			// Only a positive ID is loaded; otherwise the result stays null.
			if (ID > 0) {
				result = getBitmap(ID, sd);
			}else {
				System.out.println("getBitmapNullID "+name + " "+validName);
			}
		}
		
		return result;
	}
	/**
	 * Decodes the first length bytes of data and caches the result under the lower-cased name; a
	 * name already cached returns its bitmap without decoding. Names containing "_background"
	 * (case-sensitive) are treated as opaque. A decode failure is reported through Utils.onError
	 * and returns null.
	 */
	public Bitmap getBitmap(String name, byte[] data, int length) {
		if (name == null) return null;
		Bitmap result = null;
		String lowCaseName = name.toLowerCase();
		if( imagesByName.containsKey(lowCaseName) )
			return imagesByName.get(lowCaseName).bitmap;
		
		
		BitmapFactory.Options opt = null;
		try {
			boolean alpha = true;
			if( name != null && name.contains("_background") ) {
				alpha = false;
			}
			
			// Opaque images use RGB_565 at 2 bytes per pixel instead of 4 for ARGB_8888, and a 16
			// KB scratch buffer is given for decoding.
			if (App.USE_BITMAP_OPT) {
				opt = new BitmapFactory.Options();
				opt.inPreferredConfig = (alpha) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
				opt.inTempStorage = new byte[16 * 1024];
				opt.inPurgeable = true;
			}
			result = BitmapFactory.decodeByteArray(data,0, length, opt);
			if(result != null) {
				imagesByName.put(lowCaseName, new BitmapContainer(result, true));
			}
			
		} catch (Exception e) {
			Utils.onError( "unableToLoadSDBitmapWithName "+name+" :" + e.toString() );
		}
		
		return result;
	}
	
	/**
	 * Opens the drawable as a raw stream and decodes it with the same option rules as byte
	 * decoding. The stream is closed in finally whether or not decoding succeeds. Errors go to
	 * Utils.onError and give null.
	 */
	private Bitmap createBitmap(Context context, int ID, boolean alpha) {
		Bitmap result = null;
		
		InputStream ims = null;
		try {
			BitmapFactory.Options opt = null;
			
			if (App.USE_BITMAP_OPT) {
				opt = new BitmapFactory.Options();
				opt.inPreferredConfig = (alpha) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
				opt.inTempStorage = new byte[16 * 1024];
				opt.inPurgeable = true;
			}
			ims = context.getResources().openRawResource(ID);
			result = BitmapFactory.decodeStream(ims, null, opt);
			
		} catch (Exception e) {
			Utils.onError( "unableToLoadBitmapWithId "+ID+
					" with name "+context.getResources().getString(ID) +" :" + e.toString() );
		} finally {
			if (ims != null) {
				try {
					ims.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Recycles every resource-cached bitmap and empties that cache; the byte-decoded cache is not
	 * touched.
	 */
	public void dealloc() {
		int n = images.size();
		
		Bitmap b;
		for (int i = 0; i < n; i++) {
			b = images.valueAt(i).bitmap;
			b.recycle();
		}
		images.clear();
	}
	
	/**
	 * Cache entry pairing a bitmap with the SD flag that decides whether freeSDImages() releases
	 * it; the bitmap is set to null when the byte cache is cleared.
	 */
	private final class BitmapContainer {
		Bitmap bitmap;
		boolean sd;
		
		public BitmapContainer(Bitmap bitmap, boolean sd) {
			this.bitmap = bitmap;
			this.sd = sd;
		}
	}
}
