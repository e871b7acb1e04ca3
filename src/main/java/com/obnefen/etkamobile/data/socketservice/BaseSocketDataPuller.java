/*
 * Runs one command against the socket service on a background thread and returns the outcome on
 * the UI thread. doInBackground connects through the EtkaServicesModel singleton. pullData then
 * builds the XML request, encrypts it when needed, writes it and reads the reply over the shared
 * EtkaServiceSocket. resolveInputMessage decrypts and parses the reply and passes a root whose
 * status is OK to the subclass. onPostExecute always disconnects before additionalPostExecute runs
 * and errors are reported.
 */
package com.obnefen.etkamobile.data.socketservice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity.EtkaErrorType;
import com.obnefen.etkamobile.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * No progress values are published by this class; ERROR_NONE means success, and onPostExecute
 * passes any other result to onError.
 */
public abstract class BaseSocketDataPuller extends AsyncTask<Void, EtkaErrorType, EtkaErrorType>
{

	// stores the log tag for use in this class
	private final String CLASS_LOG_TAG = this.toString();
	/**
	 * These are compared with the status attribute of the reply root; any other value ends in
	 * ERROR_SERVICE.
	 */
	private static final String ETKA_SERVICE_ERROR_CODE_OK = "200";
	protected static final String ETKA_SERVICE_ERROR_CODE_NO_INFO = "404";
	private static final String ETKA_SERVICE_ERROR_CODE_TIMEOUT = "418";

	protected static final String MIN_SERVICE_VERSION = "1.2.0.0";

	/**
	 * Blowfish has an 8-byte block, matching INIT_VECTOR_SIZE_BYTES, and PKCS5 padding adds 1 to 8
	 * bytes, so a 10-byte command encrypts to 16 bytes.
	 */
	private static final String ENCRYPTION_ALGORITHM = "Blowfish/CBC/PKCS5Padding";
	private static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";
	private static final int INIT_VECTOR_SIZE_BYTES = 8;

	/**
	 * Read once from the encryption preference, default true; the one flag drives both the
	 * encryption in buildOutputMessage and the decryption in resolveInputMessage, so both halves
	 * of an exchange agree.
	 */
	private final boolean useEncryption;

	protected final Activity callingActivity;

	/**
	 * Shared by buildOutputMessage, which creates the request document, and resolveInputMessage,
	 * which parses the reply.
	 */
	private final DocumentBuilderFactory dbFactory;

	private final SecretKeySpec secretKeyGeneral;
	/**
	 * Set by each encryptPlusBase64 call and read by decrypt, so a reply is decrypted with the IV
	 * of the request this instance last encrypted; it stays null until the first encryption.
	 */
	private byte[] initVector;

	/**
	 * requestType must be set before execution because it becomes the command attribute;
	 * responseStatus keeps the last reply's status, and errorText is the text onError passes on.
	 */
	protected String responseStatus;
	protected String requestType;
	protected String errorText;
	protected final int timeout;

	public BaseSocketDataPuller(Activity caller)
	{
		this.callingActivity = caller;
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(callingActivity);
		this.useEncryption = sharedPrefs.getBoolean("encryption", true);

		this.secretKeyGeneral = new SecretKeySpec(ENCRYPTION_KEY.getBytes(), "Blowfish");

		this.dbFactory = DocumentBuilderFactory.newInstance();
		this.dbFactory.setNamespaceAware(false);
		this.dbFactory.setValidating(false);
		try
		{
			// reject DOCTYPE declarations in received responses
			this.dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this parser
		}

		// The timeout preference, default 10, is multiplied by Utils.FACTOR_MILLI_TO_SEC; the
		// product is passed as timeoutMillis to the socket write and read in pullData.
		timeout = PreferenceManager.getDefaultSharedPreferences(callingActivity).getInt("timeout", 10)
				* Utils.FACTOR_MILLI_TO_SEC;
	}

	/**
	 * Subclasses may override this; the default passes the error type and the current errorText to
	 * Utils.handleError.
	 */
	protected void onError(EtkaErrorType errorType)
	{
		Utils.handleError(this.callingActivity, errorType, this.errorText, false);

	}

	protected void setErrorText(String errorText)
	{
		this.errorText = errorText;
	}

	/**
	 * Encrypts a string.
	 * 
	 * @param input
	 *        the input String to be encoded
	 * 
	 * @return the encoded String
	 * 
	 * @throws GeneralSecurityException
	 *         is thrown if encryption failed
	 */
	private byte[] encryptPlusBase64(String input) throws GeneralSecurityException
	{
		// A fresh random IV for each request makes repeated encryptions of the same command
		// differ.
		this.initVector = new byte[INIT_VECTOR_SIZE_BYTES];
		SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(this.initVector);

		Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, this.secretKeyGeneral, new IvParameterSpec(this.initVector));

		// Reads back the IV the cipher actually uses, which decrypt relies on later.
		this.initVector = cipher.getIV();
		byte[] encrypted = cipher.doFinal(input.getBytes());
		// The layout is IV followed by ciphertext: an 8-byte IV and 16 ciphertext bytes give 24
		// bytes, which Base64.DEFAULT encodes as 32 characters followed by a line break.
		byte[] initVectorAndEncrypted = new byte[encrypted.length + this.initVector.length];

		for (int i = 0; i < this.initVector.length; i++)
		{
			initVectorAndEncrypted[i] = this.initVector[i];
		}
		for (int i = 0; i < encrypted.length; i++)
		{
			initVectorAndEncrypted[this.initVector.length + i] = encrypted[i];
		}

		return Base64.encode(initVectorAndEncrypted, Base64.DEFAULT);
	}

	/**
	 * Decrypts a Base64 encoded message.
	 * 
	 * @param input
	 *        the input bytes to be decoded
	 * @return the decoded String
	 * @throws GeneralSecurityException
	 *         is thrown if decoding or decryption failed
	 */
	private String decrypt(byte[] input) throws GeneralSecurityException
	{
		try
		{
			// get the message bytes decoded to a byte array
			byte[] msgBytesDecodedBase64 = Base64.decode(input, Base64.DEFAULT);

			Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
			// Uses the IV from this instance's last encryptPlusBase64 call, so a reply can only be
			// decrypted after this puller has sent an encrypted request; before that the null IV
			// makes the decryption fail.
			cipher.init(Cipher.DECRYPT_MODE, this.secretKeyGeneral, new IvParameterSpec(this.initVector));
			byte[] decryptedBytes = cipher.doFinal(msgBytesDecodedBase64);

			// strip the init-vector
			decryptedBytes = Arrays.copyOfRange(decryptedBytes, this.initVector.length,
					decryptedBytes.length);

			// get UTF-8 encoded bytes transformed to a String and return it
			return new String(decryptedBytes, "UTF-8");
		}
		catch (Exception e)
		{
			// Every failure, from Base64 decoding to charset conversion, becomes a
			// GeneralSecurityException without its cause, and resolveInputMessage maps it to
			// ERROR_PARSE.
			throw new GeneralSecurityException();
		}
	}

	@Override
	protected EtkaErrorType doInBackground(Void... params)
	{
		// The connection is opened first; a failure code from it is returned unchanged and
		// pullData never runs, though onPostExecute still disconnects.
		EtkaServicesModel model = EtkaServicesModel.INSTANCE;
		EtkaErrorType result = model.connectToDefaultService();
		if (result != EtkaErrorType.ERROR_NONE)
		{
			return result;
		}
		return pullData();

	}

	/**
	 * Sends the command to the service and reads its response.
	 */
	protected EtkaErrorType pullData()
	{
		// Each stage runs only after the previous one returned ERROR_NONE, in the order build,
		// write, read, parse; the first failing code is what the task returns.
		if (Utils.isLoggingActive(this.callingActivity))
		{
			Log.i("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#doInBackground()");
		}

		EtkaErrorType errorCode;
		String commandXML;
		try
		{
			commandXML = buildOutputMessage();
		}
		catch (ParserConfigurationException | GeneralSecurityException | TransformerException e)
		{
			if (Utils.isLoggingActive(this.callingActivity))
			{
				Log.e("com.obnefen.etkamobile", this.CLASS_LOG_TAG
						+ "#doInBackground(): creating XML command failed: " + e.getMessage());
			}

			// A failure while building or encrypting the command is reported as
			// ERROR_INTERNAL_DATA, and nothing is sent.
			return EtkaErrorType.ERROR_INTERNAL_DATA;
		}

		if (Utils.isLoggingActive(this.callingActivity))
		{
			Log.d("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#doInBackground(): command to be sent:\n"
					+ commandXML);
		}
		// The preset value makes a missing socket report ERROR_SOCK_NOT_CONNECTED without trying
		// the write.
		errorCode = EtkaErrorType.ERROR_SOCK_NOT_CONNECTED;
		if (EtkaServicesModel.INSTANCE.getEtkaSocket() != null)
		{
			errorCode = EtkaServicesModel.INSTANCE.getEtkaSocket().tryWriteSynched(commandXML, this.timeout);
		}

		if (errorCode == EtkaErrorType.ERROR_NONE)
		{
			if (Utils.isLoggingActive(this.callingActivity))
			{
				Log.i("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#doInBackground(): transmission complete");
			}
			// The read uses the same timeout as the write and leaves the reply in the socket for
			// resolveInputMessage.
			errorCode = EtkaServicesModel.INSTANCE.getEtkaSocket().tryReadSynched(this.timeout);
		}

		if (errorCode == EtkaErrorType.ERROR_NONE)
		{
			return resolveInputMessage();
		}
		return errorCode;
	}

	/**
	 * Parses the received response and evaluates its status.
	 */
	protected EtkaErrorType resolveInputMessage()
	{
		// The reply is the text that tryReadSynched stored in the socket.
		String responseXML = EtkaServicesModel.INSTANCE.getEtkaSocket().getResponse();

		if (Utils.isLoggingActive(this.callingActivity))
		{
			Log.d("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#resolveInputMessage(): received response:\n"
					+ responseXML);
		}

		try
		{
			// ISO-8859-1 maps each character back to one byte, so the received Base64 text reaches
			// decrypt byte for byte.
			if (useEncryption)
			{
				// decrypt the received message
				responseXML = decrypt(responseXML.getBytes("ISO-8859-1"));
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(responseXML.getBytes()));
			// The stored reply is cleared only after parsing succeeds; if parsing throws, the
			// reply stays in the socket.
			EtkaServicesModel.INSTANCE.getEtkaSocket().clearResponse();

			Element rootElement = doc.getDocumentElement();
			if (rootElement != null)
			{
				rootElement.normalize();
				// A missing status attribute reads as an empty string, which matches none of the
				// known codes and ends in ERROR_SERVICE.
				this.responseStatus = rootElement.getAttribute("status");
				if (ETKA_SERVICE_ERROR_CODE_OK.equals(this.responseStatus))
				{
					return processInputMessageXML(rootElement);
				}
				else
				{
					// Collects the ErrorText children of the root for onError; if there are
					// several, the last one wins because each call overwrites errorText.
					NodeList elemList = rootElement.getChildNodes();
					for (int i = 0; i < elemList.getLength(); i++)
					{
						Node child = elemList.item(i);
						if (child instanceof Element)
						{
							Element childElement = (Element) child;
							if ("ErrorText".equals(childElement.getTagName()))
							{
								setErrorText(childElement.getTextContent());
							}
						}
					}

				}
				if (ETKA_SERVICE_ERROR_CODE_NO_INFO.equals(this.responseStatus))
				{
					return EtkaErrorType.ERROR_NO_INFORMATION;
				}
				else if (ETKA_SERVICE_ERROR_CODE_TIMEOUT.equals(this.responseStatus))
				{
					// A service timeout replaces any ErrorText from the reply with the app's own
					// timeout message.
					this.errorText = callingActivity.getString(R.string.messageErrorTimeoutService);
					return EtkaErrorType.ERROR_TIMEOUT_SERVICE;
				}
				else
				{
					return EtkaErrorType.ERROR_SERVICE;
				}
			}
			// A document without a root element is treated like input that could not be parsed.
			return EtkaErrorType.ERROR_PARSE;
		}
		catch (IOException | ParserConfigurationException | SAXException | GeneralSecurityException e)
		{
			return EtkaErrorType.ERROR_PARSE;
		}
	}

	/**
	 * Builds the XML command, encrypted if encryption is active.
	 * 
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws GeneralSecurityException
	 */
	protected String buildOutputMessage() throws GeneralSecurityException, TransformerException,
			ParserConfigurationException
	{
		// The request takes the shape Request with a command attribute, then the Language element,
		// then whatever completeXmlCommand appends, so the language always comes before the
		// command-specific elements.
		Document doc = this.dbFactory.newDocumentBuilder().newDocument();
		Element rootElement = doc.createElement("Request");
		rootElement.setAttribute("command", this.requestType);
		doc.appendChild(rootElement);

		addLanguageElementToXml(doc, rootElement);

		completeXmlCommand(doc, rootElement);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();

		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		StringWriter sw = new StringWriter();

		try
		{
			// A failing transform is only logged here, so the method goes on with the writer's
			// current content instead of throwing TransformerException.
			transformer.transform(new DOMSource(doc), new StreamResult(sw));
		}
		catch (Exception e)
		{
			Log.e("com.obnefen.etkamobile", this.CLASS_LOG_TAG
					+ "#buildOutputMessage(): creating XML command failed: " + e.getMessage());
		}
		if (useEncryption)
		{
			String commandXML = sw.toString();
			String callLanguageCode = Language.getETKALanguageCode(this.callingActivity);
			// When the language code is de, the six listed upper- and lower-case umlaut letters
			// are rewritten as two ASCII letters before encryption, for example the lower-case
			// umlaut u becomes ue; other languages and unencrypted commands keep these letters.
			if ("de".equals(callLanguageCode))
			{
				commandXML = commandXML.replace("\u00c4", "AE");
				commandXML = commandXML.replace("\u00d6", "OE");
				commandXML = commandXML.replace("\u00dc", "UE");
				commandXML = commandXML.replace("\u00e4", "ae");
				commandXML = commandXML.replace("\u00f6", "oe");
				commandXML = commandXML.replace("\u00fc", "ue");
			}
			// encryptPlusBase64 returns Base64 bytes, which are ASCII, so the String built from
			// them is the text written to the socket.
			return new String(encryptPlusBase64(commandXML));

		}
		return sw.toString();
	}

	@Override
	protected final void onPostExecute(EtkaErrorType result)
	{
		if (Utils.isLoggingActive(this.callingActivity))
		{
			Log.i("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#onPostExecute()");
		}
		// The connection is closed before subclasses see the result, so additionalPostExecute
		// cannot use it; onError runs last, and only for a result other than ERROR_NONE.
		EtkaServicesModel.INSTANCE.disconnectFromEtkaService(this.callingActivity);
		additionalPostExecute(result);
		if (result != EtkaErrorType.ERROR_NONE)
		{
			onError(result);
		}
	}

	protected void addLanguageElementToXml(Document doc, Node rootElement)
	{
		// add additional required info
		Element activeLanguageElement = doc.createElement("Language");
		// The code comes from Language.getETKALanguageCode, the same source buildOutputMessage
		// uses to decide whether to rewrite umlauts.
		final String callLanguageCode = Language.getETKALanguageCode(this.callingActivity);
		activeLanguageElement.appendChild(doc.createTextNode(callLanguageCode));
		rootElement.appendChild(activeLanguageElement);
	}

	/**
	 * Allows inheritance classes to do whatever they need in postExecute.
	 */
	protected abstract void additionalPostExecute(final EtkaErrorType result);

	/**
	 * Processes a response with status OK.
	 * 
	 * @param rootElement
	 *        the root element of the response
	 */
	protected abstract EtkaErrorType processInputMessageXML(Element rootElement);

	/**
	 * Adds the command specific elements to the request.
	 * 
	 * @param doc
	 *        the request document
	 * @param rootElement
	 *        the root element of the request
	 */
	protected abstract void completeXmlCommand(Document doc, Element rootElement);

}
