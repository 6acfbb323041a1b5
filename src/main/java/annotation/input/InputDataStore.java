/*
 * Persists annotation sheets as one XML document per path under the app's private "xml" directory,
 * and rebuilds them on load. Saving walks a sorted map of sheets. Each InputSheet writes its own
 * Sheet element into a shared serializer, and the resulting string is written to InputData.xml.
 * Loading runs a pull parser whose events feed handleStartTag, handleAttribute, handleText and
 * buildSheet. These share the instance fields inputData, sheetId, currentType, currentIndex and
 * attributes as parse state. The child texts of each InputData element are gathered into a map
 * keyed by tag name and handed to the annotation constructor chosen by the type attribute.
 */
package annotation.input;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Xml;

import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 *	入力情報保持クラス
 */
public class InputDataStore
{
	/** 線 */
	public static final int TYPE_STROKE = 1;

	/** コメント */
	public static final int TYPE_COMMENT = 2;

	/** 図形 */
	public static final int TYPE_SHAPE = 3;

	/** インスタンス */
	private static InputDataStore instance = null;

	/** 現在の入力情報リストのバッファ */
	private ArrayList<ViewerAnnotation> inputData = null;

	/** 現在のシートID */
	private String sheetId = null;

	/** 現在のタイプ */
	private int currentType = 0;

	/** タグのインデックス */
	private int currentIndex = 0;

	/** INPUT_DATA タグの属性リスト */
	private Map<String, String> attributes = null;

	/**
	 * コンストラクタ
	 */
	private InputDataStore() {}

	/**
	 * 色コードを16進数の文字列に変換
	 */
	protected static String toHexColor(int color)
	{
		// Builds "#AARRGGBB" in lowercase hex, padding each channel to two digits. For example,
		// alpha 255, red 10, green 11 and blue 12 give "#ff0a0b0c", which parseColor reads back.
		StringBuilder sb = new StringBuilder();
		sb.append("#");
		String hex = Integer.toHexString(Color.alpha(color));
		if(hex.length() == 1) hex = "0" + hex;
		sb.append(hex);
		hex = Integer.toHexString(Color.red(color));
		if(hex.length() == 1) hex = "0" + hex;
		sb.append(hex);
		hex = Integer.toHexString(Color.green(color));
		if(hex.length() == 1) hex = "0" + hex;
		sb.append(hex);
		hex = Integer.toHexString(Color.blue(color));
		if(hex.length() == 1) hex = "0" + hex;
		sb.append(hex);
		return sb.toString();
	}

	/**
	 * XML用エスケープ
	 */
	protected static String escapeXml(String text)
	{
		// Null and empty text both come out as "". The ampersand is replaced first so that the
		// ampersands of the entities added later are not escaped a second time.
		if(!TextUtils.isEmpty(text)) {
			text = text.replace("&", "&amp;");
			text = text.replace("<", "&lt;");
			text = text.replace(">", "&gt;");
			text = text.replace("\"", "&quot;");
			text = text.replace("'", "&apos;");
		} else {
			text = "";
		}
		return text;
	}

	/**
	 * 座標をXML形式の文字列に変換
	 */
	protected static String pointsToString(ArrayList<Point> points)
	{
		// Joins points as "x,y" pairs separated by single spaces, with no trailing space. For
		// example, (1,2) and (3,4) become "1,2 3,4", the form parsePoints splits.
		StringBuilder sb = new StringBuilder();
		int size = points.size();
		for(int i = 0; i < size; i++) {
			Point point = points.get(i);
			sb.append(point.x);
			sb.append(",");
			sb.append(point.y);
			if(i < size - 1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * 範囲をXML形式の文字列に変換
	 */
	protected static String rectToString(Rect rect)
	{
		String s = null;
		if(rect != null) {
			// Writes left, top, width and height rather than right and bottom. A null rect yields
			// "".
			s = String.format(Locale.JAPAN, "%d,%d,%d,%d", rect.left, rect.top, rect.width(), rect.height());
		}
		return StringUtils.nullToEmpty(s);
	}

	/**
	 * XML形式の色コードから変換
	 */
	protected static int parseColor(String s)
	{
		return Color.parseColor(s);
	}

	/**
	 * XML形式の座標リストから変換
	 */
	protected static ArrayList<Point> parsePoints(String s)
	{
		// Null or empty text gives an empty list. Each space-separated token must be "x,y" with
		// integers; otherwise parseInt or the array index throws to the caller.
		ArrayList<Point> points = new ArrayList<>();
		if(!TextUtils.isEmpty(s)) {
			String[] ordinates = s.split(" ");
			for(String ordinate : ordinates) {
				String[] pos = ordinate.split(",");
				int x = Integer.parseInt(pos[0]);
				int y = Integer.parseInt(pos[1]);
				points.add(new Point(x, y));
			}
		}
		return points;
	}

	/**
	 * XML形式の範囲から変換
	 */
	protected static Rect parseRect(String s)
	{
		Rect rect = new Rect();
		if(!TextUtils.isEmpty(s)) {
			try {
				String[] values = s.split(",");
				int x = Integer.parseInt(values[0]);
				int y = Integer.parseInt(values[1]);
				// Adds width and height back onto the origin, so "10,20,30,40" becomes left 10,
				// top 20, right 40, bottom 60. Empty input returns an empty Rect.
				rect.set(x, y, x + Integer.parseInt(values[2]), y + Integer.parseInt(values[3]));
			} catch (NullPointerException e) {
				// nop
			}
		}
		return rect;
	}

	/**
	 * シート削除
	 */
	public static void deleteSheet(Context context, String sheetId)
	{
		File dir = context.getDir("xml", Context.MODE_PRIVATE);
		// Removes only that sheet's InputData.xml; the sheet's subdirectory stays.
		File file = new File(FileUtils.joinPath(dir.getPath(), sheetId), "InputData.xml");
		file.delete();
	}

	/**
	 * 入力情報全削除
	 */
	public static void deleteAll(Context context)
	{
		File file = context.getDir("xml", Context.MODE_PRIVATE);
		// Wipes the whole private "xml" directory, including the saved sheets of every path.
		deleteRecursive(file);
	}

	/**
	 * ディレクトリを中身ごと削除
	 */
	private static void deleteRecursive(File file)
	{
		File[] children = file.listFiles();
		if(children != null) {
			for(File child : children) {
				// Children are removed first because File.delete fails on a directory that is not
				// empty.
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/**
	 *	書き出し用メソッド
	 */
	protected static boolean saveSheets(Context context, String path, SortedMap<String, InputSheet> sheetsById)
	{
		String xml = buildXml(sheetsById);
		if(xml == null) {
			// A null string means serialization failed, so nothing is written and any existing
			// file is kept.
			return false;
		}
		File dir = context.getDir("xml", Context.MODE_PRIVATE);
		File fileWithDir = new File(dir, path);
		if(!fileWithDir.exists()) {
			// mkdir creates only the last level; writeFile later runs mkdirs on the parent as
			// well.
			fileWithDir.mkdir();
		}
		String filename = FileUtils.joinPath(fileWithDir.getPath(), "InputData.xml");
		return writeFile(filename, xml);
	}

	/**
	 * インスタンス取得
	 */
	public static synchronized InputDataStore getInstance()
	{
		// Creates the single shared instance lazily; synchronization stops two first callers from
		// each building one.
		if(instance == null) {
			instance = new InputDataStore();
		}
		return instance;
	}

	/**
	 *	XMLファイル作成
	 */
	private static String buildXml(SortedMap<String, InputSheet> sheetsById)
	{
		XmlSerializer serializer = Xml.newSerializer();

		// 出力先
		StringWriter implStringWriter = new StringWriter();

		try {
			serializer.setOutput(implStringWriter);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "InputDataRoot");

			// version
			serializer.attribute(null, "version", "1.0.1");
			serializer.attribute(null, "xmlns", "http://www.publisher.example/2010/issue/annotation");

			// Sheetタグ
			for (InputSheet sheet : sheetsById.values()) {
				// Sheets are written in the map's key order, and the serializer each sheet returns
				// is the one used for the next sheet.
				serializer = sheet.writeXml(serializer);
			}

			serializer.endTag(null, "InputDataRoot");
			serializer.endDocument();
		} catch (Exception e) {
			// Any failure, including the checked exceptions that InputSheet.writeXml rethrows
			// unchecked, becomes null so that saveSheets can report false.
			return null;
		}
		return implStringWriter.toString();
	}

	/**
	 *	属性に対応する値を保持
	 */
	private void handleAttribute(String name, String attribute, String value)
	{
		if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(attribute)) {
			if(attribute.equals("id")) {
				// An id attribute on any tag replaces the current sheet id. loadSheets uses that
				// id as the map key when a sheet closes, so the Sheet tag's id must be the last
				// one seen before InputDataList ends.
				sheetId = value;
			}
			if(attribute.equals("type")) {
				// A non-numeric type value throws NumberFormatException, which loadSheets does not
				// catch.
				currentType = Integer.parseInt(value);
			}
		}
	}

	/**
	 *	シートデータ生成
	 */
	private InputSheet buildSheet(String tagName)
	{
		if(TextUtils.isEmpty(tagName)) {
			return null;
		}

		// タグに対応したインスタンス生成
		if(tagName.equals("InputData")) {
			ViewerAnnotation viewer = null;
			// currentType carries over from the last type attribute seen. The values 1, 2 and 3
			// select StrokeData, TextAnnotation and LineAnnotation; any other value leaves viewer
			// null.
			switch(currentType) {
			// 線
			case TYPE_STROKE:
				viewer = new StrokeData(currentIndex, attributes);
				break;

			// コメント
			case TYPE_COMMENT:
				viewer = new TextAnnotation(currentIndex, attributes);
				break;

			// 図形
			case TYPE_SHAPE:
				viewer = new LineAnnotation(currentIndex, attributes);
				break;
			}
			inputData.add(viewer);
			// currentIndex numbers InputData elements across the whole file, not per sheet, and
			// becomes the annotation id. It is reset only when InputDataRoot starts.
			currentIndex++;
			// Because the map is cleared right after construction, each constructor must read the
			// values it needs at once. The next InputData start tag also installs a fresh map.
			attributes.clear();
		} else if(tagName.equals("InputDataList")) {
			// InputSheet copies the list, so clearing the shared buffer right afterwards leaves
			// the finished sheet intact and starts the next sheet empty.
			InputSheet sheet = new InputSheet(sheetId, inputData);
			inputData.clear();
			return sheet;
		}
		return null;
	}

	/**
	 *	タグ開始処理
	 */
	private void handleStartTag(String name)
	{
		if(!TextUtils.isEmpty(name)) {
			if(name.equals("InputDataRoot")) {
				currentIndex = 0;
			}
			if(name.equals("InputData")) {
				attributes = new HashMap<>();
			}
		}
	}

	/**
	 *	InputData タグ内のテキスト処理
	 */
	private void handleText(String name, String text)
	{
		if(!TextUtils.isEmpty(name)) {
			// name holds the most recent start tag, so the text inside child elements such as
			// Stroke, Color or VectorData is stored under that child's tag name.
			attributes.put(name, text);
		}
	}

	/**
	 * ファイル書き出し.
	 * @param path		ファイルパス
	 * @param content	書き出しテキスト
	 * @return			true:成功 false:失敗
	 */
	private static boolean writeFile(String path, String content)
	{
		FileOutputStream out = null;
		OutputStreamWriter writer = null;
		PrintWriter outWriter = null;

		try {
			// ファイルオブジェクト生成
			File file = new File(path);
			file.getParentFile().mkdirs();

			// ファイルが存在すれば消す
			if(file.exists()) {
				file.delete();
			}

			// Any old file was deleted just above, so opening in append mode still starts from an
			// empty file and the result holds only this content.
			out = new FileOutputStream(file, true);
			writer = new OutputStreamWriter(out, "UTF-8");
			outWriter = new PrintWriter(writer);
			outWriter.write(content);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			FileUtils.closeQuietly(outWriter);
			FileUtils.closeQuietly(writer);
			FileUtils.closeQuietly(out);
		}
	}

	/**
	 * XMLファイル解析
	 * @return 入力情報リスト
	 */
	protected HashMap<String, InputSheet> loadSheets(Context context, String path)
	{
		// A missing file or a parse error is swallowed. The caller then gets the sheets completed
		// before the failure, possibly an empty map.
		HashMap<String, InputSheet> sheets = new HashMap<>();
		FileInputStream in = null;
		String name = null;
		try {
			File dir = context.getDir("xml", Context.MODE_PRIVATE);
			File fileWithDir = new File(dir, path);
			if(!fileWithDir.exists()) {
				// As in saveSheets, the path's directory is created when absent, even though only
				// reading follows.
				fileWithDir.mkdir();
			}
			String filename = FileUtils.joinPath(fileWithDir.getPath(), "InputData.xml");
			in = new FileInputStream(filename);
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			// Every tab is removed before parsing, including tabs inside text values, so tab
			// indentation never reaches handleText.
			String content = FileUtils.removeBomText(new String(bytes)).replace("\t", "");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(content));

			// ハンドラー初期化
			inputData = new ArrayList<>();
			attributes = new HashMap<>();

			for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch(eventType) {
				// 子要素の始まりを表す形式の場合
				case XmlPullParser.START_TAG:
					name = parser.getName();
					handleStartTag(name);
					// タグの属性も取得できます
					for(int i = 0; i < parser.getAttributeCount(); i++) {
						String attribute = parser. getAttributeName(i);
						String value = parser. getAttributeValue(i);
						// 属性に対応する処理
						handleAttribute(name, attribute, value);
					}
					break;
				// 子タグの終了
				case XmlPullParser.END_TAG:
					// Only a closing InputDataList produces a sheet; a closing InputData only
					// appends an annotation to the buffer.
					InputSheet sheet = buildSheet(parser.getName());
					if(null != sheet) {
						// Sheets are keyed by the last id seen, so a later sheet with the same id
						// replaces the earlier one.
						sheets.put(sheetId, sheet);
					}
					break;
				// タグ内にテキストがあった場合
				case XmlPullParser.TEXT:
					String text = parser.getText();
					// Once tabs are stripped, tab-and-newline indentation between tags reduces to
					// a bare "\n", which is skipped here.
					if(text != null && !text.equals("\n")) {
						handleText(name, text);
					}
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			// do nothing
		} catch (XmlPullParserException e) {
			// do nothing
		} finally {
			FileUtils.closeQuietly(in);
		}
		return sheets;
	}
}
