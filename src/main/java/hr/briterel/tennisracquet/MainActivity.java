package hr.briterel.tennisracquet;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

// Bluetooth connection from the Android device
// Play with orientation sensors on Android device

// if compass is missing, azimuth is still sent but flagged with 0

public class MainActivity extends Activity implements SensorEventListener
{
	// constants
	private static final int REQUEST_ENABLE_BT = 3;
	
	private static final float mMinAcceleration = 20.0F;
	private static final float mMaxAcceleration = 27.0F;
	private static final float mOutputStrength = 100.0F;
	private static final float mLowPassConstant = 0.15F;
	
	private static final int mAccNumLimit = 2;
	
	private static final long mPauseTime = 600; // milliseconds
	private static final long mBackTime = 400; // milliseconds
	
	// variables
	private BluetoothAdapter mBtAdapter;
	
	private SensorManager mSensorManager;
	private double mAzimuth = 0.0;
	private double mAzimuthToSend = 0.0; // where did it happen
	
	private float mLastAcceleration = 0.0F;
	private long mWakeTime = 0; // when to listen again after racket had been hit
	private int mCount = 0; // number of accelerations between last low and high
	private boolean mHitInProgress = false; // prevent double sending when one hit causes 2 or 3 increases in acceleration
	
	private long mLastBackTime; // time of last pressing Back button

	private ToneGenerator mToneG; // beep when sending calibration

	// Member object for the chat services
	private BluetoothChatService mChatService = null;
	
	// does device have compass
	private boolean mCompassExists = false;
	
	// GUI
	private TextView mMessageText;

	// Handler of messages from the chat service
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1: // connection state changed
				{
					// These state codes match the value 3 that sendMessage checks before writing.
					switch (msg.arg1)
					{
						case 3: // connected
							mMessageText.setText(getText(R.string.connected));
							break;
	
						case 2: // connecting
							mMessageText.setText(getText(R.string.connecting));
							break;
	
						case 1: // listening
						case 0: // idle
							mMessageText.setText(getText(R.string.not_connected));
							break;
					}
				}
				break;
					
				case 4: // name of the connected device
				{
					// The "device_name" key must match the key used by the chat service when it
					// builds this message.
					String connectedDeviceName = msg.getData().getString("device_name");
					if (null != MainActivity.this)
					{
						Toast.makeText(MainActivity.this, "Connected to " + connectedDeviceName, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Get an instance of the sensor service, and use that to get an instance of a particular sensor
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		
		if (null != mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
		{
			mCompassExists = true;
		}
		
		// set font for messages
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/GROBOLD.ttf");

		mMessageText = findViewById(R.id.message_text);
		mMessageText.setText(getText(R.string.not_connected));
		mMessageText.setTypeface(tf);
		
		// beep
		mToneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
		
		// Button to calibrate tennis racket
		Button calibrateButton = findViewById(R.id.calibrate_racket_button);
		calibrateButton.setTypeface(tf);
		calibrateButton.setSoundEffectsEnabled(false); // no sound at click
		
		// Send calibration on click
		calibrateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Calibration sends the latest azimuth from the rotation vector, which is 0.0
				// until the first rotation event arrives.
				sendMessage("CALIBRATION " + Double.toString(mAzimuth));
				mToneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
			}
		});

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mLastBackTime = 0;
	}

	// quit app when Back is pressed twice fast
	@Override
	public void onBackPressed()
	{
		long now = System.currentTimeMillis();
		
		// A second Back within 400 ms only moves the task to the background. It does not finish
		// the activity.
		if (now - mLastBackTime < mBackTime)
		{
			moveTaskToBack(true);
		}
		else
		{
			Toast.makeText(MainActivity.this, "Press Back Button twice fast to exit", Toast.LENGTH_SHORT).show();
			mLastBackTime = now;
		}
	}

	/**
	 * Sensors are registered only while the activity is resumed. onPause removes both listeners at
	 * once.
	 */
	protected void onResume()
	{
		super.onResume();

		// register when activity resumes
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
	}

	protected void onPause()
	{
		super.onPause();

		// unregister when activity pauses
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// If BT is not on, request that it be enabled, otherwise start the chat service
		if (!mBtAdapter.isEnabled())
		{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		else
		{
			// The service is created once per activity instance. If Bluetooth is off here, nothing
			// is started in this call.
			if (mChatService == null)
			{
				// Initialize the BluetoothChatService to perform bluetooth connections
				mChatService = new BluetoothChatService(this, mHandler);
				mChatService.start(); // start server
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The user switched BT on at the request made in onStart: start the chat service now
		if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == RESULT_OK) && (mChatService == null))
		{
			mChatService = new BluetoothChatService(this, mHandler);
			mChatService.start(); // start server
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// free the beep's native audio resources
		mToneG.release();
		
		// Stop Bluetooth chat service
		if (mChatService != null)
		{
			mChatService.stop();
		}
		
		// Make sure that device stops discovering Bluetooth devices
		if (mBtAdapter != null)
		{
			mBtAdapter.cancelDiscovery();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.set_discoverable: // The user chose the "Discoverable" item
				setDeviceDiscoverable();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	// === Discoverable device
	private void setDeviceDiscoverable()
	{
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// The duration is in seconds.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300); // how long it will be discoverable
		startActivity(discoverableIntent);
	}

	// === Sensor code
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Events from any other sensor type are ignored.
		if ((event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) || (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR))
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				// Magnitude of acceleration vector
				float acceleration = Common.magnitude(event.values);
				
				// low pass filter to reduce noise
				acceleration = mLastAcceleration + mLowPassConstant * (acceleration - mLastAcceleration);
				
				// A hit starts only after the pause set by the previous hit has ended. mWakeTime
				// is 0 at startup, so the first hit is never blocked.
				if (!mHitInProgress && (acceleration > mMinAcceleration) && (mWakeTime < System.currentTimeMillis()))
				{
					// The azimuth is frozen at the start of the swing, not at the peak, so it is
					// not affected by where the racket turns during the hit.
					mAzimuthToSend = mAzimuth;
					mHitInProgress = true;
				}
				
				if (mHitInProgress)
				{
					mCount++;
					
					// The peak is taken on the first sample whose filtered value drops, or on the
					// third sample of the hit at the latest. mCount already includes the sample
					// that started the hit.
					if ((mCount > mAccNumLimit) || (acceleration < mLastAcceleration)) // at the peak of acceleration
					{
						// The strength maps the filtered acceleration linearly from 20..27 onto
						// 0..100. For example, 23.5 gives (23.5 - 20) * 100 / 7 = 50, and anything
						// above 27 is clamped to 100 below.
						double strengthToSend = (acceleration - mMinAcceleration) * mOutputStrength / (mMaxAcceleration - mMinAcceleration);
						
						if (acceleration > mMaxAcceleration)
						{
							strengthToSend = mOutputStrength;
						}
						else if (acceleration < mMinAcceleration)
						{
							strengthToSend = 0;
						}
						
						// The wire format is "RACKET <strength> <azimuth>". sendMessage appends
						// the '|' terminator.
						String message = "RACKET " + Double.toString(strengthToSend) + " " + Double.toString(mAzimuthToSend);
						sendMessage(message);
						
						// disable any action for some time
						mWakeTime = System.currentTimeMillis() + mPauseTime;
						mHitInProgress = false;
						mCount = 0;
					}
				}
				
				mLastAcceleration = acceleration;
			}
			else // rotation vector
			{
				// get matrix
				// getRotationMatrixFromVector may throw IllegalArgumentException when the vector has more than 4 values
				float[] rotationMatrix = new float[16];
				try
				{
					SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
				}
				catch (java.lang.IllegalArgumentException ex)
				{
					// retry with only the first three vector components
					if (event.values.length > 3)
					{
						float[] truncatedRotationVector = new float[3];
						truncatedRotationVector[0] = event.values[0];
						truncatedRotationVector[1] = event.values[1];
						truncatedRotationVector[2] = event.values[2];
						SensorManager.getRotationMatrixFromVector(rotationMatrix, truncatedRotationVector);
					}
				}

				float[] matrixRemapped = new float[16];
				// Swapping the Y and Z axes measures the azimuth for a device held upright rather
				// than lying flat.
				SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, matrixRemapped);

				float[] values = new float[3];
				SensorManager.getOrientation(matrixRemapped, values);

				// getOrientation gives -180..180 degrees, and adding 180 shifts that to 0..360.
				// Folding back yields (-180, 180] rotated by half a turn: -90 becomes 90, and 90
				// becomes 270 and then -90.
				mAzimuth = Math.toDegrees(values[0]) + 180.0;
				if (mAzimuth > 180)
				{
					mAzimuth -= 360.0;
				}
				
				String message = "AZIMUTH " + Double.toString(mAzimuth);
				// The trailing 1 or 0 tells the receiver whether a magnetometer was present. The
				// azimuth is sent either way.
				if (mCompassExists)
				{
					message += " 1";
				}
				else
					message += " 0";
				
				sendMessage(message);
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// required method, not used in this app
	}
	
	// === Bluetooth code
	private synchronized void sendMessage(String message)
	{
		// messages are terminated with '|'
		message += "|";

		// Check that we're actually connected (state 3) before trying anything
		if ((mChatService != null) && (mChatService.getState() == 3))
		{
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			mChatService.write(send);
		}
	}
}
