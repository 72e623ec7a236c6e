package com.jalvedex.pay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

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
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Sends a signed Pay request, then polls GetTransactionStatus until the status is Success or the
 * retries run out. It reports the result to the callback URLs and shows a dialog on the given
 * activity.
 */
public final class AmazonPayConnection extends Connection implements
		Connection.ConnectionListener, Runnable {
	// true if no request has been sent yet to notify server of transaction
	// status
	private boolean callbackPending;

	private ConnectionTask paymentConnection;
	private Map<String, Object> requestParams = new HashMap();
	private HashMap<String, Object> responseMap;
	private ConnectionListener statusListener;
	MaskLoadingView loadingView = null;
	Activity activity = null;

	private HttpURLConnection httpConnection;
	private URL url;
	private XmlResponseHandler xmlHandler = new XmlResponseHandler();;

	private int count = 0;
	private int retryCount = 0;

	public AmazonPayConnection(PayRequest request,
			ConnectionListener xmlListener) {
		super(request, xmlListener);
		this.callbackPending = true;
		this.statusListener = new SaveIdListener();

	}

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
	 * Order matters. The Timestamp and AWSAccessKeyId must be in the map before signing, because
	 * they are part of the signed string. The Signature itself is added last and is never signed.
	 */
	private void addRequiredParametersToRequest(
			Map<String, Object> paramMap_temp) throws SignatureException {
		paramMap_temp.put("Version", "2008-09-17");
		paramMap_temp.put("SignatureVersion", "2");
		paramMap_temp.put("Timestamp", getFormattedTimestamp());
		paramMap_temp.put("AWSAccessKeyId", PayConfig.accessKeyId);
		paramMap_temp.put("Signature", signParameters(paramMap_temp,
				PayConfig.secretKey));
	}

	private String calculateStringToSignV0(
			Map<String, Object> paramMap_temp) {
		StringBuilder localStringBuilder_temp = new StringBuilder();
		localStringBuilder_temp.append(paramMap_temp.get("Action")).append(
				paramMap_temp.get("Timestamp"));
		return localStringBuilder_temp.toString();
	}

	private String calculateStringToSignV1(
			Map<String, Object> paramMap_temp) {
		StringBuilder localStringBuilder_temp = new StringBuilder();
		Map localSortedMap_temp = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		localSortedMap_temp.putAll(paramMap_temp);
		Iterator localIterator_temp = localSortedMap_temp.entrySet()
				.iterator();
		while (localIterator_temp.hasNext()) {
			Map.Entry<String, Object> localEntry_temp = (Map.Entry<String, Object>) localIterator_temp
					.next();
			localStringBuilder_temp.append(localEntry_temp.getKey()).append(
					localEntry_temp.getValue());
		}
		return localStringBuilder_temp.toString();
	}

	/**
	 * Builds the signature version 2 string: method, lowercased host, encoded path and the sorted,
	 * encoded parameters, each on its own line. The same parameters must later go on the URL
	 * unchanged, or the server-side signature will not match.
	 */
	private String calculateStringToSignV2(
			Map<String, Object> paramMap_temp) throws SignatureException {
		StringBuilder localStringBuilder_temp = new StringBuilder();

		localStringBuilder_temp.append("POST");
		localStringBuilder_temp.append("\n");

		URI localURI_temp = null;
		try {
			localURI_temp = new URI(PayConfig.payUrl.toLowerCase());
		} catch (URISyntaxException localURISyntaxException_temp) {
			throw new SignatureException(
					"URI Syntax Exception thrown while constructing string to sign",
					localURISyntaxException_temp);
		}
		localStringBuilder_temp.append(localURI_temp.getHost()).append("\n");

		String str_temp = localURI_temp.getPath();
		if ((str_temp == null) || (str_temp.length() == 0)) {
			str_temp = "/";
		}
		localStringBuilder_temp.append(urlEncode(str_temp, true)).append("\n");
		// Natural (case-sensitive) key order is required here, unlike V1's case-insensitive order.
		// For example "SignatureMethod" sorts before "SignatureVersion", and both sort after
		// "SenderTokenId".
		Map localSortedMap_temp = new TreeMap();
		localSortedMap_temp.putAll(paramMap_temp);

		Iterator localIterator_temp = localSortedMap_temp.entrySet()
				.iterator();
		while (localIterator_temp.hasNext()) {
			Map.Entry<String, String> localEntry_temp = (Map.Entry<String, String>) localIterator_temp
					.next();
			localStringBuilder_temp.append(urlEncode(localEntry_temp.getKey(),
					false)).append("=");
			localStringBuilder_temp.append(urlEncode(localEntry_temp.getValue(),
					false));
			// There is no trailing "&". The last pair ends the string.
			if (localIterator_temp.hasNext()) {
				localStringBuilder_temp.append("&");
			}
		}
		return localStringBuilder_temp.toString();
	}

	/**
	 * Any flag other than "Pay" builds a status query for TransactionId.
	 */
	private Map<String, Object> convertPay(
			PayRequest payRequest_temp, String flag, String TransactionId) {
		Map<String, Object> paramMap_temp = new HashMap();

		if (flag.equals("Pay")) {

			paramMap_temp.put("Action", "Pay");
			paramMap_temp
					.put("SenderTokenId", payRequest_temp.getSenderTokenId());
			paramMap_temp.put("TransactionAmount.CurrencyCode",
					payRequest_temp.getCurrencyCode());
			paramMap_temp.put("TransactionAmount.Value",
					payRequest_temp.getTransactionAmount());
			paramMap_temp.put("CallerReference",
					payRequest_temp.getCallerReference());
		} else {
			paramMap_temp.put("Action", "GetTransactionStatus");
			paramMap_temp.put("TransactionId", TransactionId);

		}

		return paramMap_temp;
	}

	/**
	 * UTC, with milliseconds and a literal Z suffix, for example 2000-01-01T00:00:00.000Z.
	 */
	private String getFormattedTimestamp() {
		SimpleDateFormat localSimpleDateFormat_temp = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		localSimpleDateFormat_temp.setTimeZone(TimeZone.getTimeZone("UTC"));
		return localSimpleDateFormat_temp.format(new Date());
	}

	/**
	 * Reads the whole stream as UTF-8 and always closes it, even when reading throws.
	 */
	private String getResponsBodyAsString(InputStream inputStream)
			throws IOException {
		String str_temp = null;
		try {

			InputStreamReader localInputStreamReader_temp = null;

			localInputStreamReader_temp = new InputStreamReader(
					inputStream, "UTF-8");
			StringBuilder localStringBuilder_temp = new StringBuilder();
			char[] arrayOfChar_temp = new char[1024];
			while (true) {
				int readCount = localInputStreamReader_temp.read(arrayOfChar_temp);
				if (readCount <= 0) {
					break;
				}
				localStringBuilder_temp.append(arrayOfChar_temp, 0, readCount);
			}
			str_temp = localStringBuilder_temp.toString();
		} finally {
			inputStream.close();
			inputStream = null;
		}

		return str_temp;
	}

	/**
	 * Replaces requestParams and rewrites request's URL with the signed query. If signing fails,
	 * it only logs, so the URL keeps its previous value.
	 */
	private void initRequest(String flag, String TransactionId) {
		try {

			url = this.request.getUrl();
			this.requestParams = convertPay((PayRequest) this.request, flag,
					TransactionId);
			addRequiredParametersToRequest(this.requestParams);
			url = UrlUtils.createURL(UrlUtils.compositeUrl(url.toString(),
					this.requestParams));
			this.request.setUrl(url);

		} catch (SignatureException localSignatureException_temp) {
			Logger.e("initA error %s", localSignatureException_temp.getMessage());
			localSignatureException_temp.printStackTrace();
		}
	}

	private String sign(String dataToSign, String key, String signatureMethod)
			throws SignatureException {
		String signature = null;
		try {
			Mac mac = Mac.getInstance(signatureMethod);

			String strKey = key;
			SecretKeySpec sks_temp = new SecretKeySpec(strKey.getBytes(),
					signatureMethod);
			mac.init(sks_temp);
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
			// SignatureMethod is put into the caller's map before the string to sign is built.
			// That way it is both signed and sent with the request.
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
	 * goes to "%2A", and "~" is left unescaped. For example "a b*~" becomes "a%20b%2A~". Flag 16
	 * is Pattern.LITERAL, so "+" and "*" are not treated as regex operators.
	 */
	private String urlEncode(String string, boolean isPath) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException(e1);
		}
		String subString = "+";
		Pattern pattern = Pattern.compile(subString, 16);
		Matcher matcher = pattern.matcher(encoded);
		encoded = matcher.replaceAll("%20");

		subString = "*";
		pattern = Pattern.compile(subString, 16);
		matcher = pattern.matcher(encoded);
		encoded = matcher.replaceAll("%2A");

		subString = "%7E";
		pattern = Pattern.compile(subString, 16);
		matcher = pattern.matcher(encoded);
		encoded = matcher.replaceAll("~");

		// In a path, slashes stay literal, so "/a/b" stays "/a/b" and does not become "%2Fa%2Fb".
		if (isPath) {
			subString = "%2F";
			pattern = Pattern.compile(subString, 16);
			matcher = pattern.matcher(encoded);
			encoded = matcher.replaceAll("/");
		}
		return encoded;
	}

	@Override
	public final void connectionFailed(Connection pConnection, int pStatusCode) {

		Logger.w("failed to get dada");
		Runnable faildRunnable = new Runnable() {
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
		ThreadUtils.runInHandlerThread(faildRunnable);
	}

	@Override
	public final void connectionFinished(Connection pConnection) {

		Logger.w("updatestatus  %s", StringUtils.utf8String(
				pConnection.getData(), null));
		String str = StringUtils.utf8String(pConnection.getData(), null);

		// Only a body of exactly "1" counts as success. Any other body shows the failure dialog.
		if ((str != null) && (str.equals("1"))) {
			Runnable SuccessRunnable = new Runnable() {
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
			ThreadUtils.runInHandlerThread(SuccessRunnable);
		} else
			connectionFailed(pConnection, 200);
	}

	/**
	 * Runs the HTTP exchange. Retries happen by recursion on the same thread, so each retry adds a
	 * stack frame and sleeps 2 s. There are at most 10 status polls and 5 retries on 500 or 503.
	 * The counters are never reset, so they limit the whole lifetime of this object.
	 */
	@Override
	public final void run() {
		try {

			InputStream localInputStream = null;
			this.httpConnection = null;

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
					Integer.valueOf(responseCode),
					Integer.valueOf(this.httpConnection.getResponseCode()));

			if (responseCode == 200) {
				localInputStream = UrlUtils.getInputStream(this.httpConnection);
				try {
					SAXParserFactory localSAXParserFactory = SAXParserFactory
							.newInstance();
					SAXParser localSAXParser = localSAXParserFactory
							.newSAXParser();
					XMLReader localXMLReader = localSAXParser.getXMLReader();
					try {
						localXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						localXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException ignored) {
						// parser does not support these features
					}
					localXMLReader.setContentHandler(this.xmlHandler);
					localXMLReader.parse(new InputSource(localInputStream));
					// If parsing throws, responseMap keeps its old value or stays null. The
					// lookups below then throw and end in the outer catch, which shows "Pay
					// Failed!".
					this.responseMap = this.xmlHandler.getXML();
				} catch (Exception localException) {
					Logger.w("Amazon payment response xml parase error");
					localException.printStackTrace();
				} finally {
					localInputStream.close();
					localInputStream = null;
				}
				// The transaction ID is reported to saveIdUrl only once, after the first 200
				// response, whatever the status is.
				if (this.callbackPending) {
					HashMap<String, Object> callbackMap_temp = new HashMap();

					callbackMap_temp.put("call_ref", PayConfig.callerReference);
					callbackMap_temp.put("transactionID", this.responseMap
							.get("TransactionId").toString());
					callbackMap_temp.put("requestID", this.responseMap
							.get("RequestId").toString());
					callbackMap_temp.put("status",
							this.responseMap.get("TransactionStatus").toString());

					String callbackUrl_temp = UrlUtils.compositeUrl(PayConfig.saveIdUrl, callbackMap_temp);

					ConnectionTask callbackConnection = new ConnectionTask(UrlUtils.createURL(callbackUrl_temp), false);
					callbackConnection.setDelegate(this.statusListener);
					callbackConnection.start(true);
					this.callbackPending = false;
				}
			}
			if (responseCode == 200) {
				Logger.i("TransanctionStatus  %s ",this.responseMap.get("TransactionStatus"));
				if ("Success".equals(this.responseMap
						.get("TransactionStatus").toString())) {
					HashMap<String, Object> requestMap_temp = new HashMap();

					requestMap_temp.put("call_ref", PayConfig.callerReference);
					requestMap_temp.put("status",
							this.responseMap.get("TransactionStatus").toString());
					requestMap_temp.put("transactionID", this.responseMap
							.get("TransactionId").toString());
					requestMap_temp.put("requestID",this.responseMap
							.get("RequestId").toString());

					String str_temp = UrlUtils.compositeUrl(PayConfig.successCallbackUrl, requestMap_temp);

					this.paymentConnection = new ConnectionTask(UrlUtils.createURL(str_temp), false);
					this.paymentConnection.setDelegate(this);
					this.paymentConnection.start(true);
					Logger.i("successful payment");
				} else if (this.retryCount < 10) {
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
					Thread.sleep(2000L);
					this.retryCount += 1;
					run();
				} else {
					Runnable gsFailedRunnadle = new Runnable() {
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
					ThreadUtils.runInHandlerThread(gsFailedRunnadle);
				}
			} else if (((responseCode == 500) || (responseCode == 503)) && (this.count < 5)) {

				Thread.sleep(2000L);
				this.count += 1;
				// This log runs only after the whole nested retry has returned.
				run();
				Logger.w("resent connection !!");
			} else {

				// The loading view is hidden only on this path. 4 is View.INVISIBLE.
				Runnable gsFailedRunnadle = new Runnable() {
					@Override
					public final void run() {
						if (AmazonPayConnection.this.loadingView != null) {
							AmazonPayConnection.this.loadingView
									.setVisibility(4);
							AmazonPayConnection.this.loadingView = null;
						}
					}
				};
				ThreadUtils.runInHandlerThread(gsFailedRunnadle);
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

		} catch (Exception localException_temp) {

			Runnable faildRunnable = new Runnable() {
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
			ThreadUtils.runInHandlerThread(faildRunnable);

			Logger.e(localException_temp, "AmazonPayConnetcion  %s", localException_temp.getMessage());
			localException_temp.printStackTrace();

			return;
		}

	}
}
