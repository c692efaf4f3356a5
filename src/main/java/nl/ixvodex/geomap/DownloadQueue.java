/*
 * Runs HTTP downloads per host through one shared asynchronous client, limiting how many run at
 * once for each host. Callers get request queues from addQueue, and each add to such a queue calls
 * tryExecuteNext. That method reserves a slot in downloadCount, picks the next request round-robin
 * across the host's queues via poll, lets the host's callbacks veto it and hands it to the client.
 * Completion arrives in onDownloadFinished, which frees the slot, requeues closed-connection,
 * socket-timeout and 504 results, suspends the host for ten minutes after other failures, passes
 * the body to the callbacks and may start the next download. After shutdown the client is closed
 * and no queue or request can be added.
 */
package nl.ixvodex.geomap;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.ExtendedThread;
import nl.ixvodex.util.ExtendedThreadGroup;
import nl.ixvodex.util.SpeedMonitor;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.io.ChunkedByteArrayOutputStream;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncByteConsumer;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances exist only per host name, kept in HOST_DOWNLOAD_QUEUES; the constructor is private and
 * addQueueForHostIfAbsent is the only place that creates them.
 */
public final class DownloadQueue {
	private static final Logger log = LogManager.getLogger();

	/**
	 * Thread group passed to the client's thread factory in createCloseableHttpAsyncClient.
	 */
	public static final ExtendedThreadGroup THREAD_GROUP = new ExtendedThreadGroup(
			"#MapTileDownloadQueue");

	/**
	 * RUNNING is true only while a started client exists, and SHUTDOWN blocks further work; both
	 * start false and are first set when Client is initialised.
	 */
	private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
	private static final AtomicBoolean SHUTDOWN = new AtomicBoolean(false);

	/**
	 * Holder class: the HTTP client is built and started only when Client.HTTP_CLIENT is first
	 * read, which tryExecuteNext and shutdown do only after checking the flags, so a shutdown
	 * before any download never creates a client.
	 */
	private static final class Client {
		private static final CloseableHttpAsyncClient HTTP_CLIENT = DownloadQueue.createCloseableHttpAsyncClient();

		static {
			// If creation failed the client is null, so downloads count as shut down from the
			// start and shutdown finds RUNNING false and closes nothing.
			RUNNING.set(HTTP_CLIENT != null);
			SHUTDOWN.set(HTTP_CLIENT == null);
		}
	}

	/**
	 * One DownloadQueue per host name; nothing in this class removes an entry.
	 */
	private static final ConcurrentMap<String, DownloadQueue> HOST_DOWNLOAD_QUEUES = new ConcurrentHashMap<>();
	private static final SpeedMonitor SPEED_MONITOR = new SpeedMonitor(10000);

	private final String hostName;
	private final int connectionCount;

	public interface Callback {

        /**
         * Before the download with givem request is started, this method is called.
         * Implementer is free to cancel the download by returning false.
         *
         * @param request that will be the start of the downloads
         * @return false if download is canceled
         */
		boolean beforeDownloadStarted(HttpUriRequest request);

		void afterDownloadFinished(HttpUriRequest request, HttpResponse response, byte[] responseContent);
	}

	/**
	 * Any exception while building or starting the client is logged and yields null, which leaves
	 * all downloads disabled. The pool allows 64 connections in total and per route, and NTLM
	 * authentication is used only when the system property equals true.
	 */
	private static CloseableHttpAsyncClient createCloseableHttpAsyncClient() {
		try {
			final SSLContext sslContext = SSLContexts.createDefault();
			// These timeouts must be less than the 1 minute timeout enforced by Openmap's DrawingTool in MultiThreadPainter
			// Otherwise PropagatingFuture.get() would return null like cancelled while the execution is actually still good or have
			// returned an exception that should be logged
			// Also check JapanMapTileServer.setUp()
			final RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(2000)
					.setCookieSpec(CookieSpecs.STANDARD)
					.setSocketTimeout(5000)
					.build();
			HttpAsyncClientBuilder b = HttpAsyncClients.custom()
					.useSystemProperties()
					.setMaxConnTotal(64)
					.setMaxConnPerRoute(64)
					.setSSLContext(sslContext)
					.setDefaultRequestConfig(requestConfig);
			b.setThreadFactory(ThreadUtils.newExecutorThreadFactory(THREAD_GROUP, 4, "_map tile download queue-"));
			if (TextUtils.equals(System.getProperty("tile.server.proxy.authentication.ntlm"), "true"))
				b.setDefaultAuthSchemeRegistry(NTLMAuthSchemeRegistryFactory.create());
			try (AutoCloseOnFailure<CloseableHttpAsyncClient> a = new AutoCloseOnFailure<>(b.build())) {
				return a.markSuccessful(client -> {
					client.start();
				});
			}

		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * Round-robin list of the request queues handed out by addQueue; poll rotates it so each queue
	 * gets a turn.
	 */
	private final Queue<Queue<HttpUriRequest>> queues = new ConcurrentLinkedDeque<>();
	/**
	 * Downloads running or being started; tryExecuteNext increments before comparing with
	 * connectionCount, and onDownloadFinished or the finally block decrements.
	 */
	private final AtomicInteger downloadCount = new AtomicInteger(0);
	private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
	/**
	 * Suspension deadline for this host, EXPIRED meaning not suspended; volatile because client
	 * threads write it while callers read it.
	 */
	private volatile Timeout lastDownloadExceptionTimeout = Timeout.EXPIRED;

	private DownloadQueue(String hostName, int connectionCount) {
		this.hostName = hostName;
		this.connectionCount = connectionCount;
	}

	/**
	 * Starts at most one download per call; downloads that succeed or are requeued call it again,
	 * so up to connectionCount chains run in parallel.
	 */
	private void tryExecuteNext() {
		if (SHUTDOWN.get() || Client.HTTP_CLIENT == null)
			return;
		// While suspended nothing starts, and nothing restarts by itself when the deadline passes:
		// a later add, isSuspended or resume call is needed.
		if (lastDownloadExceptionTimeout.isTimeLeft())
			return;

		// Increase download count and decide whether to download
		boolean downloading = false;
		// Incrementing first makes the check and the reservation one atomic step. With
		// connectionCount 4 and four downloads running, a fifth caller gets 5, returns, and the
		// finally block brings the count back to 4.
		int count = downloadCount.incrementAndGet();
		try {
			if (count > connectionCount)
				return;

			boolean download;
			Box<Queue<HttpUriRequest>, HttpUriRequest> box;
			// A request runs if at least one callback returns true; vetoed requests are already
			// removed from their queue and are dropped before the next is polled, so with no
			// callbacks every polled request is dropped.
			do {
				box = poll();
				if (box == null)
					return;
				download = false;
				for (Callback callback : callbacks)
					download |= callback.beforeDownloadStarted(box.getObject1());
				if (!download && log.isDebugEnabled())
					log.debug("Download of " + box + " is canceled");
			} while (!download);

			if (log.isDebugEnabled())
				log.debug("Start download of " + box);

			final AtomicReference<HttpResponse> responseRef = new AtomicReference<>();
			final ChunkedByteArrayOutputStream os = new ChunkedByteArrayOutputStream();
			// The consumer fills os and responseRef, and the future callback reads both when the
			// exchange ends.
			final HttpAsyncResponseConsumer responseConsumer = createResponseConsumer(os, responseRef);
			final FutureCallback<Object> futureCallback = createFutureCallback(box.getObject0(), box.getObject1(), os, responseRef);

			Client.HTTP_CLIENT.execute(HttpAsyncMethods.create(box.getObject1()), responseConsumer, futureCallback);
			// Set only after execute returns, so an exception from execute also releases the slot.
			downloading = true;

		} finally {
			if (!downloading)
				downloadCount.decrementAndGet();
		}
	}

	/**
	 * Collects the body into os and keeps the response head in responseRef; buildResult returns
	 * null because the content is taken from os instead.
	 */
	private static HttpAsyncResponseConsumer createResponseConsumer(ChunkedByteArrayOutputStream os,
															 AtomicReference<HttpResponse> responseRef) {
		return new AsyncByteConsumer() {
					@Override
					protected void onByteReceived(ByteBuffer buf, IOControl ioctrl) {
						os.write(buf.array(), buf.arrayOffset(), buf.limit());
					}

					@Override
					protected void onResponseReceived(HttpResponse response) {
						responseRef.set(response);
					}

					@Override
					protected Object buildResult(HttpContext context) throws Exception {
						return null;
					}
				};
	}

	private FutureCallback<Object> createFutureCallback(Queue<HttpUriRequest> outerQueue,
														final HttpUriRequest request,
														final ChunkedByteArrayOutputStream os,
														AtomicReference<HttpResponse> responseRef) {
		// Each path registers the current thread as an ExtendedThread around the handling, so
		// these callbacks must run on threads of that type.
		return new FutureCallback<Object>() {
			@Override
			public void completed(Object buf) {
				ExtendedThread thread = (ExtendedThread) Thread.currentThread();
				thread.register();
				try {
					onDownloadFinished(outerQueue, os, request, responseRef.get(), null);
				} finally {
					thread.unregister();
				}
			}

			@Override
			public void failed(Exception ex) {
				ExtendedThread thread = (ExtendedThread) Thread.currentThread();
				thread.register();
				try {
					// Partial content is discarded, so callbacks receive an empty body for a
					// failed download.
					os.reset();
					onDownloadFinished(outerQueue, os, request, responseRef.get(), ex);
				} finally {
					thread.unregister();
				}
			}

			@Override
			public void cancelled() {
				ExtendedThread thread = (ExtendedThread) Thread.currentThread();
				thread.register();
				try {
					os.reset();
					// Cancellation passes no exception, so unless the response was 200 or Not
					// Found it leads to suspension and logging like any other failure.
					onDownloadFinished(outerQueue, os, request, responseRef.get(), null);
				} finally {
					thread.unregister();
				}
			}
		};
	}

	private void onDownloadFinished(Queue<HttpUriRequest> outerQueue,
									final ChunkedByteArrayOutputStream os,
									HttpUriRequest request,
									HttpResponse response,
									Exception exception) {
		// Frees the slot before any branch, so the tryExecuteNext calls below can start a new
		// download.
		downloadCount.decrementAndGet();
		// Only a closed connection, a socket timeout or an HTTP 504 takes the requeue path at the
		// end; every other outcome is final for this request.
		if (!(exception instanceof ConnectionClosedException || exception instanceof SocketTimeoutException)
				&& (response == null || response.getStatusLine().getStatusCode() != 504)) { // Gateway Timemout

			// A 200 or a reason phrase of Not Found counts as success and keeps the chain going;
			// other outcomes start no next download here.
			if (response != null && (response.getStatusLine().getStatusCode() == 200
					|| TextUtils.equals(response.getStatusLine().getReasonPhrase(), "Not Found"))) {
				tryExecuteNext();
			} else if (lastDownloadExceptionTimeout.isExpired()) {
				// Suspend download for host if it failed
				// If the failure has something to do with some error specific to the request and not related to all requests on the current
				// host like connection failures, and you don't want the entire host to suspend, then it could call resume as follows:
				//			DownloadQueue.resume(hostName);
				lastDownloadExceptionTimeout = Timeout.start(10 * 60 * 1000); // Suspend downloads for 10 minute
				// The logged reason is chosen in order: no network, the response's reason phrase,
				// the exception message, else the bare request.
				if (!SystemUtils.isNetworkAvailable())
					log.warn("No network available");
				else if (response != null)
					log.warn("Failed to download " + request + " " + response.getStatusLine().getReasonPhrase());
				else if (exception != null)
					log.warn("Failed to download " + request + " " + exception.getMessage());
				else
					log.warn("Failed to download " + request);

				// There was an error downloading the tile or we want to cancel future downloads
				// Failed or cancelled requests are by default not automatically retried again, higher level can always retry if appropriate.
			}

			// Every callback of the host sees every download that is not requeued, including
			// failures with an empty body, so each must check whether the request is its own; a
			// throwing callback is logged and does not stop the others.
			byte[] responseContent = os.toByteArray();
			// Failed downloads add zero bytes because their body was reset.
			SPEED_MONITOR.logBytes(responseContent.length);
			for (Callback callback : callbacks) {
				try {
					callback.afterDownloadFinished(request, response, responseContent);
				} catch (Exception e) {
					log.error(e);
				}
			}
			return;
		}

		// Closed connection, socket timeout or gateway timeout: put the request back in its queue
		outerQueue.add(request);
		// The retried request goes to the tail of its own queue; add on that queue already calls
		// tryExecuteNext, and it is called once more here.
		tryExecuteNext();
	}

	/**
	 * Synchronized on this instance, like the queue list changes in addQueue and removeQueue. Each
	 * step moves the head queue to the tail before polling it: with queues A, B, C and A empty, A
	 * moves to give B, C, A, then B moves to give C, A, B and B's request is returned, so the next
	 * call starts with C. Returns null once every queue came up empty.
	 */
	private synchronized Box<Queue<HttpUriRequest>, HttpUriRequest> poll() {
		Queue<HttpUriRequest> q1 = queues.poll();
		if (q1 == null)
			return null;

		queues.add(q1);
		Queue<HttpUriRequest> q2 = q1;
		do {
			HttpUriRequest request = q2.poll();
			if (request != null)
				return new Box<>(q2, request);

			q2 = queues.poll();
			queues.add(q2);
		} while (q2 != q1);
		return null;
	}

	/**
	 * Returns a new request queue for the host whose add starts downloads at once. The host's
	 * connectionCount is fixed by the first call for that host and later values are ignored; the
	 * callback is registered for the whole host, not only for this queue.
	 */
	public static Queue<HttpUriRequest> addQueue(String hostName, Callback callback, int connectionCount) {
		if (hostName == null)
			throw new IllegalArgumentException("hostName == null");
		if (SHUTDOWN.get())
			throw new IllegalStateException("Don't add queue after DownloadQueue.shutdown()");
		DownloadQueue queue = addQueueForHostIfAbsent(hostName, connectionCount);
		Queue<HttpUriRequest> q = new ConcurrentLinkedDeque<HttpUriRequest>() {
			// After shutdown adding throws; otherwise each add also tries to start a download.
			@Override
			public boolean add(HttpUriRequest request) {
				if (SHUTDOWN.get())
					throw new IllegalStateException("Don't add request after DownloadQueue.shutdown()");
				boolean result = super.add(request);
				queue.tryExecuteNext();
				return result;
			}

			// Identity equality lets removeQueue remove this exact queue from the host's list even
			// if another queue holds equal content.
			@Override
			public boolean equals(Object obj) {
				// Queues are only equal to themselves, their contents are not compared
				return obj == this;
			}
		};

		synchronized (queue) {
			queue.queues.add(q);
		}
		queue.callbacks.add(callback);
		return q;
	}

	/**
	 * Besides answering, restarts downloads once the suspension has passed, because tryExecuteNext
	 * schedules no retry by itself.
	 */
	public static boolean isSuspended(String hostName) {
		DownloadQueue queue = HOST_DOWNLOAD_QUEUES.get(hostName);
		if (queue == null)
			return false;
		if(queue.lastDownloadExceptionTimeout.isTimeLeft())
			return true;
		else{
			queue.tryExecuteNext();
			return false;
		}
	}

	/**
	 * Clears the suspension and starts the next download; unknown host names are ignored.
	 */
	public static void resume(String hostName) {
		DownloadQueue queue = HOST_DOWNLOAD_QUEUES.get(hostName);
		if(queue== null)
			return;

		queue.lastDownloadExceptionTimeout = Timeout.EXPIRED;
		queue.tryExecuteNext();
	}

	/**
	 * Clearing first keeps the waiting requests from ever starting; downloads already running
	 * still finish, but notify only the callbacks still registered.
	 */
	public static void removeQueue(String hostName, Queue<HttpUriRequest> queue, Callback callback) {
		if (hostName == null)
			throw new IllegalArgumentException("hostName == null");

		queue.clear();
		DownloadQueue downloadQueue = HOST_DOWNLOAD_QUEUES.get(hostName);
		synchronized (downloadQueue){
			downloadQueue.queues.remove(queue);
			downloadQueue.callbacks.remove(callback);
		}
	}

	/**
	 * get avoids building an instance in the common case, and putIfAbsent settles a race so all
	 * callers share one instance per host.
	 */
	private static DownloadQueue addQueueForHostIfAbsent(String hostName, int connectionCount) {
		DownloadQueue downloadQueue = HOST_DOWNLOAD_QUEUES.get(hostName);
		if (downloadQueue != null)
			return downloadQueue;

		DownloadQueue newDownloadQueue = new DownloadQueue(hostName, connectionCount);
		DownloadQueue previousDownloadQueue = HOST_DOWNLOAD_QUEUES.putIfAbsent(hostName, newDownloadQueue);
		return previousDownloadQueue != null ? previousDownloadQueue : newDownloadQueue;
	}

	/**
	 * No more download request are executed after this method has been called. Also no new queue can be added.
	 * Cancels all current downloads when possible.
	 */
	public static void shutdown() {
		// Only the first call proceeds, and the client is closed only if RUNNING shows it was
		// started, so it is never created just to be closed.
		if (SHUTDOWN.getAndSet(true))
			return;
		if (!RUNNING.compareAndSet(true, false))
			return;

		try {
			// Closing runs under a 5 second limit through ThreadUtils; any exception from it is
			// logged, not rethrown.
			ThreadUtils.runWithinTime("shut down download queue", Timeout.start(5000), () -> {
				Client.HTTP_CLIENT.close();
				return null;
			});
		} catch (Exception e) {
			log.error(e);
		}
	}

	@Override
	public String toString() {
		return hostName;
	}

	/**
	 * Delegates to the shared speed monitor, which receives the body size of every download that
	 * is not requeued.
	 */
	public static double getAverageBytesPerSecond(long span) {
		return SPEED_MONITOR.getAverageBytesPerSecond(span);
	}
}
