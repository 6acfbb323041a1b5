/*
 * Holds one sheet's id and its annotations in display order, and applies the viewer's edits to
 * them. When annotations are added, strokes and shapes are kept in front of all comments in the
 * list, so comments display above them. The eraser methods either remove a whole shape or have
 * each StrokeData flag its segments as erased. writeXml emits the sheet as a Sheet element and
 * splits each stroke at its erased segments, so only the visible pieces are saved.
 */
package annotation.input;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 *	入力情報格納クラス
 */
public class InputSheet
{
	/**
	 * Order matters because addInputData keeps comments at the end so that other annotations
	 * display beneath them. getInputData hands out this same list.
	 */
	private ArrayList<ViewerAnnotation> inputData = null;
	private String sheetId = null;

	/**
	 *	コンストラクタ
	 */
	public InputSheet(String sheetId)
	{
		this.sheetId = sheetId;
		this.inputData = new ArrayList<>();
	}

	public InputSheet(String sheetId, ArrayList<ViewerAnnotation> inputData)
	{
		this.sheetId = sheetId;
		// Copies the list but not the annotations in it; null becomes an empty list.
		this.inputData = inputData != null ? new ArrayList<>(inputData) : new ArrayList<ViewerAnnotation>();
	}

	private InputSheet(InputSheet sheet)
	{
		sheetId = sheet.getSheetId();
		inputData = new ArrayList<>();
		for(ViewerAnnotation annotation : sheet.getInputData()) {
			// Each annotation is duplicated through its own copy method, so edits to the copy's
			// annotations do not reach this sheet.
			inputData.add(annotation.copy());
		}
	}

	/**
	 *	コレクションにアノテーションデータを追加
	 */
	public void addInputData(ViewerAnnotation annotation)
	{
		// Types other than the three known ones are ignored without error.
		int type = annotation.getType();
		switch(type) {
		case InputDataStore.TYPE_COMMENT:
			inputData.add(annotation);
			break;

		case InputDataStore.TYPE_STROKE:
		case InputDataStore.TYPE_SHAPE:
			// コメントの下に表示させるように
			boolean isInsertedComment = false;
			// Scans back over the trailing comments and inserts right after the last stroke or
			// shape. For example, [S, C1, C2] plus T gives [S, T, C1, C2]. If the list is empty or
			// holds only comments, the new entry goes to index 0.
			for(int i = inputData.size() - 1; i >= 0; i--) {
				int viewerType = inputData.get(i).getType();
				if(viewerType != InputDataStore.TYPE_COMMENT) {
					inputData.add(i + 1, annotation);
					isInsertedComment = true;
					break;
				}
			}
			if(!isInsertedComment) {
				inputData.add(0, annotation);
			}
			break;

		default:
			break;
		}
	}

	/**
	 *	アノテーションデータを最前面に移動する
	 */
	public void moveToFront(int annotationId)
	{
		for(ViewerAnnotation data : inputData) {
			if(data.getAnnotationId() == annotationId) {
				// The removal inside the for-each is followed directly by break, so the iterator
				// never advances after the change. The entry moves to the end of the list, even
				// past the comments.
				inputData.remove(data);
				inputData.add(data);
				break;
			}
		}
	}

	/**
	 *	ディープコピー
	 */
	public InputSheet copy()
	{
		return new InputSheet(this);
	}

	/**
	 * @return 入力情報リスト
	 */
	public ArrayList<ViewerAnnotation> getInputData()
	{
		return inputData;
	}

	public int countCommentData()
	{
		int total = 0;
		for(ViewerAnnotation viewerAnnotation : inputData) {
			if(viewerAnnotation.getType() == InputDataStore.TYPE_COMMENT) {
				total++;
			}
		}
		return total;
	}

	/**
	 * Returns the first comment with that id, or null when none matches.
	 */
	public TextAnnotation findCommentData(int annotationId)
	{
		for(ViewerAnnotation viewerAnnotation : inputData) {
			if(viewerAnnotation.getType() == InputDataStore.TYPE_COMMENT) {
				TextAnnotation annotation = (TextAnnotation)viewerAnnotation;
				if(annotation.getAnnotationId() == annotationId) {
					return annotation;
				}
			}
		}
		return null;
	}

	public ArrayList<TextAnnotation> getCommentDataList()
	{
		ArrayList<TextAnnotation> list = new ArrayList<>();
		for(ViewerAnnotation viewerAnnotation : inputData) {
			if(viewerAnnotation.getType() == InputDataStore.TYPE_COMMENT) {
				list.add((TextAnnotation)viewerAnnotation);
			}
		}
		return list;
	}
	/**
	 * @return sheet_id 属性値
	 */
	public String getSheetId()
	{
		// Never returns null: a null id reads as "", which is also what writeXml stores.
		return StringUtils.nullToEmpty(sheetId);
	}

	/**
	 *	削除可能な図形があれば消す。
	 */
	public boolean eraseShapeAt(int x, int y)
	{
		List<ViewerAnnotation> deleteDataList = new ArrayList<>();
		int size = inputData.size();
		// Walks from the end so the topmost shape is tested first. After a hit, the first break
		// leaves the switch and the trailing break ends the loop, so at most one shape is removed;
		// misses and non-shapes continue.
		for (int i = size - 1; i >= 0; i--) {
			ViewerAnnotation data = inputData.get(i);
			switch (data.getType()) {
			case InputDataStore.TYPE_SHAPE:
				LineAnnotation shape = (LineAnnotation)data;
				if(shape.isPointNear(x, y)) {
					deleteDataList.add(shape);
					break;
				}
				continue;
			default:
				continue;
			}
			break;
		}
		// Removal waits until after the scan so that the indexed loop is not disturbed.
		boolean hit = deleteDataList.size() > 0;
		for(ViewerAnnotation data : deleteDataList) {
			inputData.remove(data);
		}
		return hit;
	}

	/**
	 *	データ削除
	 */
	public void removeInputData(ViewerAnnotation annotation)
	{
		inputData.remove(annotation);
	}

	/**
	 * @param clear	全消し
	 * @param xleft	消しゴムの左座標
	 * @param width	消しゴムの幅
	 * @param bottom 消しゴムの下座標
	 * @return 消しゴム適用時のヒットテスト
	 */
	public boolean eraseStrokes(boolean clear, int xleft, int width, int bottom)
	{
		boolean erased = false;
		for(ViewerAnnotation annotation : inputData) {
			if(annotation.getType() == InputDataStore.TYPE_STROKE) {
				StrokeData stroke = (StrokeData)annotation;
				if(clear) {
					// With clear set, every stroke is emptied; because clear always reports true,
					// the result is true whenever the sheet holds a stroke. Using |= instead of ||
					// makes every stroke run.
					erased |= stroke.clear();
				} else {
					erased |= stroke.eraseInRange(xleft, width, bottom);
				}
			}
		}
		return erased;
	}

	/**
	 *	ポイント消しゴム (点からある程度離れたら消える)
	 */
	public boolean hitStrokes(int x, int y, float scale)
	{
		boolean hitTest = false;
		for(ViewerAnnotation annotation : inputData) {
			if(annotation.getType() == InputDataStore.TYPE_STROKE) {
				StrokeData stroke = (StrokeData)annotation;
				// The same non-short-circuit combining flags segments in every stroke near the
				// point, not just the first stroke found.
				hitTest |= stroke.eraseNear(x, y, scale);
			}
		}
		return hitTest;
	}

	/**
	 *	入力情報書き出し
	 */
	protected XmlSerializer writeXml(XmlSerializer serializer)
	{
		try {
			// Sheet タグ開始
			serializer.startTag(null, "Sheet");
			serializer.attribute(null, "id", getSheetId());

			// InputDataList タグ開始
			serializer.startTag(null, "InputDataList");

			// 線データは消し線の位置で分割して別々のタグとして出力する
			ArrayList<ViewerAnnotation> annotations = new ArrayList<>();
			for (ViewerAnnotation annotation : inputData) {
				switch(annotation.getType()) {
				case InputDataStore.TYPE_STROKE:
					{
						StrokeData source = (StrokeData)annotation;
						// Erase flags are not written. Each stroke is saved instead as its
						// unerased pieces, and a stroke with fewer than two points leaves nothing
						// in the file.
						ArrayList<StrokeData> lines = source.splitAtErase();
						annotations.addAll(lines);
					}
					break;
				default:
					annotations.add(annotation);
					break;
				}
			}

			// InputData タグ開始
			for (ViewerAnnotation annotation : annotations) {
				serializer.startTag(null, "InputData");
				// InputDataStore reads this type attribute back to choose the class when loading.
				serializer.attribute(null, "type", String.valueOf(annotation.getType()));
				serializer = annotation.writeToXml(serializer);
				serializer.endTag(null, "InputData");
			}

			// InputDataList タグ終了
			serializer.endTag(null, "InputDataList");
			// Sheet タグ終了
			serializer.endTag(null, "Sheet");
		} catch (Throwable throwable) {
			// Checked exceptions such as IOException from the serializer pass through undeclared;
			// InputDataStore.buildXml catches them.
			throw rethrow(throwable);
		}
		return serializer;
	}

	/**
	 *	検査例外を宣言せずにそのまま投げ直す
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original Throwable is thrown as it is. The
		// caller infers T as unchecked, so no throws clause is needed, and the method never
		// returns normally.
		throw (T) thrown;
	}
}
