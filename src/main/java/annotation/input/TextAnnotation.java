/*
 * Represents a text note drawn inside a rectangle, with a color type, an optional timestamp and
 * its text. It is built from a string map read back from XML, or created fresh with a generated id
 * and the default color type. The timestamp travels as a yyyy/MM/dd HH:mm:ss string under the
 * Title key, and writeToXml emits Title, Text, ColorType and Rect for the map constructor to read
 * back. getHitArea decides which part of the rectangle a document point touches by trying
 * overlapping regions in a fixed order, with selection state from AnnotationDefaults limiting
 * which regions count.
 */
package annotation.input;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import app.util.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.library.ResourceIds;

import org.xmlpull.v1.XmlSerializer;

public class TextAnnotation extends ViewerAnnotation
		{
	/**
	 * Side of the square top-left handle in document units; unlike the other regions it is not
	 * divided by contentScale.
	 */
	private static final int TOUCH_TARGET_RADIUS = 90;
	/**
	 * Shared by parsing and formatting so the Title string round-trips; the fixed pattern and
	 * locale keep the text independent of the device locale.
	 */
	private static SimpleDateFormat DATE_FORMAT = 
			new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
	/**
	 * Counter for ids of annotations made with the no-argument constructor: the first gets 1000000
	 * and each later one gets the next integer.
	 */
	private static int nextInputId = 1000000;

	private Date date = null;
	private int colorType = 1;
	private String text = null;
	private Rect rect = new Rect();
	private String description = null;
	private String label = null;

	public TextAnnotation() {
		super(nextInputId);
		++nextInputId;
		this.setColorType(AnnotationDefaults.getInstance().getDefaultColorType(getType()));
	}

	/**
	 * A Title that is empty or fails to parse leaves date null, while ColorType must be a number
	 * or Integer.parseInt throws. The parsed Rect is copied into this instance's own Rect.
	 */
	public TextAnnotation(int annotationId, Map<String, String> data) {
		super(annotationId);
		setDateFromString(data.get("Title"));
		String typeText = data.get("ColorType");
		setColorType(Integer.parseInt(typeText));
		setText(data.get("Text"));
		Rect rect = InputDataStore.parseRect(data.get("Rect"));
		setRect(rect);
	}

	/**
	 * Keeps the original id and copies the rect values into a new Rect, but shares the same Date
	 * object. Label and description are not copied and stay null.
	 */
	private TextAnnotation(TextAnnotation victim) {
		super(victim.getAnnotationId());
		setDate(victim.date);
		setColorType(victim.colorType);
		setText(victim.text);
		setRect(victim.rect);
	}

	/**
	 * An empty value leaves date as it was, while an unparseable one clears it to null.
	 */
	private void setDateFromString(String dateValue) {
		if (!TextUtils.isEmpty(dateValue)) {
			try {
				this.date = DATE_FORMAT.parse(dateValue);
			} catch (ParseException e) {
				this.date = null;
			}
		}
	}

	private void setRect(Rect r) {
		this.rect.set(r);
	}

	/**
	 * Counts only while this annotation is selected. The region is a square of TOUCH_TARGET_RADIUS
	 * measured from the top-left corner, bounds inclusive; for example, left 100 and top 200 give
	 * x 100..190, y 200..290. contentScale is not used.
	 */
	private boolean isOnTopLeftHandle(int documentX, int documentY,
			float contentScale) {
		boolean result = false;
		if (!AnnotationDefaults.getInstance().isSelected(getAnnotationId())) {
			// 選択されていない注釈は判定対象外
			return result;
		}
		int handleRadius = TOUCH_TARGET_RADIUS;
		if (this.rect.left > documentX) {
			return result;
		}
		if (this.rect.left + handleRadius < documentX) {
			return result;
		}
		if (this.rect.top > documentY) {
			return result;
		}
		if (this.rect.top + handleRadius < documentY) {
			return result;
		}
		return true;
	}

	/**
	 * Tests a strip across the rect's full width reaching 60/contentScale down from the top, so at
	 * scale 2.0 the strip is 30 document units tall.
	 */
	private boolean isOnLeftEdge(int documentX, int documentY,
			float contentScale) {
		boolean result = false;
		if (this.rect.left > documentX) {
			return result;
		}
		if (this.rect.right < documentX) {
			return result;
		}
		if (this.rect.top > documentY) {
			return result;
		}
		if (this.rect.top + (60 / contentScale) < documentY) {
			return result;
		}
		return true;
	}

	/**
	 * Tests a box ending at the right edge, 120/contentScale wide and 60/contentScale tall from
	 * the top. At scale 1 with right 300, that is x 180..300 and y top..top+60.
	 */
	private boolean isOnTopRightHandle(int documentX, int documentY,
			float contentScale) {
		boolean result = false;
		if (this.rect.right - (120 / contentScale) > documentX) {
			return result;
		}
		if (this.rect.right < documentX) {
			return result;
		}
		if (this.rect.top > documentY) {
			return result;
		}
		if (this.rect.top + (60 / contentScale) < documentY) {
			return result;
		}
		return true;
	}
	
	/**
	 * Tests a square of side 60/contentScale ending at the bottom-right corner; at scale 0.5 it
	 * spans 120 document units each way.
	 */
	private boolean isOnBottomRightHandle(
			int documentX, int documentY, float contentScale) {
		boolean result = false;
		if (this.rect.right - (60 / contentScale) > documentX) {
			return result;
		}
		if (this.rect.right < documentX) {
			return result;
		}
		if (this.rect.bottom - (60 / contentScale) > documentY) {
			return result;
		}
		if (this.rect.bottom < documentY) {
			return result;
		}
		return true;
	}

	/**
	 * Inclusive bounds test on rect; contentScale is not used.
	 */
	private boolean containsPoint(int documentX, int documentY,
			float contentScale) {
		boolean result = false;
		if (this.rect.left > documentX) {
			return result;
		}
		if (this.rect.right < documentX) {
			return result;
		}
		if (this.rect.top > documentY) {
			return result;
		}
		if (this.rect.bottom < documentY) {
			return result;
		}
		return true;
	}

	@Override
	public ViewerAnnotation copy() {
		return new TextAnnotation(this);
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the internal Rect, so a caller that changes it resizes this annotation.
	 */
	@Override
	public Rect getRect() {
		return rect;
	}

	public void setRectBounds(int left, int top, int right, int bottom) {
		this.rect.set(left, top, right, bottom);
	}

	@Override
	public int getType() {
		return 2;
	}

	/**
	 * Maps color types 1 to 6 to color-name resources; any other value yields 0.
	 */
	@Override
	public int getColorNameResId() {
		int resId = 0;
		switch (this.colorType) {
		case 1: 
			resId = ResourceIds.colorNameWhite;
			break;
		case 2: 
			resId = ResourceIds.colorNameYellow;
			break;
		case 3: 
			resId = ResourceIds.colorNameOrange;
			break;
		case 4: 
			resId = ResourceIds.colorNamePurple;
			break;
		case 5: 
			resId = ResourceIds.colorNameGreen;
			break;
		case 6: 
			resId = ResourceIds.colorNameRed;
			break;
		}
		return resId;
	}

	/**
	 * Uses the same 1 to 6 mapping as getColorNameResId, but to icon resources; other values yield
	 * 0.
	 */
	public int getIconResId() {
		int resId = 0;
		switch (this.colorType) {
		case 1: 
			resId = ResourceIds.iconWhite;
			break;
		case 2: 
			resId = ResourceIds.iconYellow;
			break;
		case 3: 
			resId = ResourceIds.iconOrange;
			break;
		case 4: 
			resId = ResourceIds.iconPurple;
			break;
		case 5: 
			resId = ResourceIds.iconGreen;
			break;
		case 6: 
			resId = ResourceIds.iconRed;
			break;
		}
		return resId;
	}

	@Override
	public Bitmap getIcon(Context context) {
		Resources res = context.getResources();
		int resId = getIconResId();
		Bitmap iconBitmap = BitmapFactory.decodeResource(res, resId);
		return iconBitmap;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String getText() {
		return StringUtils.nullToEmpty(text);
	}

	/**
	 * Formats with the device's medium date format and time format joined by a space, unlike
	 * getDateString, which uses the fixed pattern. The result is empty when no date is set.
	 */
	@Override
	public String getDateText(Context context) {
		String dateText = null;
		if (date != null) {
			DateFormat dateFormat = android.text.format.DateFormat
					.getMediumDateFormat(context);
			DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(context);
			dateText = String.format("%s %s", 
					dateFormat.format(date),
					timeFormat.format(date));
		}
		return StringUtils.nullToEmpty(dateText);
	}

	/**
	 * YYYY/MM/DD HH:MM:SS形式の表示日文字列を取得する。
	 * 
	 * @return 表示日文字列
	 */
	public String getDateString() {
		String dateString = null;
		if (date != null) {
			dateString = DATE_FORMAT.format(date);
		}
		return StringUtils.nullToEmpty(dateString);
	}

	/**
	 * Returns 10 for the top-left handle, 5 for top-right, 1 for the top strip, 3 for
	 * bottom-right, 2 for inside and -1 for none. Order matters because the regions overlap: for
	 * an unselected rect (0,0,300,200) at scale 1, point (250,30) lies in both the top-right box
	 * and the top strip and gets 5. A selected annotation can only report 10 or -1.
	 */
	public int getHitArea(
			final int documentX, final int documentY,
			final float contentScale) {
		int area = -1;
		if (this.isOnTopLeftHandle(documentX, documentY, contentScale)) {
			area = 10;
			return area;
		}
		if (AnnotationDefaults.getInstance().isSelected(getAnnotationId())) {
			// 選択状態なら他の領域はヒットさせない
			return area;
		}
		if (this.isOnTopRightHandle(documentX, documentY, contentScale)) {
			area = 5;
			return area;
		}
		if (this.isOnLeftEdge(documentX, documentY, contentScale)) {
			area = 1;
			return area;
		}
		if (this.isOnBottomRightHandle(documentX, documentY, contentScale)) {
			area = 3;
			return area;
		}
		if (this.containsPoint(documentX, documentY, contentScale)) {
			area = 2;
			return area;
		}
		return area;
	}

	/**
	 * Same range test as in LineAnnotation, but applied to rect's left and right with no
	 * tolerance. For example, range 100..150 and rect 120..400 match on the left edge.
	 */
	protected boolean intersectsHorizontalRange(
			int columnStartX, int columnWidth) {
		if ((this.rect.left >= columnStartX)
				&& (this.rect.left <= columnStartX + columnWidth)) {
			return true;
		}
		if ((this.rect.right >= columnStartX)
				&& (this.rect.right <= columnStartX + columnWidth)) {
			return true;
		}
		return (this.rect.left < columnStartX)
				&& (this.rect.right > columnStartX + columnWidth);
	}

	public void setColorType(int colorType) {
		this.colorType = colorType;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ inputId=").append(getAnnotationId());
		sb.append(", title=").append(this.getDateString());
		sb.append(", colorType=").append(this.colorType);
		sb.append(", text=").append(this.getText());
		sb.append(", drawRect=").append(this.rect);
		sb.append(" }");
		return sb.toString();
	}

	/**
	 * Writes the keys the map constructor reads. The Title string is empty when no date is set,
	 * and the constructor turns that back into a null date.
	 */
	@Override
	protected XmlSerializer writeToXml(XmlSerializer xml) throws IOException {
		xml.startTag(null, "Title");
		xml.text(getDateString());
		xml.endTag(null, "Title");
		xml.startTag(null, "Text");
		xml.text(InputDataStore.escapeXml(getText()));
		xml.endTag(null, "Text");
		xml.startTag(null, "ColorType");
		xml.text(String.valueOf(colorType));
		xml.endTag(null, "ColorType");
		xml.startTag(null, "Rect");
		xml.text(InputDataStore.rectToString(rect));
		xml.endTag(null, "Rect");
		return xml;
	}
	
}
