package com.obnefen.etkamobile.data.socketservice;

import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity.EtkaErrorType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Class to encapsulate methods regarding reading from and writing to an output and input stream from a Socket.
 */
public class EtkaServiceSocket extends Socket
{
	private static final char END_OF_TRANSMISSION_CHARACTER = 4;

	private static final int BUFFER_SIZE = 65536;

	private String mResponse;

	/**
	 * The input stream of all reads, which keeps what follows an end marker for the next read.
	 */
	private PushbackInputStream mInputStream;

	/**
	 * Attempts safely to write data synchronous to the OutputStream.
	 * 
	 * @param outputMessage
	 *        to be send to the stream
	 * @param timeoutMillis
	 *        the socket timeout in ms
	 * @return the {@link EtkaErrorType} enum concerning the success; ERROR_NONE if successful
	 */
	public synchronized EtkaErrorType tryWriteSynched(final String outputMessage, final int timeoutMillis)
	{
		EtkaErrorType errorCode = EtkaErrorType.ERROR_SOCK_GENERIC;
		try
		{
			if (EtkaServicesModel.INSTANCE.isConnected())
			{
				this.setSoTimeout(timeoutMillis);
				DataOutputStream outToServer = new DataOutputStream(this.getOutputStream());
				outToServer.write((outputMessage + END_OF_TRANSMISSION_CHARACTER).getBytes("UTF-8"));

				errorCode = EtkaErrorType.ERROR_NONE;
			}
			else
			{
				return EtkaErrorType.ERROR_SOCK_NOT_CONNECTED;
			}
		}
		catch (SocketTimeoutException e)
		{
			errorCode = EtkaErrorType.ERROR_SOCK_TIMEOUT;
		}
		catch (SocketException e)
		{
			errorCode = EtkaErrorType.ERROR_SOCK_NOT_CONNECTED;
		}
		catch (IOException e)
		{
			errorCode = EtkaErrorType.ERROR_SOCK_GENERIC;
		}
		return errorCode;
	}

	/**
	 * Attempts safely to read data synchronous to the InputStream.
	 * 
	 * @param timeoutMillis
	 *        the time in ms after which the read-method must return
	 * @return the {@link EtkaErrorType} enum concerning the success; ERROR_NONE if successful
	 */
	public synchronized EtkaErrorType tryReadSynched(final int timeoutMillis)
	{
		try
		{
			if (this.isConnected())
			{
				this.setSoTimeout(timeoutMillis);

				if (this.mInputStream == null)
				{
					this.mInputStream = new PushbackInputStream(this.getInputStream(), BUFFER_SIZE);
				}
				final PushbackInputStream inputStream = this.mInputStream;
				int c = inputStream.read();
				if (c != -1)
				{
					inputStream.unread(c);
					this.mResponse = readInputMessage(inputStream);
					return EtkaErrorType.ERROR_NONE;
				}
				else
				{
					return EtkaErrorType.ERROR_SOCK_NOT_CONNECTED;
				}
			}
			else
			{
				return EtkaErrorType.ERROR_SOCK_NOT_CONNECTED;
			}
		}
		catch (SocketTimeoutException e)
		{
			return EtkaErrorType.ERROR_SOCK_TIMEOUT;
		}
		catch (Exception e)
		{
			return EtkaErrorType.ERROR_SOCK_GENERIC;
		}
	}

	/**
	 * Reads the InputStream message.
	 * 
	 * @param inputStream
	 *        to be read from
	 * 
	 * @return the read String
	 * 
	 * @throws IOException
	 *         thrown if reading the String went wrong
	 */
	private String readInputMessage(final PushbackInputStream inputStream) throws IOException
	{
		DataInputStream dataInputStream = new DataInputStream(inputStream);

		byte[] buffer = new byte[BUFFER_SIZE];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean eot = false;
		while (!eot)
		{
			// no more than is there, so that bytes kept from the last read never wait for new ones
			int bytesRead = dataInputStream.read(buffer, 0, Math.min(BUFFER_SIZE, Math.max(1, inputStream.available())));
			if (bytesRead < 0)
			{
				throw new EOFException();
			}
			if (bytesRead == 0)
			{
				continue;
			}
			int end = 0;
			while (end < bytesRead && buffer[end] != END_OF_TRANSMISSION_CHARACTER)
			{
				end++;
			}
			if (end < bytesRead)
			{
				baos.write(buffer, 0, end);
				// the bytes after the end marker belong to the next message
				inputStream.unread(buffer, end + 1, bytesRead - end - 1);
				eot = true;
			}
			else
			{
				baos.write(buffer, 0, bytesRead);
			}
		}
		return baos.toString("UTF-8");
	}

	public String getResponse()
	{
		return mResponse;
	}

	/**
	 * Clears the data response.
	 */
	public void clearResponse()
	{
		mResponse = "";
	}

}
