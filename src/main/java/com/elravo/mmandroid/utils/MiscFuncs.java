/*
 * Static helpers for the game client, grouped by theme: string and number formatting, time stamps
 * in seconds and their display, image loading and compositing, and view scaling. An image is built
 * from an opaque JPEG and a PNG whose alpha becomes the JPEG's transparency. getPackBitmap loads
 * the pair from assets, or falls back to the expansion-file loader, then mergeRGBAlpha composites
 * them; savePackImageToSD writes the result under the app's external files directory. Bitmaps
 * copied into mutable form go through the shared bitmapFactory, which keeps a byte count and
 * reports sizes to the Dalvik runtime when its tracking methods can be found. Activity, scale and
 * fonts come from LiquidStorage and MapActivity static state.
 */
package com.elravo.mmandroid.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dlc.APKEFilesLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 *@class MiscFuncs
 *разные функции для использования
 *
 *public static class BitmapFactoryHack - более эффективное создание Bitmap, более безопасное удаление
 *public static enum TimeUnit - единицы времени <сек.>
 *public static Bitmap getPackBitmap - возвращает совмещенный jpg и png битмап
 *public static boolean savePackImageToSD - сохраняет совмещенный jpg и png
 * */

public class MiscFuncs {
	/**
	 * Color matrix for the alpha image: the first three rows zero the red, green and blue outputs,
	 * and the last row passes alpha through unchanged, so only the source alpha survives the
	 * filter.
	 */
	private static final float matrix[] = {              // copies the red channel into alpha
		0,    0,    0,    0, 0,
		0,    0,    0,    0, 0,
		0,    0,    0,    0, 0,
		0,    0,    0,    1, 0};
	private static final ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(new ColorMatrix(matrix));
	/**
	 * With DST_IN, each destination pixel is kept and scaled by the source pixel's alpha, so the
	 * filtered alpha image acts as a mask over the RGB bitmap.
	 */
	private static final PorterDuffXfermode   porterMode = 	new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

	/**
	 * sub1 is used as a regular expression by split, and trailing empty pieces are dropped. The
	 * first affectFrom pieces are each followed by sub1, then sub2 is appended, then the rest are
	 * joined with sub1. For example "a,b,c" with "," and "X" and 1 gives "a," + "X" + "b,c" =
	 * "a,Xb,c". affectFrom must not exceed the piece count.
	 */
	public static String replace(String s, String sub1, String sub2, int affectFrom) {
		String res = "";
		String[] split = s.split(sub1);
		int sz = split.length;
		if (sz != 0) {
			for (int i = 0; i < affectFrom; i++)
				res = res + split[i] + sub1;
			
			res = res + sub2;
			for (int i = affectFrom; i < sz; i++)
				res += split[i] + ((i == sz - 1) ? "" : sub1);
			s = res;
		}
		return s;
	}
	
	private static long _gameTime = 0;
		
	/**
	 * Инициализация системных часов
	 */
	public static void initTime() {
		// Stores the current wall-clock time in milliseconds in _gameTime.
		_gameTime = getSystemTimeInMillis();
	}

	public static void logFuncTime(String message) {
	}
	
	/**
	 * возвращает загруженную по ссылке картинку
	 * ImageView img = new ImageView(this);
	 * img.setImageDrawable(MiscFuncs.grabImageFromUrl("http://images.example/pic.png"));
	 * @param url
	 * @return Drawable
	 * @throws Exception
	 */
	public static Drawable grabImageFromUrl(String url) throws Exception 
	{
		// getContent is cast to InputStream, so the URL's handler must return a stream. The
		// finally block closes it even if decoding throws.
		InputStream is = ( InputStream ) new URL( url ).getContent();
		try {
			return Drawable.createFromStream( is, "src" );
		} finally {
			is.close();
		}
    }

	/**
	 * функция возвращает объект-значение, пытаясь найти его в HashMap 
	 * getFrom(albums.get(i), "title", "* no title *")
	 * @param srcObj
	 * @param srcPropName
	 * @return <String> obj
	 */
	public static Object getFrom(HashMap<String, Object> srcObj, String srcPropName) {
		// An empty property name returns null. A key that is present but mapped to null also
		// yields null.
		if (srcObj == null || srcPropName.equals("")) return null;
		if (!srcObj.containsKey(srcPropName)) return null;
		return srcObj.get(srcPropName);
	}

	/**
	 * функция возвращает объект-значение, пытаясь найти его в HashMap 
	 * getFrom(albums.get(i), "title", "* no title *")
	 * @param srcObj
	 * @param srcPropName
	 * @param defaultValue
	 * @return <String> obj
	 */
	public static Object getFrom(HashMap<String, Object> srcObj, String srcPropName, Object defaultValue) {
		// The default is returned only when the map is null, the name is empty or the key is
		// absent. A key stored with a null value returns null, not the default.
		if (srcObj == null || srcPropName.equals("")) return defaultValue;
		if  (srcObj.containsKey(srcPropName))
		return	srcObj.get(srcPropName);
		else 
		return defaultValue;	
	}
	
	/**
	 * функция возвращает значение-строку, пытаясь найти его в HashMap 
	 * getFrom(albums.get(i), "title", "* no title *")
	 * @param srcObj
	 * @param srcPropName
	 * @param defaultValue
	 * @return <String>
	 */
	public static String getFrom(HashMap<String, String> srcObj, String srcPropName, 
			String defaultValue) {
		// Same lookup for string maps. An empty name or a null map returns defaultValue.
		if (srcObj == null || srcPropName.equals("")) return defaultValue;
		return (srcObj.containsKey(srcPropName)) ? srcObj.get(srcPropName) : defaultValue;
	}

	/**
	 * System.currentTimeMillis() / 1000L
	 * @return Long
	 */
	public static long getSystemTime() { 
		// Whole seconds since the epoch, rounded down. All the seconds-based helpers below compare
		// against this value.
		return System.currentTimeMillis() / 1000L;
	}
	
	public static long getSystemTimeInMillis() { 
		return System.currentTimeMillis();
	}

	/**
	 * возвращает указанную временную метку в секундах и берёт ровно начало дня (0 ч.)
	 * @param dt1
	 * @return Long
	 * */
	public static long startTimeOfDay(long dt1) {
		// The stamp is in seconds. The deprecated Date setters work in the default time zone.
		// Milliseconds are already zero because the input was whole seconds.
		Date d1=new Date(dt1*1000L);
		d1.setHours(0);
		d1.setMinutes(0);
		d1.setSeconds(0);
		return d1.getTime()/1000L;
	}

	/**
	 * возвращает указанную временную метку в секундах и прибавляем к полуночи остаток(23:59)
	 * @param dt1
	 * @return
	 */
	public static long endTimeOfDay(long dt1) {
		// Adds 86399 seconds to local midnight, giving 23:59:59 on days of normal length.
		return startTimeOfDay(dt1) + 60l*60*24-1;
	}

	/**
	 * возвращает текущую временную метку в секундах и берёт ровно начало дня (0 ч.)
	 * @return
	 */
	public static long startTimeOfDay() { return startTimeOfDay(getSystemTime());	}
	
	/**
	 * Both no-argument variants use the current time from getSystemTime.
	 */
	public static long endTimeOfDay() { return endTimeOfDay(getSystemTime());	}

	/**
	 * getFormatDate(stamp) 
	 * @see #getFormatDate(long, String)
	 */
	public static String getFormatDate(long stamp) {
		// Renders a seconds stamp as day.month.year in the default time zone and locale.
		return getFormatDate(stamp, "dd.MM.yyyy");
	}
	
	/**
	 * getFormatDate(stamp) 
	 * @see #getFormatDate(long, String)
	 */
	public static String getFormatDateTime(long stamp) {
		return getFormatDate(stamp, "dd.MM.yyyy HH:mm");
	}
	
	public static String getFormatDate(long stamp, String format) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(stamp*1000L);
        // The stamp is in seconds and is multiplied to milliseconds before formatting. A new
        // formatter is built on each call.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(gc.getTime());
	}
		
	public static String getTimeLeft(long timeleft){
				
		// Splits a seconds count into days, hours, minutes and seconds. For 90061 that is 1, 1, 1,
		// 1. parseInt turns each padded string back into an int, so any zero padding comes from
		// the localized format string itself.
		String timerText = String.format(Lang.text("event.timeLeft"), 
				(int) (timeleft / 60 / 60 / 24), 
				Integer.parseInt(sprintf02d((int) ((timeleft % (60 * 60 * 24)) / 60 / 60))),
				Integer.parseInt(sprintf02d((int) ((timeleft % (60 * 60)) / 60))), 
				Integer.parseInt(sprintf02d((int) (timeleft % 60)))
				);
		return timerText;
	}
	
	public static String sprintf02d(int n) {
		// Values from 0 to 9 get a leading zero; 10 and above are returned unchanged.
		return (n >= 10 ? "" : "0")+String.valueOf(n);
	}
	
	/**
	 * 	Превратить многострочный текст в однострочный (без переносов следующей строки)
	 *  @param in String
	 *	@return String (1 line)
	 */
	public static String stringToSingleStringLine(String in) {
		// Trims the text, then joins the lines with no separator, so "a\nb" becomes "ab". A null
		// input throws inside the try and is returned as null.
		StringBuffer sb = new StringBuffer();
		try {
			String[] ss = in.trim().split("\n");
			for(int i = 0; i < ss.length; i++) {
				sb.append(ss[i]);
			}
			in = sb.toString();
		} catch(Exception e) {}
		return in;
	}
	
	/**
	 * Имитация Javascript.Array::join()
	 * @param values
	 * @param delim
	 * @return
	 */
	public static String join(ArrayList<String> values, String delim) {
		// Each value is wrapped in single quotes, and the delimiter goes only between items. For
		// example ["x","y"] with "," gives "'x','y'". An empty list gives "".
		StringBuilder buf = new StringBuilder();
		String loopDelim = "";
		for (String s : values) {
			buf.append(loopDelim);
			loopDelim = delim;
			buf.append("'");
			buf.append(s);
			buf.append("'");
		}
		return buf.toString();
	}
	
	public static String getTime2String(int ticks){
		if(ticks < 0) ticks = 0;
		
		int m = ticks / 60;
		int s = ticks % 60;
		
		// Each digit is separated by a space, with two spaces between the minute and second
		// groups. For 125 ticks, m=2 and s=5, giving "0 2  0 5".
		return (m / 10) + " "+  (m % 10) + "  " +  (s / 10) + " "+  (s % 10);
	}

	public static String getTime2StringBig(int ticks){
		if(ticks <0) ticks = 0;
		
		// Negative input is clamped to 0 first. For 3725, h=1 leaves 125, then m=2 leaves s=5, and
		// the result is "01:02:05".
		int h = ticks / 3600; ticks -= h*3600;
		int m = ticks / 60; ticks -= m*60;
		int s = ticks;
		
		return h/10 + "" +  (h%10) + ":" +  (m / 10) + "" +  (m % 10)+ ":" +  (s / 10) + "" +  (s % 10);
	}
	
	/**
	 * Integer division counts only full days. The result is empty under a day, singular for
	 * exactly one day, and otherwise plural, each with a leading comma.
	 */
	public static String getTimeElapsedInDays(long ctime) {
		long diffDays = (getSystemTime() - ctime) / (60 * 60 * 24);
		if(diffDays == 0) return "";
		if(diffDays == 1) return ", 1 day ago";
		return ", " + diffDays + " days ago"; 
	}
	
	public static String getTimeElapsed(long ctime) {
		long diff = getSystemTime() - ctime;
		String res;
		// Each branch falls through to the next larger unit. A month is counted as 30 days and a
		// year as 12 such months. For example a diff of 7200 gives minPast 120, then hoursPast 2,
		// so the hours text is formatted with 2. Negative differences count as just now.
		if(diff < 60) {
			res = ", " + Lang.text("soc_justnow_word");
		} else {
			long minPast = diff / 60;
			if(minPast < 60) {
				res = ", " + String.format(Lang.text("soc_minutesPastFrom"), minPast);
			} else {
				long hoursPast = minPast / 60;
				if(hoursPast < 24) {
					res = ", " + String.format(Lang.text("soc_hoursPastFrom"), hoursPast);
				} else {
					long daysPast = hoursPast / 24;
					if(daysPast < 30) {
						//дней назад
						res = ", " + String.format(Lang.text("soc_daysPastFrom"), (daysPast));
					} else {
						long monthPast = daysPast / 30;
						if(monthPast < 12) {
							//месяц назад
							res = ", " + String.format(Lang.text("soc_monthsPastFrom"), monthPast);
						} else {
							long yearsPast = monthPast / 12;
							res = ", " + String.format(Lang.text("soc_yearsPastFrom"), yearsPast);
						}
					}
				}
			}
		}
		return res;
	}
	
	
    /**
     * The string is encoded with the platform default charset. Each digest byte becomes two
     * lowercase hex digits, padded where needed, giving 32 characters. An empty string is returned
     * if MD5 is unavailable.
     */
    public static String md5(String s) {
        MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
	    
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	        	String h = Integer.toHexString(0xFF & aMessageDigest);
		        while (h.length() < 2)
		        	h = "0" + h;
		        hexString.append(h);
	        }
	        return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        return "";
    }

	/** Типы интервалов <сек.>
	 *     MINUTES,
	 *     HOURS,
	 *     DAYS,
	 *     MONTHS,
	 *     YEARS;
	 **/

	public enum TimeUnit{
		/**
		 * Each constant holds its length in seconds. MONTHS is fixed at 30 days and YEARS at 365.
		 */
		MINUTES(60L),
		HOURS(60L * 60),
		DAYS(60L * 60 * 24),
		MONTHS(60L * 60 * 24 * 30),
		YEARS(60L * 60 * 24 * 365);
		private final long seconds;

		private TimeUnit(long s) {seconds = s;}

		/**
		 * Counts whole units elapsed since a seconds stamp, rounding down.
		 */
		public long getElapsedTime(long ctime) {return (getSystemTime() - ctime) / seconds;}

		/*
		 * Перевод количества кол-ва единиц в секунды.
		 * */
		public long getSeconds(int number){return number * seconds;}

		/**
		 * Length of one unit in milliseconds. getDiffInDays divides by the DAYS value, 86400000.
		 */
		public  long getMiliseconds() {return seconds * 1000;}
	}

	/**
	 *  Вернёт разность между двумя временными стампами с поправкой на таймзоны
	 *  в милисекундах.
	 *  */
	public static long getDiffInMillis(Calendar clFrom, Calendar clTo){
		// Note that we need to add the time zone offset to
		// each date as otherwise
		// daylight savings time will make a date appear to be
		// 23 hours after the start date.

		// The algorithm for the method only works if the
		// dates do not span a period of daylight savings time.

		long time2 = clFrom.getTimeInMillis() + clFrom.getTimeZone().getOffset(clFrom.getTimeInMillis());
		long time1 = clTo.getTimeInMillis() + clTo.getTimeZone().getOffset(clTo.getTimeInMillis());
		// Each calendar is shifted by its own zone offset at its own instant before subtracting.
		// The absolute value makes the argument order irrelevant.
		return Math.abs( time1- time2);
	}

	/**
	 *  Вычисляет разность в днях между двумя Calendar обьектами.
	 **/
	public static int getDiffInDays(Calendar clFrom, Calendar clTo){

		// Clones are changed so the caller's calendars stay untouched. The final division
		// truncates to whole days.
		Calendar gc1 = (Calendar) clFrom.clone();
		Calendar gc2 = (Calendar) clTo.clone();

		gc1.set(Calendar.HOUR, 0);
		gc2.set(Calendar.HOUR, 0);

		gc1.set(Calendar.SECOND, 0);
		gc2.set(Calendar.SECOND, 0);

		gc1.set(Calendar.MILLISECOND, 0);
		gc2.set(Calendar.MILLISECOND, 0);


		return (int) (getDiffInMillis(gc1, gc2)/ TimeUnit.DAYS.getMiliseconds());
	}




	/**
	 * возвращает совмещенный jpg и png изображение<BR>
	 * @param filePathRGB
	 * @param filePathAlpha
	 * @return Bitmap
	 * @throws Exception 
	 */
	public static Bitmap getPackBitmap(String filePathRGB, String filePathAlpha) throws Exception
	{		
		// The non-short-circuit & still requires a .jpg RGB path and a .png alpha path.
		if(!((filePathRGB.contains(".jpg")) & (filePathAlpha.contains(".png")))){
			throw  new Exception("MiscFuncs|getPackBitmap. Error file format for merge bitmap(jpg + png). RGB = "
					+filePathRGB+", Alpha = " +filePathAlpha);
		}

		
		Bitmap bitmapRGB = null;
		Bitmap bitmapAlpha = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The RGB image decodes as RGB_565, but loadBitmapFromAssetMutable copies it into
		// ARGB_8888 so it can take transparency.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;

		try
		{
			// The mutable copy is needed because mergeRGBAlpha draws into this bitmap through a
			// Canvas.
			bitmapRGB =loadBitmapFromAssetMutable(filePathRGB,options);
		}
		catch (IOException e)
		{

			// Any IOException from the asset load, such as a missing file, sends both images to
			// the expansion loader. If that fails, the thrown message carries the original asset
			// error.
			try
			{							
				// Not in the assets: the pair is read from the expansion file instead.
				bitmapRGB = APKEFilesLoader.getInstanceNew().getImage(filePathRGB);
				bitmapAlpha = APKEFilesLoader.getInstanceNew().getImage(filePathAlpha);
			}
			catch (Exception e1)
			{
				throw new Exception("MiscFuncs|getPackBitmap. Error loading RGB image for merged. filePathRGB = "
						+filePathRGB+" ."+ e.toString());
			}
			return mergeRGBAlpha(bitmapRGB,bitmapAlpha);
		}	

		try
		{
			// The alpha source decodes as ARGB_4444. Only its alpha channel matters after the
			// color filter.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			bitmapAlpha = loadBitmapFromAsset(filePathAlpha,options);
		}
		catch (IOException e)
		{
			// If the PNG is missing from assets, the opaque RGB bitmap is returned without a mask.
			return bitmapRGB;
		}

		return  mergeRGBAlpha(bitmapRGB,bitmapAlpha);
	}
	
	public static Bitmap loadBitmapFromAsset(String filePath) throws IOException
	{
		return loadBitmapFromAsset(filePath,null);
	}
	
	public static Bitmap loadBitmapFromAsset(String filePath, BitmapFactory.Options options) throws IOException
	{
		AssetManager am;
		// Prefers LiquidStorage.getActivity() and falls back to getCurrentActivity() for the
		// AssetManager.
		if (LiquidStorage.getActivity() !=null) {
			am = LiquidStorage.getActivity().getAssets();
		}else{
			am = LiquidStorage.getCurrentActivity().getAssets();	
		}
		
		InputStream is = am.open(filePath);
		
		// decodeStream returns null for undecodable data. A missing asset throws from open before
		// this point.
		Bitmap bmp = BitmapFactory.decodeStream(is,null,options);
		
		is.close();		
		return bmp;
	}
	
	public static Bitmap loadBitmapFromAssetMutable(String filePath, BitmapFactory.Options options) throws IOException
	{
		// A null decode result is passed through. Otherwise the pixels are copied into a bitmap
		// from bitmapFactory, so the copy is counted in bytesAllocated, and the decoded original
		// is recycled.
		Bitmap bmp = loadBitmapFromAsset(filePath,options);
		if (bmp == null) return null;
		Bitmap mutableBitmap = bitmapFactory.alloc(bmp.getWidth(), bmp.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(bmp, 0, 0, null);
		bmp.recycle();
		return mutableBitmap;
	}
	
	public static Bitmap loadBitmapFromRes(int id)
	{
		Bitmap bmp = null;
		try {
			// Any exception is printed and turned into a null result.
			bmp = loadBitmapFromRes(id,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	public static Bitmap loadBitmapFromRes(int id, BitmapFactory.Options options) throws IOException
	{
		// Only getActivity() is used here, with no fallback to the current activity. The decoded
		// bitmap is copied to ARGB_8888 and recycled, as in the asset variant.
		InputStream is = LiquidStorage.getActivity().getResources().openRawResource(id);
		Bitmap bmp = BitmapFactory.decodeStream(is,null, options);
		Bitmap mutableBitmap  = bitmapFactory.alloc(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(bmp, 0, 0, null);
		bmp.recycle();
		is.close();
		return mutableBitmap;
	}
	
	public static Bitmap mergeRGBAlpha(Bitmap bitmapRGB, Bitmap bitmapAlpha)
	{
		Canvas canvas = new Canvas(bitmapRGB);				
		// DENSITY_NONE turns off density scaling, so the alpha image lines up pixel for pixel from
		// the origin.
		canvas.setDensity(Bitmap.DENSITY_NONE);
		Paint paint = new Paint();
		paint.setColorFilter(colorMatrixFilter);				
		paint.setXfermode(porterMode);
		canvas.drawBitmap(bitmapAlpha, 0, 0, paint);
		// The alpha bitmap is recycled here, so callers must not reuse it. The RGB bitmap is
		// changed in place and returned.
		bitmapAlpha.recycle();		
		
		return bitmapRGB;
	}
	
	/**
	 *  Сохраняет в SD карту совмещенное изображение jpg,png
	 * 
	 * @param assetPathRGB - путь к jpg - файлу
	 * @param assetPathAlpha - путь к png - файлу
	 * @param destPathSD - в какой файл сохранить
	 * @param destDirSD - в какую директорию (что бы не туго с названиями, используем иерархию)
	 * @return - успешность операции
	 */
	public static boolean savePackImageToSD(String assetPathRGB, String assetPathAlpha, String destPathSD, String destDirSD)
	{	

		// Returns false if the pair cannot be built. The target path is the external files
		// directory, then destDirSD and a separator if given, then destPathSD.
		Bitmap bmpToSave = null;

		try	{
			bmpToSave = getPackBitmap(assetPathRGB,assetPathAlpha);
		}catch (Exception e){
			Log.e("MiscFuncs|savePackImageToSD.",e.toString());
			return false;
		}

		String fname = getAssetDirSD();

		if (destDirSD!=null){
			//проверяем что бы дира была создана
			createDir(destDirSD);
			//изменяем путь сохранения на полный
			fname+=destDirSD + File.separator;
		}

		fname+=destPathSD;

		boolean success = false;
		FileOutputStream out = null;				

		try {
			out = new FileOutputStream(fname);
			// PNG is lossless, so the quality argument 0 has no effect. success reflects only
			// compress.
			success = bmpToSave.compress(Bitmap.CompressFormat.PNG, 0, out);
		}
		catch (FileNotFoundException e){
			Log.e("MiscFuncs|savePackImageToSD.",e.toString());
		}
		finally {
			try {
				if (out  != null){
					out.flush();
					out.close();				
				}
			}
			catch (Exception e){
				// A failed flush or close returns false even if compress succeeded.
				return false;
			}
		}	
		return success;
	}
	
    private static void createDir(String dirName) {
    	// destDirSD is relative to getAssetDirSD(). mkdirs also creates missing parents.
    	File file = new File(getAssetDirSD() + dirName);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
	}	
	
	public static String getAssetDirSD(){
		// The path always ends with a separator, so callers append relative names directly.
		return LiquidStorage.getCurrentActivity().getExternalFilesDir(null).getAbsolutePath() + File.separator;
	}
	
	public static void stripImageView(ImageView imgView) {
		// Does nothing when no drawable is set. A bitmap behind a BitmapDrawable is recycled, so
		// anything else sharing it can no longer draw it.
		if (imgView.getDrawable()!=null) {
			if (imgView.getDrawable() instanceof BitmapDrawable) {
				((BitmapDrawable) imgView.getDrawable()).getBitmap().recycle();
			}
			// Clearing the callback drops the drawable's link back to the view before the image is
			// removed.
			imgView.getDrawable().setCallback(null);
			imgView.setImageDrawable(null);
			imgView.getResources().flushLayoutCache();
			imgView.destroyDrawingCache();
		};
	}	
	
	/**
	 * Wraps dalvik.system.VMRuntime through reflection, looking up getRuntime,
	 * trackExternalAllocation and trackExternalFree, each taking a long.
	 */
	static class VMRuntimeHack{
	    private Object runtime = null;
	    private Method trackAllocation = null;
	    private Method trackFree = null;

	    public VMRuntimeHack() {
	        boolean success = false;
	        try {
	            Class<?> cl_VMRuntime = Class.forName("dalvik.system.VMRuntime");
	            Method getRt = cl_VMRuntime.getMethod("getRuntime");
	            runtime = getRt.invoke(null);
	            trackAllocation = cl_VMRuntime.getMethod("trackExternalAllocation", long.class);
	            trackFree = cl_VMRuntime.getMethod("trackExternalFree", long.class);
	            success = true;
	        } catch (ClassNotFoundException e) {
	        } catch (SecurityException e) {
	        } catch (NoSuchMethodException e) {
	        } catch (IllegalArgumentException e) {
	        } catch (IllegalAccessException e) {
	        } catch (InvocationTargetException e) {
	        }
	        // Partial lookups are discarded, so runtime being non-null means both methods were
	        // found.
	        if (!success) {
	            runtime = null;
	            trackAllocation = null;
	            trackFree = null;
	        }
	    }

	    /**
	     * Returns false when the runtime is unavailable or the reflective call fails. Returns the
	     * call's Boolean result when it gives one, and true otherwise.
	     */
	    public boolean trackAlloc(long size) {
	        if (runtime == null)
	            return false;
	        boolean res = true;
	        try {
	            Object ires = trackAllocation.invoke(runtime, size);
	            if (ires instanceof Boolean)
	                res = (Boolean) ires;
	        } catch (IllegalArgumentException e) {
	            res = false;
	        } catch (IllegalAccessException e) {
	            res = false;
	        } catch (InvocationTargetException e) {
	            res = false;
	        }
	        return res;
	    }
	    
	    public boolean trackFree(long size) {
	        if (runtime == null)
	            return false;
	        boolean res = true;
	        try {
	            Object ires = trackFree.invoke(runtime, size);
	            if (ires instanceof Boolean)
	                res = (Boolean) ires;
	        } catch (IllegalArgumentException e) {
	            res = false;
	        } catch (IllegalAccessException e) {
	            res = false;
	        } catch (InvocationTargetException e) {
	            res = false;
	        }
	        return res;
	    }
	}
	
	/**
	 * Static initializers run in textual order, so runtime exists before bitmapFactory, whose
	 * alloc and free call it.
	 */
	private static final VMRuntimeHack runtime = new VMRuntimeHack();
	public static final BitmapFactoryHack bitmapFactory = new BitmapFactoryHack();
	

	/**
	 * статический класс для создания/удаления Bitmap
	 */
	public static class BitmapFactoryHack {
		
        /**
         * Running total of rowBytes*height for bitmaps passing through alloc, minus those passed
         * to free. For example a 100x50 ARGB_8888 bitmap has 400 row bytes and adds 20000.
         */
        private long bytesAllocated = 0;
        private static Set<Bitmap> hackedBitmapsRoom = new HashSet<Bitmap>();
        private static Set<Bitmap> hackedBitmapsMap = new HashSet<Bitmap>();

        public Bitmap alloc(int dx, int dy, Bitmap.Config config) {
            Bitmap bmp = Bitmap.createBitmap(dx, dy, config);
            runtime.trackFree(bmp.getRowBytes()*bmp.getHeight());
            bytesAllocated = bytesAllocated + bmp.getRowBytes()*bmp.getHeight();
            return bmp;
        }
		
        /**
         * Subtracts the bitmap's size from the total and recycles it, so the bitmap cannot be used
         * afterwards.
         */
        public void free(Bitmap bmp) {
        	runtime.trackAlloc(bmp.getRowBytes()*bmp.getHeight());
        	bytesAllocated = bytesAllocated - bmp.getRowBytes()*bmp.getHeight();
            bmp.recycle();
        }

        public void freeRoom() {
        	// Removing through the iterator while looping avoids a
        	// ConcurrentModificationException. Each bitmap is freed, then dropped from the set.
        	Iterator<Bitmap> itr = hackedBitmapsRoom.iterator();
        	while (itr.hasNext()) {
        		free(itr.next());
        		itr.remove();
        	}
        }

        public void freeMap() {
        	Iterator<Bitmap> itr = hackedBitmapsMap.iterator();
        	while (itr.hasNext()) {
        		free(itr.next());
        		itr.remove();
        	}
        }

        /**
         * Empties both sets, room first, then map.
         */
        public void freeAll() {
        	freeRoom();
        	freeMap();
        }
	}
	
	public static void logBigStringV(String tag, String value) {
		// Logs in 4000-character chunks. For a length of 9000, nDivs is 2, and chunks 0 to 2 cover
		// [0,4000), [4000,8000) and [8000,9000).
		if(value.length() > 4000) {
			int nDivs = value.length() / 4000;
			for(int i = 0; i <= nDivs; i++) {
				int maxPos = (i + 1) * 4000;
				if(maxPos >= value.length())
					Log.v(tag, "chunk " + i + " of " + nDivs + ":" +
							value.substring(i * 4000));
				else
					Log.v(tag, "chunk " + i + " of " + nDivs + ":" +
							value.substring(i * 4000, maxPos));				
			}
		} else {
			Log.v(tag, value.toString());
		}
	}

	public static void moveAddItemsToResult(HashMap<Integer, InventoryData> mapAdd, Object add_items) {
		// An ArrayList is keyed by each item's id, and a HashMap is merged as is. In both cases a
		// later entry with the same id replaces the earlier one. Any other type leaves mapAdd
		// unchanged.
		if(add_items instanceof ArrayList<?>) {
			@SuppressWarnings("unchecked")
			ArrayList<InventoryData> array = (ArrayList<InventoryData>) add_items;
			for(InventoryData data: array) {
				mapAdd.put(data.id, data);
			}
		} else {
			if(add_items instanceof HashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				HashMap<Integer, InventoryData> addMap = (HashMap<Integer, InventoryData>) add_items;
				mapAdd.putAll(addMap);
			}

		}
	}

	public static void setTextToTextView(int id, View view, String newText, boolean large) {
		TextView v = (TextView) view.findViewById(id);
		// A missing view is skipped silently. The typeface is either of MapActivity's static
		// fonts.
		if (v == null) return;

		v.setText(newText);
		v.setTypeface(large ? MapActivity.fgDemiCond : MapActivity.fgMediumCond);
	}
	public static String separateDigitGroups(String digitsString) {
		String res = "";
		for (int i = 0; i < digitsString.length(); i++) {
			// Walks from the last character and adds a comma before every third one counted from
			// the right. For example "1234567" gives "1,234,567". Every character counts toward a
			// group, so the input should be plain digits.
			int b = digitsString.length() - 1 - i;
			if (i > 0 && (i % 3) == 0) res = "," + res;
			res = digitsString.charAt(b) + res;
		}
		return res;
		
	}

	public static String getUrlLocaleCode() {
		String countryCode = Locale.getDefault().getLanguage();
		// Any language other than Russian maps to "en", so the result is only "ru" or "en".
		if (!countryCode.equals("ru"))
			countryCode = "en";
		return countryCode.toLowerCase();
	}
	
	public static void makeScreenshot(Activity activity) {
		// The path comes from LiquidStorage's current activity, not from the activity argument.
		// The fixed name means each call overwrites the previous screenshot.
		String mPath = LiquidStorage.getCurrentActivity().getExternalFilesDir(null).getAbsolutePath() + File.separator;
		mPath += "screen.jpg";

		View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		contentView.setDrawingCacheEnabled(true);
		// createBitmap copies the cache before drawing caching is turned off again, since
		// disabling it can release the cached bitmap.
		Bitmap bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
		contentView.setDrawingCacheEnabled(false);
		File imageFile = new File(mPath);
		OutputStream fout = null;
		try {
			fout = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean scaleAll(View view, float scaleX, float scaleY, float scalefactor) {
		boolean resultFlag = false;
		try {
			// setPivotX and setScaleX need API 11, so older systems only log. Scaling is skipped
			// when SCALE is 1, and true is returned only when scaling was applied.
			if( android.os.Build.VERSION.SDK_INT < 11)
				Log.d("MiscFunc|scaleAll", "android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
			else if(view == null)
				Log.d("MiscFunc|scaleAll", "--view=null");
			else if(LiquidStorage.SCALE != 1f) {
				// scaleX and scaleY are pivot fractions of the view size, so 0.5 pivots on the
				// center. Before layout the width is 0, which leaves the pivot at 0.
				view.setPivotX(view.getWidth() * scaleX);
				view.setPivotY(view.getHeight() * scaleY);
				view.setScaleX(scalefactor);
				view.setScaleY(scalefactor);
				view.requestLayout();
				resultFlag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultFlag;
	}

	public static boolean scaleAll(View view, float scaleX, float scaleY) {
		return scaleAll(view, scaleX, scaleY, LiquidStorage.SCALE);
	}

	public static boolean scaleAll(View view) {
		return scaleAll(view, 0f, 0f);
	}

	public static boolean scalePanel(View view) {
		// Scales from the top-left corner to 90% of the global scale. For example SCALE 1.5 gives
		// 1.35.
		return scaleAll(view, 0f, 0f, LiquidStorage.SCALE*0.9f);
	}
	
	public static boolean scaleMenu(View menu){
		boolean resultFlag = false;
		try {
			if( android.os.Build.VERSION.SDK_INT < 11)
				Log.d("MiscFunc|scaleAll", "android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
			else if(menu == null)
				Log.d("MiscFunc|scaleAll", "--view=null");
			else if(LiquidStorage.SCALE == 1f)
				Log.d("MiscFunc|scaleAll", "--LiquidStorage.SCALE==1f");
			else {
				menu.setPivotX(0);
				menu.setPivotY(0);
				// The axes scale unevenly from the top-left corner. For example SCALE 2 gives 1.4
				// horizontally and 1.6 vertically.
				menu.setScaleX((float) (LiquidStorage.SCALE * 0.7));
				menu.setScaleY((float) (LiquidStorage.SCALE * 0.8));
				menu.requestLayout();
				resultFlag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultFlag;
	}
	public static boolean undoScale(View menu){
		boolean resultFlag = false;
		try {
			if( android.os.Build.VERSION.SDK_INT < 11)
				Log.d("MiscFunc|scaleAll", "android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
			else if(menu == null)
				Log.d("MiscFunc|scaleAll", "--view=null");
			else if(LiquidStorage.SCALE == 1f)
				Log.d("MiscFunc|scaleAll", "--LiquidStorage.SCALE==1f");
			else {
				menu.setPivotX(0);
				menu.setPivotY(0);
				// Sets both axes to the reciprocal of the global scale, so SCALE 2 gives 0.5.
				menu.setScaleX(1 / LiquidStorage.SCALE);
				menu.setScaleY(1 / LiquidStorage.SCALE);
				menu.requestLayout();
				resultFlag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultFlag;
	}
	
	public static boolean isOldAndroid(){
		// Uses the same API-11 threshold as the scaling methods.
		return  android.os.Build.VERSION.SDK_INT < 11;
	}
}
