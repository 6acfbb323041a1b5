/*
 * Opens files as input streams, decrypting them into memory when needed, and decodes them as
 * bitmaps or passes them to parsers that build book-related metadata objects. openStream is the
 * shared entry point: encryptType 0 reads the file directly, and any other value gets decrypted
 * bytes from MrswMeCLSupporter under one shared lock. Each loader closes its stream in finally and
 * returns null, or the empty list, when the stream cannot be opened or parsing throws.
 * readEncryptionType turns a marker file's text into the encryptType value the other methods take.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.FileUtils;

import app.book.BookMetadata;
import app.book.KeywordList;
import app.book.ComicMetadata;
import app.book.TileMapMetadata;
import app.book.SpineMetadata;
import app.book.SearchResults;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.dalvozo.mecl.MrswMeCLSupporter;

final public class BitmapLoader2
{
	/**
	 * Only static methods exist, so no instances are created.
	 */
	private BitmapLoader2() {
	}

	// ビットマップをファイルから読み込みます
	public static Bitmap loadBitmap(String filePath, int encryptType)
	{
		return decodeBitmap(filePath, encryptType, null);
	}

	// 指定サイズに合わせて縮小したビットマップをファイルから読み込みます
	public static Bitmap loadSampledBitmap(String filePath, int encryptType, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		InputStream is = null;
		Bitmap bmp = null;

		try
		{
			is = BitmapLoader2.openStream(filePath, encryptType);
			// A value of 1 decodes at full size, which is what happens when either requested
			// dimension is zero or negative.
			int sampleSize = 1;

			if (reqWidth > 0 && reqHeight > 0)
			{
				// 画像本体を読み込んだりせずにBitmapのサイズ情報だけを取得
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, only outWidth and outHeight are filled and no
				// pixels are allocated, but the stream is still consumed.
				BitmapFactory.decodeStream(is, null, options);
				int width = options.outWidth;
				int height = options.outHeight;

				if (reqWidth < width || reqHeight < height)
				{
					// 画像をリサイズして指定されたパラメータに最も近いサイズに近似させる
					final float widthRate = (float)width / (float)reqWidth;
					final float heightRate = (float)height / (float)reqHeight;
					// A 4000x3000 image with a 1000x1000 request gives rates 4.0 and 3.0, so
					// sampleSize is 4 and each side is divided by about 4. Taking the larger rate
					// keeps both sides at or near the request.
					sampleSize = Math.max(Math.round(widthRate), Math.round(heightRate));
				}

				// The bounds pass consumed the stream, so it is opened again, and an encrypted
				// file is decrypted a second time.
				FileUtils.closeQuietly(is);
				is = BitmapLoader2.openStream(filePath, encryptType);
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			// RGB_565 stores 2 bytes per pixel and keeps no alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bmp = BitmapFactory.decodeStream(is, null, options);
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			FileUtils.closeQuietly(is);
		}

		return bmp;
	}

	/**
	 * Makes calls to the decryption supporter in openStream run one at a time across threads.
	 */
	private static final Object decryptLock = new Object();

	/**
	 * When the caller passes options, they are used unchanged; when null is passed, RGB_565
	 * defaults are created.
	 */
	public static Bitmap decodeBitmap(String filePath, int encryptType, BitmapFactory.Options options)
	{
		if (null == options)
		{
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}

		Bitmap bmp = null;
		InputStream is = null;

		try
		{
			is = BitmapLoader2.openStream(filePath, encryptType);
			bmp = BitmapFactory.decodeStream(is, null, options);
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			FileUtils.closeQuietly(is);
		}

		return bmp;
	}

	/**
	 * Returns null if the path does not exist, if decryption gives null, or if opening throws. The
	 * caller owns any stream it gets and must close it. A decrypted file is held whole in memory.
	 */
	public static InputStream openStream(String filePath, int encryptType)
	{
		if (FileUtils.pathExists(filePath))
		{
			try
			{
				if (0 == encryptType)
				{
					return new BufferedInputStream(new FileInputStream(filePath));
				}
				else
				{
					synchronized (decryptLock)
					{
						byte[] bytes = MrswMeCLSupporter.getInstance().getDecryptFileBytes(filePath, encryptType);

						if (null != bytes)
						{
							return new BufferedInputStream(new ByteArrayInputStream(bytes));
						}
					}
				}
			}
			catch (Exception e)
			{
				
			}
		}

		return null;
	}

	public static app.book.BookMetadata loadRecord(String productCode, String filePath, int encryptType)
	{
		app.book.BookMetadata record = null;
		InputStream is = null;

		try
		{
			is = openStream(filePath, encryptType);

			if (null != is)
			{
				record = new MorissueXmlParser().parse(productCode, is);
			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			FileUtils.closeQuietly(is);
		}

		return record;
	}

	/**
	 * The first line, with its BOM removed, becomes the list value, and each later line containing
	 * ".xml" is added as an item. The lines "Title", "a.xml", "notes" give the value "Title" and
	 * the single item "a.xml". A missing file gives an empty list, not null.
	 */
	public static KeywordList loadXmlList(String filePath, int encryptType)
	{
		KeywordList list = new KeywordList();

		if (new File(filePath).exists())
		{
			InputStream is = null;

			try
			{
				is = BitmapLoader2.openStream(filePath, encryptType);

				if (null != is)
				{
					// InputStreamReader without a charset uses the platform default.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line;
					int lineNumber = 0;

					while (null != (line = reader.readLine()))
					{
						if (lineNumber == 0)
						{
							list.setValue(FileUtils.removeBomText(line));
						}
						else if (line.contains(".xml"))
						{
							list.addItem(line);
						}

						lineNumber ++;
					}
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				FileUtils.closeQuietly(is);
			}
		}

		return list;
	}

	public static ComicMetadata loadDescriptor(String filePath, int encryptType)
	{
		ComicMetadata descriptor = null;
		InputStream is = null;

		try
		{
			is = BitmapLoader2.openStream(filePath, encryptType);

			if (null != is)
			{
				descriptor = new MetadataParser().parse(is);
			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			FileUtils.closeQuietly(is);
		}

		return descriptor;
	}

	/**
	 * Synchronized on the class. Reads the whole file, removes the BOM, trims it and maps the
	 * ending suffix to a number. It returns 0 for a missing file or an unknown suffix and -1 if
	 * reading throws.
	 */
	public static synchronized int readEncryptionType(String filePath)
	{
		int encType = 0;
		File n = new File(filePath);

		if (n.exists())
		{
			FileInputStream in = null;

			try
			{
				in = new FileInputStream(n);
				int len = in.available();
				byte[] buffer = new byte[len];
				in.read(buffer, 0, len);
				buffer = FileUtils.removeBom(buffer, buffer.length);
				String value = new String(buffer, "UTF-8").trim();

				if (value.endsWith("+municrypt2"))
				{
					encType = 3;
				}
				else if (value.endsWith("+municrypt"))
				{
					encType = 2;
				}
				else if (value.endsWith("+mcrypt"))
				{
					encType = 1;
				}
				else if (value.endsWith("htmlpackage"))
				{
					encType = 12;
				}
				else if (value.endsWith("htmlpackage.legacy"))
				{
					encType = 11;
				}
			}
			catch (Exception e)
			{
				encType = -1;
			}
			finally
			{
				FileUtils.closeQuietly(in);
			}
		}

		return encType;
	}

	/**
	 * Same open, parse and close pattern, here using SlicesParser.
	 */
	public static TileMapMetadata loadConfig(String filePath, int encryptType)
	{
		TileMapMetadata map = null;
		InputStream is = null;

		try
		{
			is = BitmapLoader2.openStream(filePath, encryptType);

			if (null != is)
			{
				map = new SlicesParser().parse(is);
			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			FileUtils.closeQuietly(is);
		}

		return map;
	}

	/**
	 * Same pattern, using SlideshowParser.
	 */
	public static SpineMetadata loadMeta(String filePath, int encryptType)
	{
		SpineMetadata info = null;
		InputStream is = null;

		try
		{
			is = BitmapLoader2.openStream(filePath, encryptType);

			if (null != is)
			{
				info = new SlideshowParser().parse(is);
			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			FileUtils.closeQuietly(is);
		}

		return info;
	}

	/**
	 * Same pattern, using StringsParser.
	 */
	public static SearchResults loadLayout(String filePath, int encryptType)
	{
		SearchResults layout = null;
		InputStream is = null;

		try
		{
			is = BitmapLoader2.openStream(filePath, encryptType);

			if (null != is)
			{
				layout = new StringsParser().parse(is);
			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			FileUtils.closeQuietly(is);
		}

		return layout;
	}
}
