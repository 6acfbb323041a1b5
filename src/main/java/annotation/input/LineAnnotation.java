/*
 * Represents a straight line annotation with a color, a stroke width and two document points. It
 * is built either from a string map read back from XML or with per-type defaults taken from a
 * Context. writeToXml emits the Stroke, Color and VectorData keys that the map constructor reads,
 * so saved lines load back with the same values. isPointNear and intersectsHorizontalRange both
 * test the line's bounding box, widened on every side by the stroke width rounded to an int.
 */
package annotation.input;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class LineAnnotation extends ViewerAnnotation {
	private int color = 0;
	private float strokeWidth = 0.0f;
	private Point startPoint = new Point();
	private Point endPoint = new Point();

	/**
	 * Color is optional and keeps 0 when its value is empty, but Stroke must be present and
	 * numeric or Float.parseFloat throws. VectorData replaces the default (0,0) points only when
	 * it yields exactly two points; any other count leaves both points at the origin.
	 */
	public LineAnnotation(int annotationId, Map<String, String> data) {
		super(annotationId);
		String colorHexValue = data.get("Color");
		if (!TextUtils.isEmpty(colorHexValue)) {
			int color = InputDataStore.parseColor(colorHexValue);
			setColor(color);
		}
		String strokeValue = data.get("Stroke");
		setStrokeWidth(Float.parseFloat(strokeValue));
		String pointData = data.get("VectorData");
		ArrayList<Point> points = InputDataStore.parsePoints(pointData);
		if (points.size() == 2) {
			startPoint = points.get(0);
			endPoint = points.get(1);
		}
	}
	
	/**
	 * Uses the no-argument base constructor, so the annotation id stays 0. Color and stroke width
	 * come from the defaults registered for type 3.
	 */
	public LineAnnotation(Context context) {
		this.setColor(AnnotationDefaults.getInstance().getDefaultColor(
				context, getType()));
		this.setStrokeWidth(AnnotationDefaults.getInstance().getDefaultStrokeWidth(
				context, getType()));
	}
	
	/**
	 * Returns the live start and end Point objects, not copies; within this class only writeToXml
	 * uses it, to serialize VectorData.
	 */
	private ArrayList<Point> getVectorPoints() {
		ArrayList<Point> points = new ArrayList<Point>();
		points.add(startPoint);
		points.add(endPoint);
		return points;
	}
	
	/**
	 * Copies coordinates into this instance's own Point objects through set, so moving the copy's
	 * endpoints never moves the original's.
	 */
	private LineAnnotation(LineAnnotation victim) {
		this.setColor(victim.color);
		this.setStrokeWidth(victim.strokeWidth);
		this.setStartPoint(victim.startPoint.x, victim.startPoint.y);
		this.setEndPoint(victim.endPoint.x, victim.endPoint.y);
	}

	@Override
	public ViewerAnnotation copy() {
		return new LineAnnotation(this);
	}
	
	@Override
	public int getColor() {
		return this.color;
	}
	
	@Override
	public Point getEndPoint() {
		return endPoint;
	}

	/**
	 * Returns the internal Point, so a caller that changes it moves this line's start.
	 */
	@Override
	public Point getStartPoint() {
		return startPoint;
	}
	
	@Override
	public int getType() {
		return 3;
	}

	@Override
	public float getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * Writes Stroke, Color and VectorData, the same keys the map constructor reads; color is
	 * always written as hex, even when it is 0.
	 */
	@Override
	protected XmlSerializer writeToXml(XmlSerializer xml) throws IOException {
		xml.startTag(null, "Stroke");
		xml.text(String.valueOf(getStrokeWidth()));
		xml.endTag(null, "Stroke");
		xml.startTag(null, "Color");
		xml.text(InputDataStore.toHexColor(color));
		xml.endTag(null, "Color");
		xml.startTag(null, "VectorData");
		xml.text(InputDataStore.pointsToString(getVectorPoints()));
		xml.endTag(null, "VectorData");
		return xml;
	}

	/**
	 * This is a bounding-box test, not a distance to the segment, and its bounds are inclusive.
	 * For example, start (10,20), end (50,5) and stroke 2.4 give tolerance 2 and a box of x 8..52,
	 * y 3..22, so (30,21) counts as near although it lies off the line.
	 */
	protected boolean isPointNear(int documentX, int documentY) {
		int tolerance = Math.round(strokeWidth);
		int lowX = Math.min(startPoint.x, endPoint.x) - tolerance;
		int lowY = Math.min(startPoint.y, endPoint.y) - tolerance;
		if (lowX > documentX) {
			return false;
		}
		if (lowY > documentY) {
			return false;
		}
		int highX = Math.max(startPoint.x, endPoint.x) + tolerance;
		int highY = Math.max(startPoint.y, endPoint.y) + tolerance;
		if (highX < documentX) {
			return false;
		}
		if (highY < documentY) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true when either widened end of the x span falls inside the inclusive range
	 * columnStartX..columnStartX+columnWidth, or when the span covers the whole range. For
	 * example, range 100..150 with span 80..200 fails both end checks but passes the covering
	 * check.
	 */
	protected boolean intersectsHorizontalRange(
			int columnStartX, int columnWidth) {
		int tolerance = Math.round(strokeWidth);
		int lowX = Math.min(startPoint.x, endPoint.x) - tolerance;
		if ((lowX >= columnStartX)
				&& (lowX <= columnStartX + columnWidth)) {
			return true;
		}
		int highX = Math.max(startPoint.x, endPoint.x) + tolerance;
		if ((highX >= columnStartX)
				&& (highX <= columnStartX + columnWidth)) {
			return true;
		}
		return (lowX < columnStartX) && (highX > columnStartX + columnWidth);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setEndPoint(int documentX, int documentY) {
		this.endPoint.set(documentX, documentY);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ color=").append(this.color);
		sb.append(", stroke=").append(this.strokeWidth);
		sb.append(", pointStart=").append(this.startPoint);
		sb.append(", pointEnd=").append(this.endPoint);
		sb.append(" }");
		return sb.toString();
	}

	public void setStartPoint(int documentX, int documentY) {
		this.startPoint.set(documentX, documentY);
	}

	public void setStrokeWidth(float width) {
		this.strokeWidth = width;
	}
}
