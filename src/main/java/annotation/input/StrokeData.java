/*
 * Represents a freehand line as points with one erase flag per point, plus a color, a width and a
 * growing bounding box. A flag at index i marks the segment from point i to point i+1 as erased.
 * The two eraser methods set flags rather than remove points, and splitAtErase turns the flags
 * into separate visible strokes for saving. Instances are built from parsed XML values, from
 * per-type defaults, or by copying.
 */
package annotation.input;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import app.util.DisplayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 *	線 (フリーハンド)
 */
public class StrokeData extends ViewerAnnotation
{
	private int color = 0;
	private float stroke = 0;
	private ArrayList<Point> points = new ArrayList<>();
	/**
	 * Kept the same length as points by every add and by clear.
	 */
	private ArrayList<Boolean> eraseFlags = new ArrayList<>();
	/**
	 * Starts as an empty Rect at the origin and only grows, so it covers (0,0) as well as every
	 * point. The erasers use it as a quick rejection test.
	 */
	private Rect bounds = new Rect();

	/**
	 *	XMLから読み込んだ値で生成
	 */
	public StrokeData(int annotationId, Map<String, String> attrs)
	{
		super(annotationId);
		String s = attrs.get("Color");
		if(!TextUtils.isEmpty(s)) {
			// Color is optional and stays 0 when absent. Stroke is required, because
			// Float.parseFloat throws NullPointerException on a missing value.
			setColor(InputDataStore.parseColor(s));
		}
		setStroke(Float.parseFloat(attrs.get("Stroke")));
		points = InputDataStore.parsePoints(attrs.get("VectorData"));
		int size = points.size();
		for(int i = 0; i < size; i++) {
			// Points read from XML all start unerased, because erased parts were dropped when
			// saving.
			eraseFlags.add(false);
			bounds.union(points.get(i).x, points.get(i).y);
		}
	}

	/**
	 * デフォルト値で線アノテーション生成
	 */
	public StrokeData(Context context)
	{
		setColor(AnnotationDefaults.getInstance().getDefaultColor(context, getType()));
		setStroke(AnnotationDefaults.getInstance().getDefaultStrokeWidth(context, getType()));
	}

	/**
	 *	複製用
	 */
	private StrokeData(StrokeData data)
	{
		setColor(data.color);
		setStroke(data.stroke);
		int size = data.getPoints().size();
		for(int i = 0; i < size; i++) {
			// Copies points and their flags together, so erased segments stay erased in the copy.
			appendPointWithErase(data.getPoints().get(i), data.getSelectionStates().get(i));
		}
	}

	private StrokeData(StrokeData data, ArrayList<Point> points)
	{
		setColor(data.color);
		setStroke(data.stroke);
		int size = points.size();
		for(int i = 0; i < size; i++) {
			// Builds one piece for splitAtErase with the same color and width. Points are appended
			// from the given list, so the caller may clear that list afterwards.
			appendPoint(points.get(i));
		}
	}

	@Override
	public ViewerAnnotation copy()
	{
		return new StrokeData(this);
	}

	@Override
	public int getColor()
	{
		return color;
	}

	@Override
	public ArrayList<Point> getPoints()
	{
		return points;
	}

	@Override
	public ArrayList<Boolean> getSelectionStates()
	{
		return eraseFlags;
	}

	@Override
	public int getType()
	{
		return InputDataStore.TYPE_STROKE;
	}

	@Override
	public float getStrokeWidth()
	{
		return stroke;
	}

	/**
	 *	XML形式の出力
	 */
	@Override
	protected XmlSerializer writeToXml(XmlSerializer serializer) throws IOException
	{
		serializer.startTag(null, "Stroke");
		serializer.text(String.valueOf(getStrokeWidth()));
		serializer.endTag(null, "Stroke");
		serializer.startTag(null, "Color");
		serializer.text(InputDataStore.toHexColor(color));
		serializer.endTag(null, "Color");
		serializer.startTag(null, "VectorData");
		// These tag names match the keys that the XML constructor reads back.
		serializer.text(InputDataStore.pointsToString(points));
		serializer.endTag(null, "VectorData");
		return serializer;
	}

	/**
	 *	座標点追加
	 */
	public void appendPoint(Point point)
	{
		appendPointWithErase(point, false);
	}

	/**
	 *	座標点追加
	 */
	public void appendPointWithErase(Point point, boolean erase)
	{
		points.add(point);
		eraseFlags.add(erase);
		bounds.left = Math.min(bounds.left, point.x);
		bounds.top = Math.min(bounds.top, point.y);
		bounds.right = Math.max(bounds.right, point.x);
		bounds.bottom = Math.max(bounds.bottom, point.y);
	}

	/**
	 * 消し線の位置で分割する（点が1つ以下の末尾は捨てる）
	 */
	protected ArrayList<StrokeData> splitAtErase()
	{
		ArrayList<StrokeData> result = new ArrayList<>();

		int size = points.size();
		if(size < 2) {
			return result;
		}

		ArrayList<Point> list = new ArrayList<>();
		// Trace: five points with only flag 1 set. Points 0 and 1 form a piece that ends at the
		// flagged point, so segment 1 to 2 is dropped. The loop then collects points 2, 3 and 4,
		// which become the second piece at the last index.
		for (int i = 0; i < size; ++i) {
			if (eraseFlags.get(i)) {
				if (list.size() > 0) {
					list.add(points.get(i));
					result.add(new StrokeData(this, list));
					list.clear();
				}
			} else {
				list.add(points.get(i));
			}
			// A trailing piece with only one point is discarded.
			if (i == size - 1 && list.size() > 1) {
				result.add(new StrokeData(this, list));
			}
		}

		return result;
	}

	/**
	 *	クリア (全点を削除)
	 */
	public boolean clear()
	{
		// Reports true even for a stroke that was already empty; bounds is left unchanged.
		points.clear();
		eraseFlags.clear();
		return true;
	}

	/**
	 *	範囲消しゴム
	 */
	public boolean eraseInRange(int xleft, int width, int bottom)
	{
		// Rejects the whole stroke when its box misses the band from y 0 to bottom and from xleft
		// to xleft + width. The segment tests after this use only x.
		if(!DisplayUtils.intersectsRange(bounds, xleft, 0, xleft + width, bottom)) {
			return false;
		}

		int size = points.size();
		boolean erased = false;
		for(int i = 0; i < size - 1; i++) {
			// Segments that are already erased are skipped, so erased reports only new changes.
			if(eraseFlags.get(i)) {
				continue;
			}
			Point p1 = points.get(i);
			Point p2 = points.get(i + 1);
			int left = Math.min(p1.x, p2.x);
			// The left end counts when it lies in [xleft, xleft + width]; otherwise the right end
			// must lie strictly inside, or the segment must span the band.
			if(left >= xleft && left <= xleft + width) {
				eraseFlags.set(i, true);
				erased = true;
				continue;
			}
			int right = Math.max(p1.x, p2.x);
			// With xleft 100 and width 20, a segment spanning x 80 to 105 is hit by its right end
			// and one spanning 90 to 130 is hit by its left end. A segment from 80 to 100 is not
			// hit, because its right end must be strictly greater than xleft.
			if((right > xleft && right < xleft + width) || (left < xleft && right >= xleft + width)) {
				eraseFlags.set(i, true);
				erased = true;
			}
		}
		return erased;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{ color="); sb.append(color);
		sb.append(", stroke="); sb.append(stroke);
		sb.append(", pointList="); sb.append(points);
		sb.append(", eraseList="); sb.append(eraseFlags);
		sb.append(" }");
		return sb.toString();
	}

	/**
	 *	範囲消しゴム (指定座標から一定距離以内にあるものは消す)
	 */
	public boolean eraseNear(int x, int y, float scale)
	{
		// 許容距離を表示倍率で補正
		final int PIXEL = (int)(10 / scale);

		// PIXEL is 10 divided by the display scale, truncated: scale 2 gives 5 and scale 0.5 gives
		// 20.
		if(!DisplayUtils.intersectsRange(bounds, x - PIXEL, y - PIXEL, x + PIXEL, y + PIXEL)) {
			return false;
		}

		int size = points.size();
		boolean erased = false;
		for(int i = 0; i < size - 1; i++) {
			if(eraseFlags.get(i)) {
				continue;
			}
			Point p1 = points.get(i);
			Point p2 = points.get(i + 1);
			int xleft = Math.min(p1.x, p2.x);
			int ytop = Math.min(p1.y, p2.y);
			int xright = Math.max(p1.x, p2.x);
			int ybottom = Math.max(p1.y, p2.y);
			// Flags a segment when the point lies inside the segment's box grown by PIXEL on every
			// side. This is a box test, not a distance to the line, so a diagonal segment is hit
			// anywhere in its box.
			if(xleft - PIXEL <= x && ytop - PIXEL <= y && xright + PIXEL >= x && ybottom + PIXEL >= y) {
				eraseFlags.set(i, true);
				erased = true;
			}
		}
		return erased;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public void setStroke(float stroke)
	{
		this.stroke = stroke;
	}
}
