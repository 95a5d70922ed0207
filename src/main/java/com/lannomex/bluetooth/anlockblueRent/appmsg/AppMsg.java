/*
 * Shows a short message strip inside the activity's own content view. makeText builds the view,
 * either a plain centred TextView or an inflated layout, and colours it by the Style. show adds it
 * to android.R.id.content with the chosen gravity and, unless the duration is sticky, posts
 * mRemove after that duration. cancel removes both the pending post and the view, and a second
 * call finds no parent and returns. setAnimation and setLayoutGravity take effect only when called
 * before show.
 */
package com.lannomex.bluetooth.anlockblueRent.appmsg;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;

/**
 * A message strip laid over the activity's content: coloured by its style, removed after the
 * style's duration, or kept until cancel() when the duration is LENGTH_STICKY (-1).
 */
public class AppMsg {

    /**
     * Milliseconds passed straight to postDelayed; LENGTH_STICKY is the one value that show treats
     * as never expiring.
     */
    public static final int LENGTH_SHORT = 3000;
    public static final int LENGTH_LONG = 5000;
    public static final int LENGTH_STICKY = -1;

    public static final Style STYLE_INFO = new Style(LENGTH_SHORT, R.color.info);
    public static final Style STYLE_CONFIRM = new Style(LENGTH_LONG, R.color.confirm);

    private final Activity mActivity;
    private final View mView;
    private final int mDuration;
    private int mGravity = Gravity.TOP;
    private Animation mInAnimation;
    private Animation mOutAnimation;
    /**
     * Bound to the main looper, so the timed removal runs on the UI thread whichever thread called
     * show.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRemove = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    private AppMsg(Activity activity, View view, int duration) {
        mActivity = activity;
        mView = view;
        mDuration = duration;
    }

    /**
     * 文字消息条
     */
    public static AppMsg makeText(Activity context, CharSequence text, Style style) {
        TextView tv = new TextView(context);
        // 10 dp converted to pixels for this screen, for example 10 × 2.0 density gives 20 px on
        // every side.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        tv.setPadding(pad, pad, pad, pad);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setText(text);
        tv.setBackgroundColor(ContextCompat.getColor(context, style.background));
        return new AppMsg(context, tv, style.duration);
    }

    /**
     * 用自定义布局的消息条; 文字放入布局中的android:id/message(没有则放入第一个TextView)
     */
    public static AppMsg makeText(Activity context, CharSequence text, Style style, int layoutId) {
        // Passing the content view as parent with attachToRoot false resolves the layout's root
        // attributes but does not add the view; show adds it later with its own params.
        View view = LayoutInflater.from(context).inflate(layoutId,
                (ViewGroup) context.findViewById(android.R.id.content), false);
        TextView tv = (TextView) view.findViewById(android.R.id.message);
        // Layouts without android:id/message fall back to the first TextView found; with neither,
        // the text is dropped but the strip still shows.
        if (tv == null) {
            tv = findTextView(view);
        }
        if (tv != null) {
            tv.setText(text);
        }
        view.setBackgroundColor(ContextCompat.getColor(context, style.background));
        return new AppMsg(context, view, style.duration);
    }

    private static TextView findTextView(View view) {
        // Button extends TextView, so it is excluded to keep the text off a button; the search is
        // depth-first in child order.
        if (view instanceof TextView && !(view instanceof android.widget.Button)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView tv = findTextView(group.getChildAt(i));
                if (tv != null) {
                    return tv;
                }
            }
        }
        return null;
    }

    public View getView() {
        return mView;
    }

    public void setLayoutGravity(int gravity) {
        mGravity = gravity;
    }

    public void setAnimation(int inAnimation, int outAnimation) {
        mInAnimation = AnimationUtils.loadAnimation(mActivity, inAnimation);
        mOutAnimation = AnimationUtils.loadAnimation(mActivity, outAnimation);
    }

    /**
     * 显示在Activity内容之上; 非常驻消息在显示时长后移除
     */
    public void show() {
        // A strip already on screen is not added a second time.
        if (mView.getParent() != null) {
            return;
        }
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mGravity);
        content.addView(mView, params);
        if (mInAnimation != null) {
            mView.startAnimation(mInAnimation);
        }
        if (mDuration != LENGTH_STICKY) {
            mHandler.postDelayed(mRemove, mDuration);
        }
    }

    /**
     * 移除消息条
     */
    public void cancel() {
        // Removing the pending post first stops the timed cancel from running after a manual one.
        mHandler.removeCallbacks(mRemove);
        final ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent == null) {
            return;
        }
        if (mOutAnimation != null) {
            //带动画移除时,ViewGroup会等动画结束后再清除该View
            mView.startAnimation(mOutAnimation);
        }
        parent.removeView(mView);
    }

    /**
     * 消息条样式: 显示时长(毫秒, -1为常驻)和背景颜色资源
     */
    public static class Style {
        private final int duration;
        private final int background;

        public Style(int duration, int resId) {
            this.duration = duration;
            this.background = resId;
        }
    }
}
