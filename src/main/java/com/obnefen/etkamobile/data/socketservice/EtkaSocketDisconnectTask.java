package com.obnefen.etkamobile.data.socketservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obnefen.etkamobile.data.model.socket.EtkaServiceDataItem;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.util.Utils;

import java.io.IOException;

/**
 * Closes the shared service socket and marks every service disconnected. It runs on the serial
 * executor like the connect tasks, so both are done in doInBackground: a connect queued after it
 * keeps its own connected flag.
 */
public class EtkaSocketDisconnectTask extends AsyncTask<Void, Void, Void>
{
	private final String CLASS_LOG_TAG = this.toString();
	private final Context callingContext;

	public EtkaSocketDisconnectTask(Context callingContext)
	{
		super();
		this.callingContext = callingContext;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		for (EtkaServiceDataItem item : EtkaServicesModel.INSTANCE.getItems())
		{
			item.setDisconnected();
		}
		try
		{
			EtkaServicesModel.INSTANCE.getEtkaSocket().close();
		}
		catch (IOException e)
		{
			if (Utils.isLoggingActive(this.callingContext))
			{
				Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#doInBackground(): " + e.getMessage());
			}
		}
		return null;
	}
}
