/*
 * Abstract base for the floating gift views that Executor places in its layout. Subclasses supply
 * combo for a repeated gift, notifyQuickRemove and performAnimationIn. They share the handler,
 * message codes, text views and present fields declared here. Executor reads performing() and adds
 * no further view while any shown view reports true; a true result from notifyQuickRemove stops
 * Executor from asking the next view.
 */
package com.synenix.live.present;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.present.bean.Present;

/**
 * 描述：浮动礼物展示容器
 */

public abstract class CellView extends FrameLayout {
  protected static final int MSG_COMBO = 5905;
  protected static final int MSG_COMPOSE_END = 5907;
  protected static final int MSG_COMPOSE_COUNT = 5908;
  protected static final int MSG_COMPOSE_FIRE = 5909;
  protected static final int MSG_WAITING_REMOVE = 5911;
  protected static final int MSG_QUICK_REMOVE = 5912;
  /**
   * Starts true, so a newly created view counts as performing and blocks Executor from showing the
   * next gift.
   */
  protected boolean mPerforming = true;
  protected ImageView mIvIcon;
  protected TextView mTvUserName, mTvPresentName, mTvCount;
  protected Handler mHandler;
  protected Executor.OnComboStart mOnComboStart;
  protected Present mPresent;
  protected Executor.OnViewStateChangeWatch mWatch;


  public CellView(@NonNull Context context) {
    super(context);
  }

  public CellView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public CellView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public abstract void combo();

  public abstract boolean notifyQuickRemove();


  public boolean performing() {
    return mPerforming;
  }

  public abstract void performAnimationIn();
}
