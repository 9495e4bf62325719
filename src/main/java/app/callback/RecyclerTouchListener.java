/*
 * Turns raw touches on a RecyclerView into item click and long-press callbacks. The constructor
 * builds a GestureDetector whose long-press handler finds the child under the touch and calls
 * onItemLongClick itself. onInterceptTouchEvent feeds events to that detector and calls
 * onItemClick when the detector reports a single tap-up over a child. Touches are never
 * intercepted, so the list keeps scrolling and its children still receive every event.
 */
package app.callback;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 监听列表的单击和长按事件
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * 手势事件识别器
     */
    private GestureDetector gestureDetector;

    /**
     * 点击监听器
     */
    private ClickListener listener;

    /**
     * 列表的点击和长按事件
     */
    public interface ClickListener {
        /**
         * 点击事件
         *
         * @param view     点击的视图
         * @param position 点击的列表位置
         */
        void onItemClick(View view, int position);


        /**
         * 长按事件
         *
         * @param view     点击的视图
         * @param position 点击的列表位置
         */
        void onItemLongClick(View view, int position);
    }


    /**
     * 创建列表的监听器
     *
     * @param context      上下文
     * @param recyclerView 列表视图
     * @param clickListener 点击回调
     */
    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, ClickListener clickListener) {
        // 配置监听器
        listener = clickListener;
        // 创建手势监听器
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (view != null && listener != null) {
                    listener.onItemLongClick(view, recyclerView.getChildPosition(view));
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // Returning true makes gestureDetector.onTouchEvent return true on the tap's up
                // event, which is the moment onInterceptTouchEvent fires onItemClick.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        // The detector only sees events that land on a child, because the null check runs before
        // it.
        if (child != null && listener != null && gestureDetector.onTouchEvent(event)) {
            listener.onItemClick(child, recyclerView.getChildPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
