package hr.briterel.tennisracquet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

// Server end of the Bluetooth link: the game opens an RFCOMM connection to the phone.
// States: 0 idle, 1 listening, 2 connecting, 3 connected. Each change goes to the handler
// as message 1 with the state in arg1; message 4 carries the game's name under "device_name".

public class BluetoothChatService
{
	private static final String NAME = "TennisRacquet";
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // serial port

	private final Handler mHandler;
	private BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private Thread mServerThread;
	private int mState = 0;

	public BluetoothChatService(Context context, Handler handler)
	{
		mHandler = handler;
	}

	public synchronized int getState()
	{
		return mState;
	}

	private synchronized void setState(int state)
	{
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	// listen for the game's connection; the game may connect again after a drop
	public synchronized void start()
	{
		try
		{
			mServerSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
		}
		catch (IOException e)
		{
			return; // stays idle
		}

		mServerThread = new Thread()
		{
			public void run()
			{
				byte[] buffer = new byte[1024];
				try
				{
					while (true)
					{
						BluetoothSocket socket = mServerSocket.accept(); // throws once stop() closes the server
						connected(socket);
						try
						{
							// the game sends nothing that the app uses: reading tells when the link drops
							InputStream in = socket.getInputStream();
							while (in.read(buffer) >= 0)
							{
							}
						}
						catch (IOException e)
						{
						}
						connectionLost(socket);
					}
				}
				catch (IOException e)
				{
					// server closed
				}
			}
		};
		mServerThread.start();
		setState(1);
	}

	private synchronized void connected(BluetoothSocket socket) throws IOException
	{
		mSocket = socket;
		mOutStream = socket.getOutputStream();
		setState(3);

		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", socket.getRemoteDevice().getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private synchronized void connectionLost(BluetoothSocket socket)
	{
		close(socket);
		if (mState == 3) // after stop() the service stays idle
		{
			setState(1);
		}
	}

	public synchronized void stop()
	{
		if (mServerThread != null)
		{
			close(mServerSocket);
			close(mSocket);
			mServerThread.interrupt(); // ends a blocked accept or read
			mServerThread = null;
		}
		setState(0);
	}

	// send on the open link; the caller checks for state 3 first
	public void write(byte[] out)
	{
		OutputStream stream;
		synchronized (this)
		{
			stream = mOutStream;
		}
		try
		{
			stream.write(out);
		}
		catch (IOException e)
		{
			// the reading side notices the lost link
		}
	}

	private static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
