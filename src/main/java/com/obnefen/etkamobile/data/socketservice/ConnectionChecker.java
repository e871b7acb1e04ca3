/*
 * Checks on a background thread whether the shared socket is still usable and reports the answer
 * to the calling BaseActivity on the UI thread. A missing or closed socket counts as down. A
 * connected socket is tested with a 100 ms read, and only an end of stream marks it down and
 * triggers a disconnect.
 */
package com.obnefen.etkamobile.data.socketservice;

import android.os.AsyncTask;

import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.BaseActivity.EtkaErrorType;

import java.net.Socket;

public class ConnectionChecker extends AsyncTask<Socket, Boolean, Boolean>
{
	public interface ConnectionCheckDoneListener
	{
		public void socketCheckDone(boolean result);
	}

	private static final int TIMEOUT = 100;
	private final BaseActivity callingActivity;

	public ConnectionChecker(BaseActivity callingActivity)
	{
		super();
		this.callingActivity = callingActivity;
	}

	@Override
	protected final Boolean doInBackground(Socket... params)
	{
		// The Socket arguments are ignored because the socket always comes from EtkaServicesModel;
		// a socket that is open but not connected is still reported as true.
		Boolean connected = false;
		EtkaServiceSocket socket = EtkaServicesModel.INSTANCE.getEtkaSocket();
		if (socket != null)
		{
			if (!EtkaServicesModel.INSTANCE.getEtkaSocket().isClosed())
			{
				if (EtkaServicesModel.INSTANCE.getEtkaSocket().isConnected())
				{
					// On an idle link this read times out after TIMEOUT ms and counts as alive; if
					// a message is waiting, the read consumes it and stores it as the socket's
					// response.
					EtkaErrorType errorType = EtkaServicesModel.INSTANCE.getEtkaSocket().tryReadSynched(TIMEOUT);
					if (errorType == EtkaErrorType.ERROR_SOCK_NOT_CONNECTED)
					{
						EtkaServicesModel.INSTANCE.disconnectFromEtkaService(this.callingActivity);
						return false;
					}
				}
				return true;

			}
		}
		return connected;

	}

	@Override
	protected final void onPostExecute(Boolean result)
	{
		if (this.callingActivity != null)
		{
			this.callingActivity.socketCheckDone(result);
		}
		super.onPostExecute(result);
	}
}
