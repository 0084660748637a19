/*
 * Shows a list of alarm entries in a MarqueeAlarmView, one entry per timer tick. startScroll
 * creates one shared timer and task, and cancelScroll stops and clears both. The timer thread only
 * posts a message, and the handler applies the next entry on the thread that called startScroll.
 */
package com.synenix.live.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.synenix.live.widget.MarqueeAlarmView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimeTaskAlarmUtil {
    private static AlarmScrollTask scrollTask;
    private static Timer timer;

    public static void startScroll(Context context, MarqueeAlarmView textView, List<String[]> contents, long
            delay, long period) {
        // While a task is running, further calls are ignored, including their new view and
        // contents, until cancelScroll clears the static task.
        if (scrollTask == null) {
            scrollTask = new AlarmScrollTask(context, textView, contents);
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

    static class AlarmScrollTask extends TimerTask {
        private MarqueeAlarmView marqueeView;
        private List<String[]> texts;
        private int index = -1;
        private int size;

        private Context context;

        private AlarmScrollTask(Context context, MarqueeAlarmView textView, List<String[]> texts) {
            this.marqueeView = textView;
            this.texts = texts;
            this.context = context;
            this.size = texts.size();
        }

        /**
         * The Handler is created with no Looper, so it binds to the looper of the thread building
         * the task, which is the thread calling startScroll; view updates therefore never run on
         * the timer thread.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (size <= 0) {//个数大于0才循环
                    // An empty list stops the timer at the first tick.
                    cancelScroll();
                } else {
                    // index starts at -1, so the first tick shows entry 0; with three entries the
                    // ticks show 0, 1, 2, 0 and so on.
                    index++;
                    final int indexRemain = (index % size);
                    String[] alarm = texts.get(indexRemain);
                    marqueeView.setTextWithIndex(alarm);
                    // A single entry is shown once and the timer then stops.
                    if (size <= 1) {//当滚屏小于等于1时不进行滚屏
                        cancelScroll();
                    }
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
