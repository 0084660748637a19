/*
 * Queues incoming gift events and shows at most two gift views at a time in a PresentFrameLayout.
 * execute groups presents by key and sends a repeated single gift straight to its visible view as
 * a combo. Every other present is appended to pendingPresents. Message 18 on ComboHandler makes
 * the handler try to show the head of that queue, popping it only when tryShow succeeds. The watch
 * callbacks post the same message, so the queue advances as views finish or leave. Instances come
 * from ExecutorBuilder.
 */
package com.synenix.live.present;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.synenix.live.present.bean.Present;
import com.synenix.live.present.widget.ComboView;
import com.synenix.live.present.widget.ComposeView;
import com.synenix.live.present.widget.PresentFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 描述：礼物队列执行器
 */

public class Executor {

  /**
   * 辅助 Message 作用
   */
  private ComboHandler handler;

  /**
   * 执行队列 Present
   */
  private LinkedList<Present> pendingPresents;

  /**
   * 按key分类的指定执行队列
   */
  private Map<String, LinkedList<Present>> presentsByKey;

  /**
   * View 状态变化观察者
   */
  private OnViewStateChangeWatch watch;

  /**
   * View 启动监听
   */
  private OnComboStart comboStartListener;

  /**
   * PresentFrameLayout
   */
  private PresentFrameLayout layout;

  /**
   * 上下文
   */
  private Context context;

  /**
   * 展示View
   */
  private List<View> cellViews;

  /**
   * 组合礼物对应的展示View
   */
  private Map<Present, View> composeViews;

  private Executor(Context context, OnComboStart comboStartListener, PresentFrameLayout layout) {
    // The watch is handed to every ComboView and ComposeView. Each callback re-posts message 18
    // unless one is already queued, so the next pending present is tried after a view changes
    // state.
    watch = new OnViewStateChangeWatch() {
      /**
       * View 进场
       */
      @Override
      public void onViewPerformed() {
        if (handler != null && !handler.hasMessages(18)) {
          handler.sendEmptyMessage(18);
        }
      }

      /**
       * View 移除
       */
      @Override
      public void onViewRemove(Present present) {
        if (Executor.this.layout != null && present != null) {
          String key = present.getKey();
          // Compose views are looked up by the exact Present object first, since several of them
          // can share one key tag; only when none is mapped does the lookup fall back to the view
          // tagged with the key.
          View view = composeViews.remove(present);
          if (view == null) {
            view = Executor.this.layout.findViewWithTag(key);
          }
          if (view != null) {
            Executor.this.layout.removeView(view);
            cellViews.remove(view);
          }
          if (presentsByKey.get(key) != null) {
            // A single-gift key is dropped at once, while a compose key is kept until the removed
            // present's hits reaches the list size. For example, two compose presents with key k
            // get hits 1 and 2 and a list of size 2: removing the first keeps k and removing the
            // second drops it.
            if (present.getCount() == 1) {
              presentsByKey.remove(key);
            } else if(present.getHits() >= presentsByKey.get(key).size()) {
              presentsByKey.remove(key);
            }
          }
          if (handler != null && !handler.hasMessages(18)) {
            handler.sendEmptyMessage(18);
          }
        }
      }

      /**
       * ComboView 动画播放完
       */
      @Override
      public void onViewComboCompleted() {
        if (handler != null && !handler.hasMessages(18)) {
          handler.sendEmptyMessage(18);
        }
      }

      /**
       * 合成礼物动画播放完
       */
      @Override
      public void onViewComposeCompleted() {
        if(handler != null && !handler.hasMessages(18)){
          handler.sendEmptyMessage(18);
        }
      }
    };
    this.context = context;
    this.comboStartListener = comboStartListener;
    this.layout = layout;
    // Created with no explicit Looper, so it binds to the calling thread's Looper, and
    // handleMessage runs on that thread.
    handler = new ComboHandler( context, this);
    presentsByKey = new HashMap<>();
    pendingPresents = new LinkedList<>();
    cellViews = new ArrayList<>();
    // An identity map, so two Present objects that are equal by equals() still keep separate
    // views.
    composeViews = new IdentityHashMap<>();
  }

  /**
   * 执行连送礼物队列
   */
  public void execute(Present present) {
    if (present == null) {
      return;
    }

    int count = present.getCount();
    String key = present.getKey();
    if (count == 1) { // 单个赠送
      // A repeated single gift whose key is already tracked is not queued. It is added to the
      // key's list and, when a view tagged with the key is on screen, that view is asked to combo.
      if (presentsByKey.containsKey(key)) {
        presentsByKey.get(key).add(present);
        playCombo(present);
      } else {
        LinkedList<Present> l = new LinkedList<>();
        l.add(present);
        presentsByKey.put(key, l);

        if (pendingPresents != null) {
          pendingPresents.offer(present);
          tryQuickRemove();
        }
      }
    } else { // 组合赠送
      if (presentsByKey.containsKey(key)) {
        // hits is the present's 1-based position in its key's list; for example, the third such
        // present gets hits 3. onViewRemove compares it with the list size.
        present.setHits(presentsByKey.get(key).size() + 1);
        presentsByKey.get(key).add(present);
      } else {
        LinkedList<Present> l = new LinkedList<>();
        present.setHits(1);
        l.add(present);
        presentsByKey.put(key, l);

      }
      if(pendingPresents != null){
        pendingPresents.offer(present);
        tryQuickRemove();
      }
    }

    // Skipping when a message is already queued keeps at most one pending show attempt.
    if( handler != null && !handler.hasMessages(18)){
      handler.sendEmptyMessage(18);
    }
  }

  /**
   * 如果已经存在，则可执行Combo
   */
  private void playCombo(Present present){
    View view = layout.findViewWithTag(present.getKey());
    if(view != null){
      ((CellView)view).combo();
    }
  }

  /**
   * 尝试快速删过CellView
   */
  private void tryQuickRemove(){
    // There is nothing to make room for when the queue is empty or fewer than two views are on
    // screen.
    if(pendingPresents.isEmpty() || layout.getChildCount() < 2){
      return;
    }

    // Only the first two children are asked, and the loop stops at the first one that agrees to
    // leave.
    for(int index = 0; index < 2; ++index){
      View view = layout.getChildAt(index);
      if(view != null){
        CellView cellView = (CellView) view;
        if(cellView.notifyQuickRemove()){
          break;
        }
      }
    }
  }

  private boolean isFull(){
    // Two views is the display limit; a null list also counts as full, so nothing is added.
    return cellViews == null || cellViews.size() >= 2;
  }

  private boolean isPerforming(){
    if(cellViews != null){
      int size = cellViews.size();
      for(int index = 0; index < size; ++index){
        View view = cellViews.get(index);
        if(view != null && ((CellView)view).performing()){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 尝试展示CellView
   */
  private boolean tryShow(Present present){
    if(layout != null ){
        // Asking a visible view to leave early is only a request. The show still fails this time
        // if the layout is full or any view is animating, and a later callback retries.
        tryQuickRemove();
        if(isFull() || isPerforming()){
          return false;
        } else {
          addCellView(present);
          return true;
        }
    }

    return false;
  }

  /**
   * 添加视图展示
   */
  private void addCellView(Present present){
    int count = present.getCount();
    String key = present.getKey();
    if (count == 1) {
      ComboView view = new ComboView(layout.getContext());
      // The ComboView is attached with the key's whole list rather than the single present.
      view.attach(presentsByKey.get(key), watch, comboStartListener);
      view.linkMode(layout.getMode());
      view.linkUser(layout.getUser());
      // The key tag lets playCombo and onViewRemove find this view with findViewWithTag.
      view.setTag(key);
      cellViews.add(view);
      layout.addCellView(view);
    } else {
      ComposeView view = new ComposeView(layout.getContext());
      view.attach(layout.getUser(), present, watch, comboStartListener);
      view.setTag(key);
      // Compose views are also recorded by Present identity, so onViewRemove can remove the exact
      // view.
      composeViews.put(present, view);
      cellViews.add(view);
      layout.addCellView(view);
    }
  }

  /**
   * Builder
   */
  public static class ExecutorBuilder {
    public Executor build(Context context, OnComboStart comboStartListener,
        PresentFrameLayout layout) {
      if (context == null) {
        throw new NullPointerException("Context can not be null");
      }

      if (layout == null) {
        throw new NullPointerException("PresentFrameLayout can not be null");
      }

      // An empty user name is rejected with NullPointerException, like the null checks above.
      if ("".equals(layout.getUser())) {
        throw new NullPointerException("PresentFrameLayout need to know the user's name");
      }

      return new Executor(context, comboStartListener, layout);
    }
  }

  /**
   * Combo 前启动监听
   */
  public static interface OnComboStart {
    public void onComboStart(Present present);
  }

  /**
   * Present View 状态变化监听
   */
  public static interface OnViewStateChangeWatch {
    public void onViewPerformed();
    public void onViewRemove(Present present);
    public void onViewComboCompleted();
    public void onViewComposeCompleted();

  }

  /**
   * 专属 Handler
   */
  private static class ComboHandler extends Handler {
    /**
     * Weak references let the executor and context be collected while messages are still queued;
     * handleMessage then does nothing.
     */
    private WeakReference<Executor> executorRef;
    private WeakReference<Context> contextRef;

    private ComboHandler( Context context, Executor executor) {
      executorRef = new WeakReference<>( executor);
      contextRef = new WeakReference<>(context);
    }

    @Override
    public void handleMessage(Message msg) {
      Context context = contextRef.get();
      if(context == null){
        return;
      }
      Executor executor = executorRef.get();
      if(executor == null){
        return;
      }

      switch (msg.what) {
        case 18:
          if (executor.pendingPresents != null && !executor.pendingPresents.isEmpty()) {
            Present m = executor.pendingPresents.getFirst();
            // The head stays queued when it cannot be shown; the next watch callback posts message
            // 18 again to retry.
            if(executor.tryShow(m)){
              executor.pendingPresents.pop();
            }
          }
          break;
      }
    }
  }
}
