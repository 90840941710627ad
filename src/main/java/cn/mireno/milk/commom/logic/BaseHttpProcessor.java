/*
 * Each request runs on the injected executor, is sent over HttpURLConnection, and its outcome
 * becomes a Response for the request's listener. Subclasses supply the runnable, the URL, the body
 * and the parser; connect ties them together and finishes with fireResult. Cancelling only sets a
 * flag that fireResult checks. A request already running still completes, but its listener is not
 * called.
 */
package cn.mireno.milk.commom.logic;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.CancelListener;
import cn.minovel.lib.logic.Processor;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.logic.ResponseListener;
import cn.mireno.milk.commom.FusionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * HTTP 请求处理器基类: 在线程池中执行请求, 以 POST 发送表单, 解析结果后回调监听器
 */
public abstract class BaseHttpProcessor implements Processor {

	private static final String TAG = "BaseHttpProcessor";

	/** 连接和读取超时(毫秒) */
	private static final int TIMEOUT = 15 * 1000;

	/** 网络请求失败(HTTP 错误、超时) */
	private static final int RESULT_HTTP_ERROR = 4001;

	/** 网络不可用 */
	private static final int RESULT_NETWORK_UNAVAILABLE = 4002;

	/** 数据解析错误 */
	private static final int RESULT_PARSE_ERROR = 4003;

	private Executor mExecutor;

	protected BaseHttpProcessor(Executor executor) {
		mExecutor = executor;
	}

	@Override
	public void process(Request request) {
		// Returns at once; the network work and the callback both happen on an executor thread.
		mExecutor.execute(getProcessRunnable(request));
	}

	@Override
	public void cancel(Request request, CancelListener listener) {
		// The request keeps running, and fireResult drops its result later. The cancel listener is
		// told true immediately.
		request.setCancel(true);
		if (listener != null) {
			listener.onCancelResult(request, true);
		}
	}

	/**
	 * 逻辑描述: 获取执行请求的任务
	 */
	public abstract Runnable getProcessRunnable(Request request);

	/**
	 * 逻辑描述: 获取请求地址
	 * 
	 * @param actionId
	 *            请求ID
	 * @param requestParams
	 *            请求(Request)
	 */
	public abstract String getUrl(int actionId, Object requestParams);

	/**
	 * 逻辑描述: 获取请求方法
	 */
	public abstract String getMethod(int actionId, Object requestParams);

	/**
	 * 逻辑描述: 获取请求体, 可为 null(空请求体)
	 * 
	 * @param actionId
	 *            请求ID
	 * @param requestParams
	 *            请求(Request)
	 */
	public abstract HttpEntity getBody(int actionId, Object requestParams);

	/**
	 * 逻辑描述: 解析服务器返回的内容, 写入 response
	 */
	protected abstract void processRespContent(Request request, String content, Response response);

	/**
	 * 逻辑描述: 向服务器发送请求并解析结果, 最后总是回调监听器
	 */
	protected void connect(Request request) {
		// Only failures set a result code in this method; on HTTP 200 the code comes from
		// processRespContent.
		Response response = new Response();
		try {
			int actionId = request.getActionId();
			String url = getUrl(actionId, request);
			HttpEntity entity = getBody(actionId, request);
			Logger.d(TAG, "connect url:" + url);

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setUseCaches(false);
				// The method is always POST with output enabled. The output stream is therefore
				// opened and closed even when getBody returns null, which sends an empty body.
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (entity != null) {
					Header contentType = entity.getContentType();
					if (contentType != null) {
						conn.setRequestProperty("Content-Type", contentType.getValue());
					}
				}
				OutputStream out = conn.getOutputStream();
				try {
					if (entity != null) {
						entity.writeTo(out);
					}
				} finally {
					out.close();
				}

				int status = conn.getResponseCode();
				// Any other status, e.g. 404 or 500, yields RESULT_HTTP_ERROR without reading the
				// body.
				if (status == HttpURLConnection.HTTP_OK) {
					String content = readContent(conn.getInputStream());
					try {
						processRespContent(request, content, response);
					} catch (RuntimeException e) {
						Logger.e(TAG, "processRespContent exception", e);
						response.setResultCode(RESULT_PARSE_ERROR);
					}
				} else {
					Logger.e(TAG, "connect http status:" + status);
					response.setResultCode(RESULT_HTTP_ERROR);
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Logger.e(TAG, "connect exception", e);
			// Failing to resolve or reach the host counts as no network; any other IOException,
			// such as a read timeout, counts as an HTTP error.
			if (e instanceof UnknownHostException || e instanceof ConnectException
					|| e instanceof NoRouteToHostException) {
				response.setResultCode(RESULT_NETWORK_UNAVAILABLE);
			} else {
				response.setResultCode(RESULT_HTTP_ERROR);
			}
		} finally {
			// This runs after every outcome, including an exception that is not an IOException, so
			// the listener hears once per uncancelled request.
			fireResult(request, response);
		}
	}

	/**
	 * The whole body is read into memory in 4 KB chunks and decoded with FusionConfig.ENCODING.
	 * The stream is closed even when reading fails.
	 */
	private String readContent(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), FusionConfig.ENCODING);
		} finally {
			in.close();
		}
	}

	/**
	 * 逻辑描述: 回调请求结果(已取消的请求不回调)
	 */
	protected void fireResult(Request request, Response response) {
		// A cancelled request gets no callback at all, not even an error code.
		if (request.isCancel()) {
			return;
		}
		ResponseListener listener = request.getResponseListener();
		if (listener != null) {
			listener.onProcessResult(request, response);
		}
	}
}
