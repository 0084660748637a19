/*
 * On a fixed period, replaces the text of an UpMarqueeTextView with a randomly chosen template
 * from the user config's scroll content. Its "[昵称]" placeholder is filled from the given list in
 * turn. Only one static timer and task exist at a time: the timer thread posts a message, and the
 * handler updates the view on the thread that called startScroll.
 */
package com.synenix.live.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.synenix.live.application.LokApp;
import com.synenix.live.widget.UpMarqueeTextView;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TimeTaskScrollUtil {
    private static ScrollTextTask scrollTask;
    private static Timer timer;

    public static void startScroll(Context context, UpMarqueeTextView textView, List<String> contents, long
            delay, long period) {
        if (scrollTask == null) {
            scrollTask = new ScrollTextTask(context, textView, contents);
            timer = new Timer();
            timer.schedule(scrollTask, delay, period);
        }
    }

    public static void cancelScroll() {//停止滚屏
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    static class ScrollTextTask extends TimerTask {
        private UpMarqueeTextView textView;
        private List<String> contents;
        /**
         * The index is static, so the rotation position is shared by every task and is not reset
         * when a new task starts after cancelScroll.
         */
        private static int index = -1;
        private int count;

        private Context context;

        private ScrollTextTask(Context context, UpMarqueeTextView textView, List<String> contents) {
            this.textView = textView;
            this.contents = contents;
            this.context = context;
            // The template count is read once here, but the template list itself is read again on
            // each tick.
            count = LokApp.getInstance().getUserConfigManager().getScrollContent().size();
        }

        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (count <= 0) {//个数大于0才循环
                    cancelScroll();
                } else {
                    index++;
                    List<String> list = LokApp.getInstance().getUserConfigManager().getScrollContent();
                    Random rand = new Random();  //生成随机数
                    // Templates are picked at random, while names go in order: with contents of
                    // size 2, the ticks use names 0, 1, 0, 1.
                    String str = list.get(rand.nextInt(count)).replace("[昵称]", contents.get(index %
                            contents.size()));
                    textView.setText(str);
                }
            }
        };

        @Override
        public void run() {
            Message message = handler.obtainMessage();
            handler.sendMessage(message);

        }
    }
}
