/*
 * Draws five rows of adapter text centred on currentItem, with grey lines around the centre row,
 * and turns vertical drags into item changes. A drag builds up a pixel offset and moves
 * currentItem by each whole item passed, rounded at half an item, through setCurrentItem, which
 * clamps and notifies listeners. The offset snaps back to zero when the finger lifts. The adapter
 * must be set before measuring, drawing or setCurrentItem, since all of them read it.
 */
package com.dralavia.user.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：上下拖动选择，居中的一项为当前项
 */
public class WheelView extends View {
	// 显示的项数
	private static final int VISIBLE_ITEMS = 5;
	private WheelAdapter adapter;
	private int currentItem = 0;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int itemHeight;
	// 拖动中尚未换项的距离
	private float lastY, scrollOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * density);
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项（超出范围取最近的一项），有变化时通知监听
	 */
	public void setCurrentItem(int index) {
		// E.g. 30 becomes 27 when there are 28 items, and with no items at all the index becomes
		// 0.
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Leaves room for the longest item plus one digit on each side, e.g. six digit widths for
		// four-digit years.
		int width = (int) (paint.measureText("0") * (adapter.getMaximumLength() + 2));
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		// 当前项上下的分隔线
		paint.setColor(Color.GRAY);
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (index >= 0 && index < adapter.getItemsCount()) {
				paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
				// Subtracting half of ascent + descent centres the text on its row, and
				// scrollOffset moves every row with the finger.
				float y = centerY + i * itemHeight + scrollOffset - (paint.descent() + paint.ascent()) / 2;
				canvas.drawText(adapter.getItem(index), getWidth() / 2f, y, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 向上拖过半项换到后面的项，向下则换到前面的项
			scrollOffset += event.getY() - lastY;
			lastY = event.getY();
			// E.g. with rows of 120 px and a 70 px upward drag, round(70/120) = 1, so the next
			// item becomes current and the offset becomes 50, which keeps the drawn text under the
			// finger.
			int items = Math.round(-scrollOffset / itemHeight);
			setCurrentItem(currentItem + items);
			scrollOffset += items * itemHeight;
			break;
		default:
			scrollOffset = 0;
			invalidate();
			break;
		}
		// Returning true keeps the move and up events coming after the down.
		return true;
	}
}
