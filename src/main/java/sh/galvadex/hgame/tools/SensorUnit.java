/*
 * Watches the gravity sensor and sends changes to the native side through
 * JavaInterface.nativeMsgCallback("sensor_change", dx, dy) whenever either axis has moved more
 * than startAngle since the last reported reading. getInstance returns a lazily created singleton;
 * init must run before any readings arrive because it registers the listener, and unregisterSensor
 * stops them.
 */
package sh.galvadex.hgame.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

import sh.galvadex.hgame.JavaInterface;

public class SensorUnit implements SensorEventListener {

  private String TAG = "SensorUnit";

  private SensorManager sensorManager;
  private static SensorUnit mInstance = null;
  private Context context;

  /**
   * Threshold compared with the absolute change on each axis, in the sensor's units; defaults to
   * 1.
   */
  private float startAngle = 1;
  private float tempSensorX = 0;//X轴上次的读数
  private float tempSensorY = 0;//Y轴上次的读数


  public static SensorUnit getInstance() {
    if (mInstance == null) {
      mInstance = new SensorUnit();
    }
    return mInstance;
  }

  public void init(Context context) {
    Log.d(TAG, "init");
    this.context = context;
    // The manager is kept across calls, but each init call registers the listener again.
    if(sensorManager == null){
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
    for (Sensor sensor:sensorList) {
      Log.d(TAG,
          "sensorManager" + " Sensor Type:" + sensor.getType() + " Sensor Name:" + sensor.getName() + " Sensor Version:" + sensor.getVersion());
    }
    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {//重力传感器
      float[] values = event.values;
      // The baseline moves only when a change is reported, so slow drift adds up; with a threshold
      // of 1, readings of 0.6 and then 1.2 on X report once, at 1.2.
      if (Math.abs(tempSensorX - values[0]) > startAngle || Math.abs(tempSensorY - values[1]) > startAngle) {
        // Deltas are sent as the previous value minus the current one, so at 1.2 from 0 the value
        // sent is "-1.2".
        JavaInterface.nativeMsgCallback("sensor_change", Float.toString(tempSensorX - values[0]),Float.toString(tempSensorY - values[1]));
        Log.d(TAG, "onSensorChanged "+
            "tempSensorX - values[0]:" + (tempSensorX - values[0])+
            " tempSensorY - values[1]:"+ (tempSensorY - values[1]));
        tempSensorX = values[0];
        tempSensorY = values[1];
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  public void unregisterSensor(){
    Log.d(TAG, "unregisterSensor");
    if(sensorManager != null){
      sensorManager.unregisterListener(this);
    }
  }

  public void setStartAngle(float value){
    this.startAngle = value;
  }
}
