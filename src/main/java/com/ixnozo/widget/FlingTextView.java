/*
 * Builds a FrameLayout holding one stacked single-line TextView per string and cycles through them
 * on a timer, sliding the next text up from below while the previous one slides out through the
 * top. The constructors store the data, the delay and an optional text size and color, then init
 * creates the views, shows only the first child and starts the AuToRunTask, which reposts itself
 * on the Handler every time milliseconds. The task and startNotice, restartNotice and stopNotice
 * share the flag field, which keeps the runnable posted at most once, while currentItem and
 * isFirstIn carry the position from one run to the next. Callers place the result in their layout
 * through getView.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class FlingTextView {

    private String TAG = "FlingTextView";
    private Context context;
    private List<String> datas;//显示的内容
    private FrameLayout layout;
    /**
     * Minus one means no size was given, so init keeps the TextView default; the three-argument
     * constructor leaves it that way.
     */
    private int size = -1;
    /**
     * Minus one marks no color, so init keeps the default text color.
     */
    private int color = -1;
    /**
     * Milliseconds each slide lasts; run copies it into both animations on every switch, so
     * setChangeTime takes effect from the next switch.
     */
    private long changeTime = 300; //信息切换时间
    /**
     * Delay in milliseconds between switches, used for the first post in start and for every
     * repost at the end of run.
     */
    private long time;
    /**
     * Cleared after the first switch; while it is set, a pass landing on index 0 neither hides nor
     * animates any other child.
     */
    private boolean isFirstIn = true;
    /**
     * True while the runnable is scheduled; start and restart post only when it is false and stop
     * cancels only when it is true, so the task is never queued twice.
     */
    private boolean flag = false;
    private AuToRunTask runTask;
    /**
     * Index of the child to show on the next run; it begins at 1 because init already shows child
     * 0, and it wraps to 0 after the last child.
     */
    private int currentItem = 1;

    /**
     * Slides a view from one parent height below into its own place, so the incoming text rises
     * from the bottom.
     */
    TranslateAnimation taIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);//动画效果，向上走。
    /**
     * Moves a view from its place up by one parent height, so the outgoing text leaves through the
     * top; both animations are single instances reused for every child.
     */
    TranslateAnimation taOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);

    /**
     * Only posted runnables go through this handler, which binds to the constructing thread's
     * Looper, so the object must be built on a thread that has one, normally the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /***
     * @param context
     * @param datas   内容
     * @param s       切换时间 1000等于1秒
     *                大小 默认大小
     */
    public FlingTextView(Context context, List<String> datas, long s) {
        super();
        this.context = context;
        this.datas = datas;
        this.time = s;

        init();
    }

    /***
     * @param context
     * @param datas   内容
     * @param s       切换时间 1000等于1秒
     * @param size    大小
     */
    public FlingTextView(Context context, List<String> datas, long s, float size) {
        super();
        this.context = context;
        this.datas = datas;
        this.time = s;
        // The float size is truncated to an int here and converted again by px2dip before use.
        this.size = (int) size;
        init();
    }

    /***
     * @param context
     * @param datas    内容
     * @param s        切换时间 1000等于1秒
     * @param size     大小
     * @param colordex 颜色
     */
    public FlingTextView(Context context, List<String> datas, long s, float size, int colordex) {
        super();
        this.context = context;
        this.datas = datas;
        this.time = s;
        this.size = (int) size;
        this.color = colordex;

        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // The layout fills its parent and each TextView fills the layout, so all texts sit on top
        // of one another and visibility decides which one is seen.
        layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < datas.size(); i++) {
            TextView tv = new TextView(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            tv.setText(datas.get(i));
            // 设置滚动效果
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // Marquee scrolling only runs on a focused single-line view, which is why the view is
            // made focusable and single-line.
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setSingleLine(true);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setLayoutParams(params);
            if (size != -1) {
                // Example: a size of 30 on a screen with density 2.0 becomes 15, which setTextSize
                // treats as scaled pixels.
                tv.setTextSize(px2dip(size));
            }
            if (color != -1) {
                tv.setTextColor(Integer.parseInt("" + color, 10));
            }
            // Only the first child starts visible; the others wait for run to bring them in.
            if (i == 0) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
            layout.addView(tv);
        }
        // The timer starts at construction, so the first switch comes time milliseconds later
        // without any call to startNotice.
        runTask = new AuToRunTask();
        runTask.start();
    }

    public View getView() {
        return layout;
    }

    /**
     * Divides by the display density and adds 0.5 before truncating to round to the nearest whole
     * value; with density 3.0, 40 gives 13.83 and returns 13.
     */
    private int px2dip(int px) {
        /* 转为float型 */
        float px_float = px;
        /* 获取屏幕密度 */
        float scale = context.getResources().getDisplayMetrics().density;
        /* 按照规则进行转化 */
        px = (int) (px_float / scale + 0.5f);
        return px;
    }

    public long getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    public class AuToRunTask implements Runnable {

        /**
         * Posts after the full delay and does nothing if already running, so calling startNotice
         * right after construction has no effect.
         */
        public void start() {
            if (!flag) {
                flag = true;
                handler.postDelayed(this, time);
            }
        }

        //再开
        public void restart() {
            Log.v(TAG, "restart");
            // Unlike start, this posts after 1 ms so a text appears at once after a stop;
            // currentItem is kept, so cycling resumes where it left off.
            if (!flag) {
                flag = true;
                Log.v(TAG, "restart" + " handler.postDelayed(this, 1);");
                handler.postDelayed(this, 1);
            }
        }

        //停止
        public void stop() {
            Log.v(TAG, "stop");
            // Hides every child and cancels the pending run; run also checks flag, so a pass that
            // still fires does nothing.
            if (flag) {
                flag = false;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View textview = layout.getChildAt(i);
                    textview.setVisibility(View.INVISIBLE);
                }
                handler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            Log.v(TAG, "run");
            if (flag) {
                // Worked example with three children: this run shows child 1 and slides child 0
                // out, the next shows child 2 and slides child 1 out, then currentItem wraps and
                // the next shows child 0 while the last child slides out.
                int index = currentItem;

                // All children are hidden first, so only the views handled below are shown or
                // animated in this pass.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View textview = layout.getChildAt(i);
                    textview.setVisibility(View.INVISIBLE);
                }

                for (int i = 0; i < layout.getChildCount(); i++) {
                    if (!flag) {
                        i--;
                        continue;
                    }
                    // The chosen child becomes visible and rises in over changeTime milliseconds.
                    if (i == index) {
                        final View textview = layout.getChildAt(i);
                        textview.setVisibility(View.VISIBLE);
                        Log.v(TAG, "i == index");
                        taIn.setDuration(changeTime);
                        textview.startAnimation(taIn);
                        continue;
                    } else {
                        taOut.setDuration(changeTime);
                        // For any index above 0 the outgoing child is the one just before it, and
                        // the listener hides it once its slide ends.
                        if (index != 0) {
                            final View invisibleview = layout.getChildAt(index - 1);
                            invisibleview.startAnimation(taOut);
                            taOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation arg0) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {
                                }

                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    invisibleview.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else {
                            // At index 0 the outgoing child is the last one, which slides out,
                            // while the others are kept hidden.
                            if (!isFirstIn) {
                                if (i != layout.getChildCount() - 1) {
                                    View invisibleview = layout.getChildAt(i);
                                    invisibleview.setVisibility(View.INVISIBLE);
                                } else {
                                    final View invisibleview = layout
                                            .getChildAt(layout.getChildCount() - 1);
                                    invisibleview.startAnimation(taOut);
                                    taOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation arg0) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation arg0) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation arg0) {
                                            invisibleview.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                // Advance and wrap, so with three children the value goes 1, 2, 0, 1.
                currentItem++;
                if (currentItem >= layout.getChildCount()) {
                    currentItem = 0;
                }
                isFirstIn = false;
                // Reposting here keeps the cycle going; stop breaks it by removing this callback.
                handler.postDelayed(this, time);
            }
        }
    }

    /**
     * These three methods forward to the task, which init creates during construction.
     */
    public void startNotice() {
        if (runTask != null) {
            runTask.start();
        }
    }

    public void restartNotice() {
        if (runTask != null) {
            runTask.restart();
        }
    }

    public void stopNotice() {
        if (runTask != null) {
            runTask.stop();
        }
    }
}
