/*
 * Sends a signed payment call to a payment service and acts on its XML reply. The second
 * constructor builds a Pay request: convertPay picks the action parameters,
 * addRequiredParametersToRequest adds version, timestamp, key id and a signature from
 * signParameters, and initRequest appends them as the query of the request URL. run POSTs to that
 * URL, parses the reply into responseMap through xmlHandler, and reports the ids and status to
 * saveIdUrl once. It then calls successCallbackUrl, polls GetTransactionStatus, re-sends on a
 * server error, or shows a failure dialog. The success-callback reply arrives in
 * connectionFinished or connectionFailed, which show the result dialog and finish the activity on
 * OK.
 */
package com.jalvedex.pay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Plays two roles: the Runnable that performs the payment call, and the listener for the
 * success-callback request it starts itself.
 */
public final class AmazonPayConnection extends Connection implements
		Connection.ConnectionListener, Runnable {
	// true if no request has been sent yet to notify server of transaction
	// status
	private boolean callbackPending;

	/**
	 * Request to successCallbackUrl, started only after a Success status; its reply comes back to
	 * connectionFinished or connectionFailed of this object.
	 */
	private ConnectionTask paymentConnection;
	/**
	 * Parameters of the current call; initRequest replaces them, and they are cleared before each
	 * status poll.
	 */
	private Map<String, Object> requestParams = new HashMap<String, Object>();
	/**
	 * Element values from the last parsed reply; the keys read here are TransactionId, RequestId
	 * and TransactionStatus.
	 */
	private HashMap<String, Object> responseMap;
	/**
	 * Gets the outcome of the one-time saveIdUrl report.
	 */
	private ConnectionListener statusListener;
	/**
	 * Both loadingView and activity are set only by the second constructor; the first leaves them
	 * null.
	 */
	MaskLoadingView loadingView = null;
	Activity activity = null;

	private HttpURLConnection httpConnection;
	/**
	 * Target of run(); initRequest sets it to the pay URL with the signed query appended.
	 */
	private URL url;
	private XmlResponseHandler xmlHandler = new XmlResponseHandler();

	/**
	 * Counts re-sends after HTTP 500 or 503; at most 5 per object, since nothing resets it.
	 */
	private int serverErrorRetryCount = 0;
	/**
	 * Counts GetTransactionStatus polls; after 10, a status other than Success shows the failure
	 * dialog.
	 */
	private int statusPollCount = 0;

	/**
	 * Does not build or sign a request URL; only the second constructor calls initRequest.
	 */
	public AmazonPayConnection(PayRequest request,
			ConnectionListener listener) {
		super(request, listener);
		this.callbackPending = true;
		this.statusListener = new SaveIdListener();

	}

	/**
	 * Builds and signs the Pay request at once, so the object is ready for run().
	 */
	public AmazonPayConnection(PayRequest request, MaskLoadingView loadingView,
			Activity activity) {
		super(request);
		this.callbackPending = true;
		this.statusListener = new SaveIdListener();
		this.loadingView = loadingView;
		this.activity = activity;
		initRequest("Pay", "");
	}

	/**
	 * SignatureVersion, Timestamp and AWSAccessKeyId must be in the map before signParameters runs
	 * so they are signed; the argument is evaluated before the put, so Signature itself is not
	 * part of the signed data.
	 */
	private void addRequiredParametersToRequest(
			Map<String, Object> parameters) throws SignatureException {
		parameters.put("Version", "2008-09-17");
		parameters.put("SignatureVersion", "2");
		parameters.put("Timestamp", getFormattedTimestamp());
		parameters.put("AWSAccessKeyId", PayConfig.accessKeyId);
		parameters.put("Signature", signParameters(parameters,
				PayConfig.secretKey));
	}

	/**
	 * Version 0 signs only Action directly followed by Timestamp, with no separator.
	 */
	private String calculateStringToSignV0(
			Map<String, Object> parameters) {
		StringBuilder stringToSign = new StringBuilder();
		stringToSign.append(parameters.get("Action")).append(
				parameters.get("Timestamp"));
		return stringToSign.toString();
	}

	/**
	 * Version 1 joins each key and value with no separators, keys sorted ignoring case; for
	 * example {b=2, A=1} gives "A1b2".
	 */
	private String calculateStringToSignV1(
			Map<String, Object> parameters) {
		StringBuilder stringToSign = new StringBuilder();
		Map<String, Object> sortedParameters = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		sortedParameters.putAll(parameters);
		Iterator<Map.Entry<String, Object>> iterator = sortedParameters.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator
					.next();
			stringToSign.append(entry.getKey()).append(
					entry.getValue());
		}
		return stringToSign.toString();
	}

	/**
	 * Version 2 signs four lines: POST, the host, the encoded path, and the sorted query. For a
	 * URL with host h and no path and parameters Action=Pay and Version=2, the result is
	 * "POST\nh\n/\nAction=Pay&Version=2". The URL is lowercased first, so host and path are signed
	 * in lowercase.
	 */
	private String calculateStringToSignV2(
			Map<String, Object> parameters) throws SignatureException {
		StringBuilder stringToSign = new StringBuilder();

		stringToSign.append("POST");
		stringToSign.append("\n");

		URI uri = null;
		try {
			uri = new URI(PayConfig.payUrl.toLowerCase());
		} catch (URISyntaxException e) {
			throw new SignatureException(
					"URI Syntax Exception thrown while constructing string to sign",
					e);
		}
		stringToSign.append(uri.getHost()).append("\n");

		String path = uri.getPath();
		// An empty path is signed as "/".
		if ((path == null) || (path.length() == 0)) {
			path = "/";
		}
		stringToSign.append(urlEncode(path, true)).append("\n");
		// Natural case-sensitive order here, unlike version 1, so uppercase keys sort before
		// lowercase ones.
		Map<String, Object> sortedParameters = new TreeMap<String, Object>();
		sortedParameters.putAll(parameters);

		Iterator<Map.Entry<String, Object>> iterator = sortedParameters.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator
					.next();
			stringToSign.append(urlEncode(entry.getKey(),
					false)).append("=");
			// Precondition: every parameter value must be a String, or this cast throws
			// ClassCastException.
			stringToSign.append(urlEncode((String) entry.getValue(),
					false));
			// Separators only go between pairs, so there is no trailing "&".
			if (iterator.hasNext()) {
				stringToSign.append("&");
			}
		}
		return stringToSign.toString();
	}

	/**
	 * The flag "Pay" builds the charge parameters from payRequest; any other flag builds a status
	 * query for transactionId and ignores payRequest. flag must not be null.
	 */
	private Map<String, Object> convertPay(
			PayRequest payRequest, String flag, String transactionId) {
		Map<String, Object> parameters = new HashMap<String, Object>();

		if (flag.equals("Pay")) {

			parameters.put("Action", "Pay");
			parameters
					.put("SenderTokenId", payRequest.getSenderTokenId());
			parameters.put("TransactionAmount.CurrencyCode",
					payRequest.getCurrencyCode());
			parameters.put("TransactionAmount.Value",
					payRequest.getTransactionAmount());
			parameters.put("CallerReference",
					payRequest.getCallerReference());
		} else {
			parameters.put("Action", "GetTransactionStatus");
			parameters.put("TransactionId", transactionId);

		}

		return parameters;
	}

	/**
	 * UTC time with milliseconds and a literal Z; a fresh formatter per call means no
	 * SimpleDateFormat is shared between threads.
	 */
	private String getFormattedTimestamp() {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private String getResponseBodyAsString(InputStream inputStream)
			throws IOException {
		String body = null;
		try {

			InputStreamReader reader = new InputStreamReader(
					inputStream, "UTF-8");
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[1024];
			while (true) {
				int readCount = reader.read(buffer);
				if (readCount <= 0) {
					break;
				}
				builder.append(buffer, 0, readCount);
			}
			body = builder.toString();
		} finally {
			inputStream.close();
			inputStream = null;
		}

		return body;
	}

	/**
	 * Starts again from the request's URL, appends the newly signed parameters with compositeUrl
	 * and stores the result back on the request. On a SignatureException it only logs, and url
	 * stays the request URL without the query.
	 */
	private void initRequest(String flag, String transactionId) {
		try {

			url = this.request.getUrl();
			this.requestParams = convertPay((PayRequest) this.request, flag,
					transactionId);
			addRequiredParametersToRequest(this.requestParams);
			url = UrlUtils.createURL(UrlUtils.compositeUrl(url.toString(),
					this.requestParams));
			this.request.setUrl(url);

		} catch (SignatureException e) {
			Logger.e("initA error %s", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * HMAC of the UTF-8 bytes of dataToSign, keyed with the key's bytes in the platform default
	 * charset, returned Base64-encoded; any failure, such as an unknown algorithm, becomes a
	 * SignatureException.
	 */
	private String sign(String dataToSign, String key, String signatureMethod)
			throws SignatureException {
		String signature = null;
		try {
			Mac mac = Mac.getInstance(signatureMethod);

			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(),
					signatureMethod);
			mac.init(keySpec);
			// base64-encode the MAC of the UTF-8 data
			signature = CryptoUtils.base64.encode(mac.doFinal(dataToSign
					.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new SignatureException("Failed to generate signature: "
					+ e.getMessage(), e);
		}
		return signature;
	}

	private String signParameters(Map<String, Object> parameters, String key)
			throws SignatureException {
		// 0 and 1 use HmacSHA1; 2 switches to HmacSHA256 and puts SignatureMethod into the map
		// before building the string, so that entry is both signed and sent.
		String signatureVersion = (String) parameters.get("SignatureVersion");
		String algorithm = "HmacSHA1";
		String stringToSign = null;
		if ("0".equals(signatureVersion)) {
			stringToSign = calculateStringToSignV0(parameters);
		} else if ("1".equals(signatureVersion)) {
			stringToSign =

			calculateStringToSignV1(parameters);
		} else if ("2".equals(signatureVersion)) {
			algorithm = "HmacSHA256";
			parameters.put("SignatureMethod", "HmacSHA256");

			stringToSign =

			calculateStringToSignV2(parameters);
		} else {
			throw new SignatureException("Invalid Signature Version specified");
		}
		return sign(stringToSign, key, algorithm);
	}

	/**
	 * Turns URLEncoder's form encoding into RFC 3986 style. A space goes from "+" to "%20", "*"
	 * goes to "%2A", and "~" is left unescaped. For example "a b*~" becomes "a%20b%2A~".
	 * Pattern.LITERAL keeps "+" and "*" from being treated as regex operators.
	 */
	private String urlEncode(String string, boolean isPath) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		String subString = "+";
		Pattern pattern = Pattern.compile(subString, Pattern.LITERAL);
		Matcher matcher = pattern.matcher(encoded);
		encoded = matcher.replaceAll("%20");

		subString = "*";
		pattern = Pattern.compile(subString, Pattern.LITERAL);
		matcher = pattern.matcher(encoded);
		encoded = matcher.replaceAll("%2A");

		subString = "%7E";
		pattern = Pattern.compile(subString, Pattern.LITERAL);
		matcher = pattern.matcher(encoded);
		encoded = matcher.replaceAll("~");

		// For a path, encoded slashes turn back into "/", so "/a b" becomes "/a%20b" rather than
		// "%2Fa%20b".
		if (isPath) {
			subString = "%2F";
			pattern = Pattern.compile(subString, Pattern.LITERAL);
			matcher = pattern.matcher(encoded);
			encoded = matcher.replaceAll("/");
		}
		return encoded;
	}

	/**
	 * Also reached from connectionFinished, with 200, when the body is not "1"; statusCode is not
	 * read. The dialog is built on the handler thread, and OK finishes the activity.
	 */
	@Override
	public final void connectionFailed(Connection connection, int statusCode) {

		Logger.w("failed to get dada");
		Runnable failedRunnable = new Runnable() {
			@Override
			public final void run() {
				new CustomDialog.Builder(activity).setTitle("Warning")
						.setMessage("Get Papayas Failed!")
						.setPositiveButton("OK", new OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog,
									int which) {
								activity.finish();
							}
						}).show();
			}
		};
		ThreadUtils.runInHandlerThread(failedRunnable);
	}

	@Override
	public final void connectionFinished(Connection connection) {

		Logger.w("updatestatus  %s", StringUtils.utf8String(
				connection.getData(), null));
		String body = StringUtils.utf8String(connection.getData(), null);

		// Only a body of exactly "1" counts as success. Any other body shows the failure dialog.
		if ((body != null) && (body.equals("1"))) {
			// The message shows PayConfig.papayaCount as it stands when the dialog is built.
			Runnable successRunnable = new Runnable() {
				@Override
				public final void run() {
					new CustomDialog.Builder(activity)
							.setTitle("Confirm")
							.setMessage(
									"Pay Success!" + "\n"
											+ "Papayas:  "
											+ PayConfig.papayaCount)
							.setPositiveButton("OK",
									new OnClickListener() {
										@Override
										public final void onClick(
												DialogInterface dialog,
												int which) {
											activity.finish();
										}
									}).show();
				}
			};
			ThreadUtils.runInHandlerThread(successRunnable);
		} else
			connectionFailed(connection, 200);
	}

	/**
	 * Performs one POST of url and handles the reply. The poll and retry paths sleep 2 seconds and
	 * call run() again on the same thread, so each repeat nests one call deeper, and each nested
	 * call handles its own errors.
	 */
	@Override
	public final void run() {
		try {

			InputStream inputStream = null;
			this.httpConnection = null;

			// The parameters travel in the URL query; no body is written even though output is
			// enabled.
			this.httpConnection = ((HttpURLConnection) this.url.openConnection());

			if ((this.httpConnection instanceof HttpURLConnection)) {
				this.httpConnection.setRequestMethod("POST");
			}
			this.httpConnection.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset="
							+ "UTF-8".toLowerCase());

			this.httpConnection.setDoInput(true);
			this.httpConnection.setDoOutput(true);
			this.httpConnection.setUseCaches(false);

			if (this.httpConnection != null) {
				this.httpConnection.connect();
			}
			int responseCode = this.httpConnection.getResponseCode();
			Logger.w("statuscode  %s ************* %s",
					responseCode,
					this.httpConnection.getResponseCode());

			// Only a 200 reply is parsed; if parsing fails it is logged, and responseMap keeps its
			// previous value, null on the first call.
			if (responseCode == 200) {
				inputStream = UrlUtils.getInputStream(this.httpConnection);
				try {
					XMLReader reader = SAXParserFactory.newInstance()
							.newSAXParser().getXMLReader();
					try {
						// Turns off loading of external entities; a parser without these features
						// throws SAXException, which is ignored so parsing still goes ahead.
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException ignored) {
						// parser does not support these features
					}
					reader.setContentHandler(this.xmlHandler);
					reader.parse(new InputSource(inputStream));
					this.responseMap = this.xmlHandler.getXML();
				} catch (Exception e) {
					Logger.w("Amazon payment response xml parase error");
					e.printStackTrace();
				} finally {
					inputStream.close();
					inputStream = null;
				}
				// callbackPending limits the saveIdUrl report to the first 200 reply of this
				// object, even when later polls also return 200; the report runs on its own
				// ConnectionTask.
				if (this.callbackPending) {
					HashMap<String, Object> callbackParameters = new HashMap<String, Object>();

					callbackParameters.put("call_ref", PayConfig.callerReference);
					callbackParameters.put("transactionID", this.responseMap
							.get("TransactionId").toString());
					callbackParameters.put("requestID", this.responseMap
							.get("RequestId").toString());
					callbackParameters.put("status",
							this.responseMap.get("TransactionStatus").toString());

					String callbackUrl = UrlUtils.compositeUrl(PayConfig.saveIdUrl, callbackParameters);

					ConnectionTask callbackConnection = new ConnectionTask(UrlUtils.createURL(callbackUrl), false);
					callbackConnection.setDelegate(this.statusListener);
					callbackConnection.start(true);
					this.callbackPending = false;
				}
			}
			// A 200 reply has three outcomes: Success calls successCallbackUrl, any other status
			// polls again up to 10 times, and after that the failure dialog is shown.
			if (responseCode == 200) {
				Logger.i("TransanctionStatus  %s ",this.responseMap.get("TransactionStatus"));
				if ("Success".equals(this.responseMap
						.get("TransactionStatus").toString())) {
					HashMap<String, Object> successParameters = new HashMap<String, Object>();

					successParameters.put("call_ref", PayConfig.callerReference);
					successParameters.put("status",
							this.responseMap.get("TransactionStatus").toString());
					successParameters.put("transactionID", this.responseMap
							.get("TransactionId").toString());
					successParameters.put("requestID",this.responseMap
							.get("RequestId").toString());

					String successUrl = UrlUtils.compositeUrl(PayConfig.successCallbackUrl, successParameters);

					this.paymentConnection = new ConnectionTask(UrlUtils.createURL(successUrl), false);
					this.paymentConnection.setDelegate(this);
					this.paymentConnection.start(true);
					Logger.i("successful payment");
				} else if (this.statusPollCount < 10) {
					// A fresh PayRequest to payUrl lets initRequest sign a GetTransactionStatus
					// call for the TransactionId just returned instead of another Pay.
					this.request = null;
					this.url = null;
					this.httpConnection = null;
					this.requestParams.clear();

					this.request = new PayRequest();
					this.request.setUrl(new URL(
							PayConfig.payUrl));
					((PayRequest) this.request)
							.setCallerReference(PayConfig.callerReference);
					initRequest("GetTransactionStatus",
							this.responseMap.get("TransactionId").toString());
					// With the 10-poll limit, this waits at most 20 seconds in total, plus request
					// time.
					Thread.sleep(2000L);
					this.statusPollCount += 1;
					run();
				} else {
					Runnable failedRunnable = new Runnable() {
						@Override
						public final void run() {
							new CustomDialog.Builder(activity)
									.setTitle("Warning")
									.setMessage("Pay Failed!")
									.setPositiveButton(
											"OK",
											new OnClickListener() {
												@Override
												public final void onClick(
														DialogInterface dialog,
														int which) {
													activity
															.finish();
												}
											}).show();
						}

					};
					ThreadUtils.runInHandlerThread(failedRunnable);
				}
			} else if (((responseCode == 500) || (responseCode == 503)) && (this.serverErrorRetryCount < 5)) {

				// HTTP 500 or 503 re-sends the same signed url after 2 seconds; the log line after
				// it runs only once the nested call returns.
				Thread.sleep(2000L);
				this.serverErrorRetryCount += 1;
				run();
				Logger.w("resent connection !!");
			} else {

				// The loading view is hidden only on this path.
				Runnable hideLoadingRunnable = new Runnable() {
					@Override
					public final void run() {
						// Clearing loadingView after hiding it makes any later run of this
						// Runnable do nothing.
						if (AmazonPayConnection.this.loadingView != null) {
							AmazonPayConnection.this.loadingView
									.setVisibility(View.INVISIBLE);
							AmazonPayConnection.this.loadingView = null;
						}
					}
				};
				ThreadUtils.runInHandlerThread(hideLoadingRunnable);
				Runnable failedRunnable = new Runnable() {
					@Override
					public final void run() {
						new CustomDialog.Builder(activity)
								.setTitle("Warning")
								.setMessage(
										"Pay Failed!")
								.setPositiveButton(
										"OK",
										new OnClickListener() {
											@Override
											public final void onClick(
													DialogInterface dialog,
													int whichButton) {
												activity
														.finish();
											}
										}).show();
					}
				};
				ThreadUtils.runInHandlerThread(failedRunnable);
				Logger.w("failed payment!!");
			}

		} catch (Exception e) {

			// Any exception in this call, such as one from openConnection or from reading
			// responseMap, ends here and shows the failure dialog.
			Runnable failedRunnable = new Runnable() {
				@Override
				public final void run() {
					new CustomDialog.Builder(activity)
							.setTitle("Warning")
							.setMessage(
									"Pay Failed!")
							.setPositiveButton("OK",
									new OnClickListener() {
										@Override
										public final void onClick(
												DialogInterface dialog,
												int which) {
											activity.finish();
										}
									}).show();
				}
			};
			ThreadUtils.runInHandlerThread(failedRunnable);

			Logger.e(e, "AmazonPayConnetcion  %s", e.getMessage());
			e.printStackTrace();

			return;
		}

	}
}
