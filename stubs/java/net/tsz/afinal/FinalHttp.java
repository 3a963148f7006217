// Stand-in for the afinal library's FinalHttp: HTTP requests off the main thread through Apache httpclient.
package net.tsz.afinal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import android.os.Handler;
import android.os.Looper;

public class FinalHttp {

	/** Requests run on up to three daemon threads named "afinal-http-N"; idle threads end after a second. */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger();

				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "afinal-http-" + count.incrementAndGet());
					t.setDaemon(true);
					return t;
				}
			});
	static {
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * https goes through the JVM's own TLS settings: httpclient's SSLConnectionSocketFactory does not load
	 * beside the older org.apache.http.conn.ssl classes that Android's framework jar holds.
	 */
	private static final Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory> create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory())
			.register("https", new LayeredConnectionSocketFactory() {
				@Override
				public Socket createSocket(HttpContext context) {
					return new Socket();
				}

				@Override
				public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
						InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
						throws IOException {
					if (localAddress != null) {
						socket.bind(localAddress);
					}
					socket.connect(remoteAddress, connectTimeout);
					return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
				}

				@Override
				public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
						throws IOException {
					SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(
							socket, target, port, true);
					SSLParameters parameters = ssl.getSSLParameters();
					parameters.setEndpointIdentificationAlgorithm("HTTPS");
					ssl.setSSLParameters(parameters);
					ssl.startHandshake();
					return ssl;
				}
			}).build();

	private int timeout = 10 * 1000;
	private int retryCount = 5;

	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void configRequestExecutionRetryCount(int count) {
		this.retryCount = count;
	}

	public void get(String url, AjaxCallBack<String> callBack) {
		execute(new HttpGet(url), null, callBack);
	}

	/** Posts params as a UTF-8 url-encoded form. */
	public void post(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		HttpPost post = new HttpPost(url);
		if (params != null) {
			post.setEntity(new UrlEncodedFormEntity(params.getParamsList(), Charset.forName("UTF-8")));
		}
		execute(post, null, callBack);
	}

	/** Saves the reply's body to target and hands on that file. */
	public void download(String url, String target, AjaxCallBack<File> callBack) {
		// This stub's download returns nothing and always writes target from its first byte.
		// afinal's download gives back an HttpHandler that can stop the transfer, and it has
		// overloads that resume a partial file.
		execute(new HttpGet(url), new File(target), callBack);
	}

	private <T> void execute(final HttpRequestBase request, final File target, final AjaxCallBack<T> callBack) {
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
				.setConnectionRequestTimeout(timeout).build());
		final int retries = retryCount;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						callBack.onStart();
					}
				});
				CloseableHttpClient client = HttpClients.custom()
						.setConnectionManager(new BasicHttpClientConnectionManager(sockets))
						.setRetryHandler(new DefaultHttpRequestRetryHandler(retries, false)).build();
				try {
					HttpResponse response = client.execute(request);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() >= 300) {
						throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
					}
					final Object result = read(response.getEntity(), target, callBack);
					post(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							callBack.onSuccess((T) result);
						}
					});
				} catch (final Exception e) {
					final int errorNo = e instanceof HttpResponseException ? ((HttpResponseException) e)
							.getStatusCode() : 0;
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, errorNo, e.getMessage());
						}
					});
				} finally {
					try {
						client.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
		});
	}

	/** Reads the body into target (returns the file) or into a string, telling onLoading at most once a second. */
	private Object read(HttpEntity entity, File target, final AjaxCallBack<?> callBack) throws IOException {
		final long count = entity == null ? 0 : entity.getContentLength();
		OutputStream out;
		if (target != null) {
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			out = new FileOutputStream(target);
		} else {
			out = new ByteArrayOutputStream();
		}
		long current = 0;
		long lastTold = System.currentTimeMillis();
		try {
			InputStream in = entity == null ? null : entity.getContent();
			if (in != null) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					current += n;
					if (System.currentTimeMillis() - lastTold >= 1000) {
						lastTold = System.currentTimeMillis();
						loading(callBack, count, current);
					}
				}
				in.close();
			}
		} finally {
			out.close();
		}
		loading(callBack, count, current);
		if (target != null) {
			return target;
		}
		Charset charset = entity == null ? null : ContentType.getOrDefault(entity).getCharset();
		return ((ByteArrayOutputStream) out).toString(charset != null ? charset.name() : "UTF-8");
	}

	private void loading(final AjaxCallBack<?> callBack, final long count, final long current) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
