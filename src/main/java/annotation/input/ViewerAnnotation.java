/*
 * Abstract base for viewer annotations that holds a numeric id and requires getType, copy and
 * writeToXml of every subclass. The remaining getters return 0 or null, so each subclass overrides
 * only what applies. LineAnnotation and TextAnnotation override neither getPoints nor
 * getSelectionStates, so both return null for them.
 */
package annotation.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public abstract class ViewerAnnotation {
	private int annotationId;
	
	/**
	 * Leaves annotationId at 0.
	 */
	public ViewerAnnotation() {}
	
	public ViewerAnnotation(int annotationId) {
		this.annotationId = annotationId;
	}

	abstract public ViewerAnnotation copy();

	public int getAnnotationId() {
		return annotationId;
	}
	
	public int getColor() {
		return 0;
	}

	public int getColorNameResId() {
		return 0;
	}

	public Point getEndPoint() {
		return null;
	}
	
	public Bitmap getIcon(Context context) {
		return null;
	}

	public ArrayList<Point> getPoints() {
		return null;
	}
	
	public Rect getRect() {
		return null;
	}

	public ArrayList<Boolean> getSelectionStates() {
		return null;
	}
	
	public Point getStartPoint() {
		return null;
	}
	
	public float getStrokeWidth() {
		return 0.0f;
	}
	
	public String getText() {
		return null;
	}
	
	public String getDateText(Context context) {
		return null;
	}
	
	abstract public int getType();

	abstract protected XmlSerializer writeToXml(XmlSerializer peerXml)
			throws IOException;
}
