/*
 * Shows a bitmap scaled to fit and centred in the view, and lets the user draw freehand strokes
 * over it in mode 1 or, in any other mode, drag and pinch-scale one text item and any number of
 * pasted bitmaps. onTouchEvent sends each event either to the stroke in progress or to the item
 * hit on ACTION_DOWN, and drawContent paints image, strokes, pasted bitmaps and text in that
 * order. imageBounds is computed lazily on the first draw after setImage, so addImage and
 * getBitmap need an image to have been drawn first. getBitmap replays the same drawing onto a copy
 * of the image at its own resolution.
 */
package net.torvonia.app.xstapp.messagelist.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.view.MotionEventCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.utils.CommonUtils;

/**
 * 图片编辑View
 */
public class ImageEditView extends View {

	/**
	 * Callbacks fired from touch handling; onTouchEvent calls it without a null check, so a
	 * listener must be set before the first touch.
	 */
	public interface ImageEditListener {
		/**
		 * 点击到TextItem时调用
		 */
		void onTextItemTapped(TextItem textItem);

		/**
		 * 触摸状态变化时
		 * 
		 * @param touchState
		 *            true 触摸中
		 */
		void onTouchStateChanged(boolean touchState);
	}

	/**
	 * Both constructors run init, so icons, density and paint setup happen whichever way the view
	 * is created.
	 */
	public ImageEditView(Context context) {
		super(context);
		init();
	}

	public ImageEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 1 routes touches to freehand strokes; any other value routes them to the text and image
	 * items, and setColor also recolours the text only when this is 2.
	 */
	private int mode = 1;
	/**
	 * Shared by strokes, pasted bitmaps and the background bitmap; each draw sets the style and
	 * colour it needs because earlier draws leave theirs behind.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Passed only to TextItem.draw, which casts its Paint argument to TextPaint for StaticLayout.
	 */
	private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * View pixels per image pixel, written by computeFitRect and inverted in getBitmap.
	 */
	private float imageScale = 1;

	private Bitmap image;
	private ImageEditListener listener;
	private List<ImageItem> imageItems = new ArrayList<>();
	/**
	 * Finished strokes in drawing order; undoPath pops from the end.
	 */
	private List<EditItem> pathItems = new ArrayList<>();
	/**
	 * Where the bitmap sits in view coordinates; also the clip for all items and the range an
	 * item's centre must stay in. Null until the next draw after setImage.
	 */
	private RectF imageBounds;
	/**
	 * Stroke being drawn, alive from ACTION_DOWN to ACTION_UP in pen mode.
	 */
	private EditItem currentItem;
	private TextItem textItem = new TextItem();
	/**
	 * Item that receives the gesture in text mode, from the ACTION_DOWN that hit it until
	 * ACTION_UP.
	 */
	private EditItem selectedItem;
	@ColorInt
	private int color = 0xFF000000;
	boolean touching = false;
	/**
	 * 删除区域，元素与之相交时被删除
	 */
	private RectF deleteArea;
	/**
	 * Cleared at the start of every touch event and set again on ACTION_MOVE, so the highlighted
	 * icon tracks the current frame only.
	 */
	boolean overDeleteArea = false;
	float density;
	private Drawable deleteIcon;
	private Drawable deleteIconAccent;

	private void init() {
		deleteIcon = getResources().getDrawable(R.drawable.icon_imageed_del);
		deleteIconAccent = CommonUtils.tintDrawable(getResources(), R.drawable.icon_imageed_del, R.color.colorAccent);
		// Pixels per dp; on a 3.0 density screen deleteArea starts as (12, 0, 90, 90) px.
		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		deleteArea = new RectF(4 * density, 0, 30 * density, 30 * density);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setPathEffect(new CornerPathEffect(10));
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs on every layout pass; offsetTo keeps the size, so a 1080 px wide view with
				// a 78 px area gives left 501 and top 12 px.
				deleteArea.offsetTo((getWidth() - deleteArea.width()) / 2, 4 * density);
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Discards all strokes, pasted bitmaps and text; clearing imageBounds makes the next draw fit
	 * the new image's dimensions.
	 */
	public void setImage(Bitmap image) {
		this.image = image;
		imageItems.clear();
		pathItems.clear();
		currentItem = null;
		textItem = new TextItem();
		imageBounds = null;
		invalidate();
		Log.d("kamilog", "w:" + image.getWidth() + "  h:" + image.getHeight());
	}

	public void setImageEditListener(ImageEditListener listener) {
		this.listener = listener;
	}

	/**
	 * 撤销画笔
	 */
	public void undoPath() {
		// Only finished strokes are undone; the stroke in progress, pasted bitmaps and text are
		// untouched.
		if (pathItems.size() > 0) {
			pathItems.remove(pathItems.size() - 1);
			invalidate();
		}
	}

	/**
	 * 设置颜色
	 */
	public void setColor(@ColorInt int color) {
		// Also recolours the stroke being drawn, so a colour picked mid-gesture applies to it.
		this.color = color;
		if (currentItem != null) {
			currentItem.setColor(color);
		}
		if (mode == 2) {
			textItem.setColor(color);
		}
		invalidate();
	}

	/**
	 * 获取文字编辑项
	 */
	public TextItem getTextItem() {
		return textItem;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		overDeleteArea = false;
		if (currentItem != null) {
			// The stroke in progress gets every event first; in pen mode this is the only place
			// ACTION_MOVE points reach it.
			currentItem.onTouch(event);
		}

		// Masking strips the pointer index, so a second finger's ACTION_POINTER_DOWN or UP lands
		// in the else branch and reports touching as false.
		int action = MotionEventCompat.getActionMasked(event);
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			touching = true;
			listener.onTouchStateChanged(true);
		} else {
			touching = false;
			listener.onTouchStateChanged(false);
		}

		// 画笔模式
		if (mode == 1) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The new stroke is fed ACTION_DOWN explicitly here because the call above went to
				// the previous currentItem, if any.
				currentItem = new StrokeItem();
				currentItem.setColor(color);
				currentItem.onTouch(event);
				break;

			case MotionEvent.ACTION_UP:
				if (currentItem != null) {
					pathItems.add(currentItem);
					currentItem = null;
				}
				break;
			}
		} else {
			// 文字模式
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Images are tested after the text, so when both contain the point the last-added
				// matching image is selected, even though the text is drawn on top.
				if (textItem.contains(event.getX(), event.getY())) {
					selectedItem = textItem;
				}
				for (ImageItem item : imageItems) {
					if (item.contains(event.getX(), event.getY())) {
						selectedItem = item;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (selectedItem != null) {
					// The UP is delivered here before selectedItem is cleared, so each event
					// reaches the selected item exactly once.
					selectedItem.onTouch(event);
				}
				selectedItem = null;

				// The delete check runs on every item, not only the one just dragged; a deleted
				// text item is replaced by an empty one.
				if (textItem.intersectsArea(deleteArea)) {
					textItem = new TextItem();
				}
				// Iterator.remove is used because removing through the list while looping would
				// throw ConcurrentModificationException.
				Iterator<ImageItem> iterator = imageItems.iterator();
				while (iterator.hasNext()) {
					ImageItem item = iterator.next();
					if (item.intersectsArea(deleteArea)) {
						iterator.remove();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (textItem.intersectsArea(deleteArea)) {
					overDeleteArea = true;
				}
				for (ImageItem item : imageItems) {
					if (item.intersectsArea(deleteArea)) {
						overDeleteArea = true;
					}
				}
				break;
			}
			// Delivers ACTION_DOWN, ACTION_MOVE and secondary-pointer events to the selected item.
			if (selectedItem != null) {
				selectedItem.onTouch(event);
			}
		}
		invalidate();
		// Returning true keeps the gesture's later events coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Skipped in the layout editor preview.
		if (isInEditMode()) {
			return;
		}
		drawContent(canvas, false);
	}

	/**
	 * With exportImage true the delete icon is left out. The icon is drawn after restore, so it is
	 * not clipped to imageBounds.
	 */
	private void drawContent(Canvas canvas, boolean exportImage) {
		canvas.save();

		// 裁剪，限制绘制区域
		if (imageBounds != null) {
			canvas.clipRect(imageBounds);
		}

		// 绘制图片
		if (image != null) {
			RectF viewBounds = new RectF(0, 0, getWidth(), getHeight());
			if (imageBounds == null) {
				// Needs the view's size, which is why the fit is computed here rather than in
				// setImage.
				imageBounds = computeFitRect(viewBounds, image.getWidth(), image.getHeight());
			}
			canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), imageBounds, paint);
		}

		for (EditItem item : pathItems) {
			item.draw(canvas, paint);
		}
		if (currentItem != null) {
			currentItem.draw(canvas, paint);
		}

		for (ImageItem item : imageItems) {
			item.draw(canvas, paint);
		}

		textItem.draw(canvas, textPaint);

		canvas.restore();

		if (!exportImage && touching && mode != 1) {
			paint.setColor(0xFFFF0000);
			paint.setStyle(Paint.Style.FILL);
			if (overDeleteArea) {
				deleteIconAccent.setBounds((int) deleteArea.left, (int) deleteArea.top, (int) deleteArea.right,
						(int) deleteArea.bottom);
				deleteIconAccent.draw(canvas);
			} else {
				deleteIcon.setBounds((int) deleteArea.left, (int) deleteArea.top, (int) deleteArea.right,
						(int) deleteArea.bottom);
				deleteIcon.draw(canvas);
			}
		}
	}

	public void addImage(Bitmap bitmap) {
		// The copy is immutable ARGB_8888. ImageItem uses its position as the top-left corner, so
		// the pasted bitmap starts at the image centre and extends right and down.
		imageItems.add(new ImageItem(bitmap.copy(Bitmap.Config.ARGB_8888, false), imageBounds.centerX(), imageBounds
				.centerY()));
		invalidate();
	}

	/**
	 * Maps a view point p to (p - imageBounds.topLeft) / imageScale. With imageScale 0.5 and
	 * bounds top 250, view point (500, 500) lands on image pixel (1000, 500).
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = image.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		canvas.save();
		canvas.scale(1f / imageScale, 1f / imageScale);
		canvas.translate(-imageBounds.left, -imageBounds.top);
		drawContent(canvas, true);
		canvas.restore();
		return bitmap;
	}

	/**
	 * 根据容器范围，计算适合显示图片的矩形范围，并记录imageScale的值
	 */
	private RectF computeFitRect(RectF viewBounds, float width, float height) {
		RectF rectf;
		float scaleX = viewBounds.width() / width;
		float scaleY = viewBounds.height() / height;
		// Equivalent to height * scaleX <= view height, meaning the image scaled to full width
		// fits vertically. A 2000x1000 image in a 1000x1000 view gives scale 0.5 and rect (0, 250,
		// 1000, 750).
		if (height * scaleX * viewBounds.width() <= viewBounds.width() * viewBounds.height()) {
			width = viewBounds.width();
			height = height * scaleX;
			imageScale = scaleX;
		} else {
			width = width * scaleY;
			height = viewBounds.height();
			imageScale = scaleY;
		}
		rectf = new RectF((viewBounds.width() - width) / 2, (viewBounds.height() - height) / 2,
				(viewBounds.width() - width) / 2 + width, (viewBounds.height() - height) / 2 + height);
		return rectf;
	}

	/**
	 * 文字编辑项
	 */
	class TextItem extends EditItem {

		/**
		 * Anchor in view coordinates: the text's horizontal centre and its top. Set lazily on the
		 * first draw that has imageBounds.
		 */
		private Point position;
		float textSize = 50;
		String text;
		/**
		 * Set to -1 while two fingers are down so that later single-finger moves do not drag until
		 * a new ACTION_DOWN.
		 */
		private float lastTouchX;
		private float lastTouchY;
		private Rect textBounds = new Rect();
		private Point dragOrigin = new Point();
		private float rotation = 0;
		private float textScale = 1;
		private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		private EditStateHolder gestureHelper = new EditStateHolder(new EditStateHolder.StateListener() {

			@Override
			public void onRotateChanged(float rotation) {

			}

			@Override
			public void onDrag(float newX, float newY) {

			}

			@Override
			public void onBorderChanged(boolean hasBorder) {

			}
		});

		@Override
		void draw(Canvas canvas, Paint paint) {
			// color here is the inherited EditItem field, red until setColor is called in mode 2.
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(textSize * textScale);
			paint.setTextAlign(Paint.Align.CENTER);
			if (position == null) {
				if (imageBounds == null) {
					// imageBounds is computed before this call in drawContent, so this only
					// returns when no image is set.
					return;
				}
				position = new Point((int) imageBounds.centerX(), (int) imageBounds.centerY());
			}
			if (!TextUtils.isEmpty(text)) {
				StaticLayout layout = new StaticLayout(text, (TextPaint) paint, canvas.getWidth(),
						Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
				canvas.save();
				canvas.translate(position.x, position.y);
				layout.draw(canvas);
				canvas.restore();
				layout.getLineBounds(0, textBounds);
				// Hit bounds use the first line's width centred on position.x and the full layout
				// height, and are refreshed only when non-empty text is drawn.
				float width = layout.getLineRight(0);
				textBounds.set(0, 0, (int) width, layout.getHeight());
				textBounds.offsetTo((int) (position.x - width / 2), position.y);
			}
		}

		@Override
		boolean onTouch(MotionEvent event) {
			// Two-pointer events, including the ACTION_POINTER_UP that ends a pinch, go only to
			// the scale detector.
			if (event.getPointerCount() == 2) {
				scaleDetector.onTouchEvent(event);
				lastTouchX = -1;
				lastTouchY = -1;
				return true;
			}

			switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN:
				// position is non-null here because selection needs a hit on textBounds, which is
				// only filled after a draw that set position.
				dragOrigin.set(position.x, position.y);
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				if (lastTouchY != -1 || lastTouchX != -1) {
					// New position is the start position plus finger travel: origin (300, 400),
					// down at (310, 420), move to (350, 430) gives (340, 410).
					position.x = (int) (dragOrigin.x + (event.getX() - lastTouchX));
					position.y = (int) (dragOrigin.y + (event.getY() - lastTouchY));
				}
				break;
			case MotionEvent.ACTION_UP:
				// Reported as a tap when the finger moved under 5 px on both axes; after a pinch
				// the -1 sentinel makes this fail unless the release is near the corner.
				if (Math.abs(lastTouchX - event.getX()) < 5 && Math.abs(lastTouchY - event.getY()) < 5) {
					listener.onTextItemTapped(this);
				}
				break;

			}
			return true;
		}

		/**
		 * 点是否在范围内
		 */
		public boolean contains(float x, float y) {
			return textBounds.contains((int) x, (int) y);
		}

		/**
		 * 中心是否超出图片范围，或与区域相交
		 */
		public boolean intersectsArea(RectF area) {
			// Blank text is never deleted.
			if (TextUtils.isEmpty(text)) {
				return false;
			}
			// True when the text's centre lies outside the displayed image.
			boolean inRange = textBounds.centerX() < imageBounds.left || textBounds.centerX() > imageBounds.right
					|| textBounds.centerY() < imageBounds.top || textBounds.centerY() > imageBounds.bottom;
			RectF rect1 = new RectF(textBounds);
			boolean intersects = RectF.intersects(rect1, area);
			return inRange || intersects;
		}

		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				textScale *= detector.getScaleFactor();
				// Clamped to 0.1–5: scale 4.5 with factor 1.2 gives 5.4, stored as 5.0, a 250 px
				// font.
				textScale = Math.max(0.1f, Math.min(textScale, 5.0f));
				invalidate();
				return true;
			}
		}
	}

	/**
	 * 图像编辑项
	 */
	class ImageItem extends EditItem {

		Bitmap bitmap;
		Rect sourceRect = new Rect();
		private Point position;
		private Point dragOrigin = new Point();
		private float scale = 1;
		private float rotation = 0;
		private ScaleGestureDetector scaleDetector;
		private EditStateHolder gestureHelper;

		public ImageItem(Bitmap bitmap, float x, float y) {
			this.bitmap = bitmap;
			sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			position = new Point((int) x, (int) y);
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
			gestureHelper = new EditStateHolder(new EditStateHolder.StateListener() {
				@Override
				public void onDrag(float newX, float newY) {

				}

				@Override
				public void onRotateChanged(float rotation) {

				}

				@Override
				public void onBorderChanged(boolean hasBorder) {

				}
			});
		}

		/**
		 * Rebuilt on each draw from position and scale; hit testing and deletion use the last
		 * drawn rectangle. A 200x100 bitmap at (100, 50) with scale 1.5 gives (100, 50, 400, 200).
		 */
		RectF bounds = new RectF();
		private float lastTouchX;
		private float lastTouchY;

		@Override
		void draw(Canvas canvas, Paint paint) {
			bounds.set(position.x, position.y, position.x + scale * sourceRect.width(), position.y + scale
					* sourceRect.height());
			canvas.drawBitmap(bitmap, sourceRect, bounds, paint);
		}

		@Override
		boolean onTouch(MotionEvent event) {
			// Same two-finger and drag handling as TextItem, but no tap is reported on ACTION_UP.
			if (event.getPointerCount() == 2) {
				scaleDetector.onTouchEvent(event);
				lastTouchX = -1;
				lastTouchY = -1;
				return true;
			}

			switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN:
				dragOrigin.set(position.x, position.y);
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				if (lastTouchY != -1 || lastTouchX != -1) {
					position.x = (int) (dragOrigin.x + (event.getX() - lastTouchX));
					position.y = (int) (dragOrigin.y + (event.getY() - lastTouchY));
				}
				break;
			}
			return true;
		}

		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale *= detector.getScaleFactor();
				scale = Math.max(0.1f, Math.min(scale, 5.0f));
				invalidate();
				return true;
			}
		}

		public boolean contains(float x, float y) {
			return bounds.contains(x, y);
		}

		public boolean intersectsArea(RectF area) {

			// True when the bitmap's centre lies outside the displayed image, with no
			// empty-content exemption.
			boolean inRange = bounds.centerX() < imageBounds.left || bounds.centerX() > imageBounds.right
					|| bounds.centerY() < imageBounds.top || bounds.centerY() > imageBounds.bottom;
			boolean intersects = RectF.intersects(bounds, area);

			return inRange || intersects;
		}
	};

	/**
	 * Base for drawable, touch-driven items; color defaults to red until setColor.
	 */
	abstract class EditItem {
		@ColorInt
		protected int color;

		public EditItem() {
			setColor(0xFFFF0000);
		}

		/**
		 * 绘制
		 */
		abstract void draw(Canvas canvas, Paint paint);

		/**
		 * 触摸事件
		 */
		abstract boolean onTouch(MotionEvent event);

		public void setColor(@ColorInt int color) {
			this.color = color;
		}
	}

	/**
	 * 画笔编辑项
	 */
	class StrokeItem extends EditItem {
		private Path path;

		@Override
		void draw(Canvas canvas, Paint paint) {
			paint.setStyle(Paint.Style.STROKE);
			// Fixed 10 px width in view coordinates, so getBitmap scales it with everything else;
			// paint's CornerPathEffect rounds its corners.
			paint.setStrokeWidth(10);
			paint.setColor(color);
			if (path != null) {
				canvas.drawPath(path, paint);
			}
		}

		@Override
		boolean onTouch(MotionEvent event) {
			switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN:
				// Points are recorded in view coordinates; before the first ACTION_DOWN path is
				// null and nothing is drawn.
				path = new Path();
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (path != null) {
					path.lineTo(event.getX(), event.getY());
				}
				break;
			}
			return true;
		}
	}
}
