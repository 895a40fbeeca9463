package it.obvara.android.rmc.view

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image, slightly enlarged, that shifts against the tilt of the device while its sensor is
 * registered.
 */
class ParallaxImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs), SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    init {
        scaleX = 1.1f
        scaleY = 1.1f
    }

    fun registerSensorManager() {
        sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun unregisterSensorManager() {
        sensorManager.unregisterListener(this)
    }

    // A full tilt moves the image by the 5% it overflows on each side.
    override fun onSensorChanged(event: SensorEvent) {
        translationX = -event.values[0] / SensorManager.GRAVITY_EARTH * width * 0.05f
        translationY = event.values[1] / SensorManager.GRAVITY_EARTH * height * 0.05f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
