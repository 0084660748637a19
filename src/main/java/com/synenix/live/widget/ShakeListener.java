/*
 * Detects shakes from the default accelerometer. The constructor registers at game rate, and each
 * reading that arrives at least 70 ms after the last accepted one is compared with the previous
 * values; a large enough change per millisecond calls onShake. stop unregisters and start
 * registers again.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener{

    private SensorManager sensorManager;
    private OnShakeListener shakeListener;
    private Context context;
    private Sensor accelerometer; //加速度传感器
    private long lastShakeTime;  //上次检测的时间
    private float lastX;
    private float lastY;
    private float lastZ;

    /**
     * Listening begins in the constructor, so a listener should be set before a reading can cross
     * the threshold.
     */
    public ShakeListener(Context context) {
        this.context = context;
        start();
    }

    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  //从感应器管理中段获取一个感应器（传感器）
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME); //为加速度感应器注册监听器（监听控件内容的变化）
        }
    }

    //停止检测
    public void stop(){
        sensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.shakeListener = listener;
    }

    public interface OnShakeListener { //接口
        void onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = currentUpdateTime - lastShakeTime; //当前时刻与上次时刻的差值
        // Readings closer than 70 ms apart are dropped without updating the stored values, so each
        // delta spans at least 70 ms.
        if (timeInterval < 70) {
            return;
        }
        lastShakeTime = currentUpdateTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - lastX;  //变化量
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // The change in all three axes is divided by the elapsed milliseconds and scaled by 10000.
        // Example: deltas of 3, 4 and 0 give a change of 5, and over 100 ms that is 500, below the
        // threshold; a change of 21 within 70 ms reaches 3000. The first reading is compared with
        // zeros over an interval counted from time 0, so its speed is near zero.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
        if(speed >= 3000){
            shakeListener.onShake();
        }
    }
}
